package com.dormetor.kit.ui;

/**
 * Implements a split navigation view controller.
 *
 */
public class CSplitNavigationController extends CNavigationController {

	/**
	 * Set the split depth for this controller.
	 * 
	 * @param depth the split depth.
	 */
	public void setDepth(int depth)
	{
		
	}
	
}
