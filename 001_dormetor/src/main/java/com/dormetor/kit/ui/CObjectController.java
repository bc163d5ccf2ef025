package com.dormetor.kit.ui;

/**
 * This controller manage one object.<br>
 *
 */
public class CObjectController {

	public CObjectController() 
	{
	}

}
