/*
 * Exposes a CTableProvider as a CListModel: columns are added once at construction, while the row
 * count and cell values are fetched from the provider on each call.
 */
package com.dormetor.kit.template.smart;

import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.ui.CListModel;

public class CTableModel extends CListModel
{
	private CTableProvider provider;

	public CTableModel(CTableProvider provider)
	{
		this.provider=provider;
		String[] names=provider.getColumnNames();
		CAlign[] aligns=provider.getAligns();
		// Provider widths are divided by ten and truncated, so 155 is passed as 15.
		for (int i = 0; i < names.length; i++) 
			addColumn(names[i],(int)(provider.getColumnWidths()[i]/10f),aligns[i]);
	}
	
	@Override
	public int getRowCount()
	{
		return provider.getRowCount();
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		return provider.getValue(row,col);
	}

}
