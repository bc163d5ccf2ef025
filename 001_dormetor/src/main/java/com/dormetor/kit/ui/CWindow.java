/*
 * Window holding one view; each setView call replaces the previous one.
 */
package com.dormetor.kit.ui;

public class CWindow {

	protected CView view;
	
	public CWindow() 
	{
	}

	public void setView(CView view)
	{
		this.view = view;
	}

}
