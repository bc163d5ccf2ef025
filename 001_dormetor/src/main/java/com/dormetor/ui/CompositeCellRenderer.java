/*
 * Renders list and table cells with one shared panel of label columns laid out side by side. Each
 * render sets the row background, resets every column and calls prepareCell, which subclasses
 * override to fill each column from the value. setColumnCount must run before any rendering, since
 * the columns list is only built there.
 */
package com.dormetor.ui;

import com.dormetor.ui.look.SmartLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

public class CompositeCellRenderer implements ListCellRenderer, TableCellRenderer
{
	public static enum CellStyle
	{
		DEFAULT_STYLE
	}
	
	public static interface AbstractCompositeColumn
	{
		
	}
	
	
	
	protected JPanel panel;
	private List<CompositeColumn> columns;
	protected boolean useAlternateBackground = true;
	
	public CompositeCellRenderer()
	{
		// The same panel is returned for every cell, so its state is rebuilt on each call.
		panel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
	}
	
	public void setColumnCount(int columnCount)
	{
		columns = new ArrayList<CompositeColumn>();
		panel.removeAll();
		
		for (int i=0;i<columnCount;i++)
		{
			CompositeColumn c = new CompositeColumn();
			columns.add(c);
			panel.add(c);
		}
	}
	
	public CompositeColumn getColumn(int col)
	{
		return columns.get(col);
	}
	
	public void prepareCell(CompositeColumn column, int row, int col, Object value)
	{
		
	}
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		prepareRenderer(list, value, isSelected,list.getSelectionBackground(), index);
		return panel;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		prepareRenderer(table, value, isSelected,table.getSelectionBackground(), row);
		
		return panel;
	}
	
	protected void prepareRenderer(JComponent container, Object value, boolean isSelected, Color selectionBackground, int index)
	{
		// The panel is sized and laid out only for row 0, and later rows of the pass reuse that
		// layout.
		if (index == 0)
		{
			panel.setSize(new Dimension(container.getWidth(), panel.getPreferredSize().height));
			panel.doLayout();
		}
		
		Color bg = isSelected?Graphe.SELECTED_COLOR : container.getBackground();
		
		// Unselected odd rows take the alternate colour; e.g. index 3 unselected uses it, while
		// index 4 keeps the container background.
		if (!isSelected &&  useAlternateBackground && index%2 == 1)
			bg = Graphe.TABLE_ALTERNATE_BACKGROUND_COLOR;
		
		panel.setBackground(bg);
		
		// Columns are processed from last to first, each one reset before its prepareCell call.
		for (int i=columns.size()-1;i>=0;i--)
		{
			columns.get(i).reset();
			prepareCell(columns.get(i), index, i, value);
		}
	}
	
	public void setUseAlternateBackground(boolean useAlternateBackground)
	{
		this.useAlternateBackground = useAlternateBackground;
	}
	
	
	public static class CompositeColumn extends SmartLabel
	{
		private int width;
		private String name;
		
		public CompositeColumn()
		{
			this(null);
		}
		
		public CompositeColumn(String name)
		{
			this.name = name;
			this.width = 50;
			
			setOpaque(false);
		}
		
		public void setWidth(int width)
		{
			this.width = width;
		}
		
		public void setExpandable(boolean expandable)
		{
			if (expandable)
			{
				// The column must already sit in a panel whose layout is a JLayout, as the cast
				// relies on it.
				JLayout l = (JLayout)getParent().getLayout();
				l.setFill(this, false);
			}
		}
		
		public void setColor(Color color)
		{
			setForeground(color);
		}
		
		@Override
		public Dimension getPreferredSize()
		{
			Dimension dim = super.getPreferredSize();
			
			dim.width = width;
			// Width comes from setWidth (default 50), and height is always 40 whatever the text.
			dim.height = 40;
			
			return dim;
		}
	}
}
