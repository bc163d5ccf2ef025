/*
 * Read access to titled sections of rows, indexed from zero, plus registration of listeners told
 * when the contents change.
 */
package com.dormetor.ui.groupedlist;

public interface GroupedListModel<T>
{
	public int getSectionCount();
	public String getSectionTitle(int section);
	public int getRowCount(int section);
	public T getValueAt(int section,int row);
	
	public void addListener(GroupedListModelListener<T> listener);

	public static interface GroupedListModelListener<T>
	{
		public void groupedListChanged(GroupedListModel<T> list);
	}
}
