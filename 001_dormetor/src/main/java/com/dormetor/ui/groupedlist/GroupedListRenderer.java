/*
 * Supplies custom components for item and title cells; returning null keeps the default label.
 */
package com.dormetor.ui.groupedlist;

import java.awt.Component;

public interface GroupedListRenderer<T>
{
	public Component getRenderer(GroupedList<T> l,GroupedList.IndexPath indexPath,boolean selected,Component defaultComponent);
	public Component getSectionRenderer(GroupedList<T> l,int section,Component defaultComponent);
}
