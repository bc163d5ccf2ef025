package com.dormetor.kit.ui;

/**
 * The role of the controller is to manage a hierarchy of views and to present them.<br>
 * 
 */
public class CViewController {

	private CNavigationController navigationController;
	private CNavigationItem navigationItem;
	private CView view;
	public CViewController() 
	{
	}
	
	/**
	 * Returns the navigation controller as held; it may be null.
	 */
	public CNavigationController getNavigationController()
	{
		return navigationController;
	}
	
	public CNavigationItem getNavigationItem()
	{
		return navigationItem;
	}

	public CView getView()
	{
		return view;
	}
}
