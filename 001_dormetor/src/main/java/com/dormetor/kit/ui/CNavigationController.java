/*
 * View controller subclass that adds push and pop of controllers.
 */
package com.dormetor.kit.ui;

public class CNavigationController extends CViewController {
	
	public void push(CViewController controller, boolean animated)
	{
		
	}
	
	public void pop()
	{
		
	}

}
