/*
 * Lets a view built by CItem.getView receive the item that created it.
 */
package com.dormetor.ui.grouppane;

public interface CBindableGroupPaneView {
	
	public void bindGroup(CItem item);

}
