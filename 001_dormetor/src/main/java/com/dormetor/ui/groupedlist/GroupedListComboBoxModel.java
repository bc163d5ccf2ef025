package com.dormetor.ui.groupedlist;

import com.dormetor.ui.UnselectableComboBoxModel;

import javax.swing.DefaultComboBoxModel;

/**
 * Simple GroupedList model for JComboBox: section titles are added as unselectable entries
 * 
 */
@SuppressWarnings({"unchecked","rawtypes","serial"})
public class GroupedListComboBoxModel extends DefaultComboBoxModel implements UnselectableComboBoxModel
{
	private GroupedListModel model;
	
	public GroupedListComboBoxModel(GroupedListModel model)
	{
		this.model = model;
		for (int i=0;i<model.getSectionCount();i++)
		{
			addElement(model.getSectionTitle(i));
			for (int j=0;j<model.getRowCount(i);j++)
			{
				addElement(model.getValueAt(i, j));
			}
		}
	}

	@Override
	public boolean isIndexSelectable(int index)
	{
		// Section titles sit at the start of each section, before its rows.
		int pos = 0;
		for (int i=0;i<model.getSectionCount();i++)
		{
			if (index == pos) return false;
			pos += 1 + model.getRowCount(i);
		}
		return true;
	}	
}
