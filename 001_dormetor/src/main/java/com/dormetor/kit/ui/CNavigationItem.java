/*
 * Holds a title plus title, left and right views for navigation.
 */
package com.dormetor.kit.ui;

public class CNavigationItem {
	
	private String title;
	private CView titleView;
	private CView leftView;
	private CView rightView;

	public CNavigationItem() 
	{
	}

}
