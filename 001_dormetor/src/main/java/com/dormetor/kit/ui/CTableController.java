package com.dormetor.kit.ui;

/**
 * Specialized view controller to manage a list of objects.<br>
 *
 */
public class CTableController {

	public CTableController() 
	{
	}

}
