package com.dormetor.kit.ui;

/**
 * Define a split view controller.
 *
 */
public class CSplitController {

	public CSplitController() 
	{

	}

}
