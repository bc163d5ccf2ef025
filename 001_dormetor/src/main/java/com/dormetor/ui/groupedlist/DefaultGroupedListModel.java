/*
 * Keeps sections in insertion order as a list of titles plus a title-to-rows map, and notifies
 * registered listeners after each addSection.
 */
package com.dormetor.ui.groupedlist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DefaultGroupedListModel<T> implements GroupedListModel<T>
{
	/**
	 * Indexes sections by position; each title is also the map key used to reach its rows.
	 */
	List<String> titles;
	LinkedHashMap<String,List<T>> sections;
	List<GroupedListModelListener<T>> listeners;
	
	public DefaultGroupedListModel()
	{
		titles = new ArrayList<String>();
		sections = new LinkedHashMap<String,List<T>>();
	}
	
	public void addSection(String title,List<T> objects)
	{
		titles.add(title);
		// The row list is stored by reference and read at each call; changing it later fires no
		// event.
		sections.put(title, objects);
		fire();
	}

	@Override
	public int getSectionCount()
	{
		return sections.size();
	}

	@Override
	public String getSectionTitle(int section)
	{
		return titles.get(section);
	}

	@Override
	public int getRowCount(int section)
	{
		return sections.get(titles.get(section)).size();
	}

	@Override
	public T getValueAt(int section, int row)
	{
		return sections.get(titles.get(section)).get(row);
	}

	@Override
	public void addListener(GroupedListModelListener<T> listener)
	{
		// The listener list is created on first registration, and fire does nothing until then.
		if (this.listeners == null) this.listeners = new ArrayList<GroupedListModelListener<T>>();
		this.listeners.add(listener);
	}
	
	private void fire()
	{
		if (this.listeners != null)
		{
			for (GroupedListModelListener<T> l : this.listeners) {l.groupedListChanged(this);}
		}
	}

}
