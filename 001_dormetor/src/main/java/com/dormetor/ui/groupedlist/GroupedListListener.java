/*
 * Callback that receives the IndexPath of a selected item, or null.
 */
package com.dormetor.ui.groupedlist;

public interface GroupedListListener
{
	public void itemSelected(GroupedList.IndexPath indexPath);
}
