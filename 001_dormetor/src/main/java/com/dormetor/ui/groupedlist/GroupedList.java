/*
 * Shows a sectioned model as one flat JList in which each section contributes a title row followed
 * by its item rows. A wrapper list model and the index helpers translate between flat indices and
 * IndexPath pairs, with row -1 standing for a title. A custom selection model keeps titles out of
 * the selection, and valueChanged reports the selected item's IndexPath to the listener. The cell
 * renderer draws titles with a gradient, separates item rows with a bottom line and defers to an
 * optional GroupedListRenderer. setModel has to be called before the list is shown, since every
 * helper reads the model.
 */
package com.dormetor.ui.groupedlist;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings({"unchecked","rawtypes","serial"})
public class GroupedList<T> extends JPanel implements ListSelectionListener
{
	private JScrollPane scroll;
	private JList list;
	private DefaultListSelectionModel selectionModel;
	
	private GroupedListListener listener;
	private GroupedListModel<T> model;
	
	// Presents the grouped model as a flat list and passes on its change events as a contents
	// change over the whole range.
	private class TableModelWrapper extends AbstractListModel
	{
		private GroupedListModel<T> model;
		
		private TableModelWrapper(GroupedListModel<T> model)
		{
			this.model = model;
			model.addListener(new GroupedListModel.GroupedListModelListener<T>()
			{	
				@Override
				public void groupedListChanged(GroupedListModel<T> list)
				{
					fireContentsChanged(this, 0, getSize());
				}
			});
		}
	
		/**
		 * Walks the sections while tracking the flat index of each title. With section A of 2 rows
		 * and B of 1 row, indices run A, A0, A1, B, B0; for index 4 the loop passes A, reaches B
		 * at 3, moves to 4, and since 4 < 4 + 1 it returns row 0 of section 1.
		 */
		public Object getElementAt(int index)
		{
			int scount = this.model.getSectionCount();
			int rindex = 0;
			for (int i=0;i<scount;i++)
			{
				if (rindex == index) return this.model.getSectionTitle(i);
				rindex++;
				
				int rcount = this.model.getRowCount(i);				
				if (index < rindex + rcount) return this.model.getValueAt(i, index - rindex); 
				rindex += rcount;
			}			
			// Indices past the last row end here with an exception.
			throw new NullPointerException("error in TableModelWrapper fror GroupedListModel");
		}
	
		public int getSize()
		{
			int count = 0;
			// Each section counts its rows plus one title row; the example above gives 3 + 2 = 5.
			for (int i=this.model.getSectionCount()-1;i>=0;i--)
			{
				count += this.model.getRowCount(i)+1;
			}
			return count;
		}
	}	
	
	// -1 means unset; any other value replaces the preferred height of every item row, whether
	// larger or smaller.
	private int minimumCellHeight = -1;
	private GroupedListRenderer<T> renderer;
	
	public GroupedList()
	{
		this.list = new JList()
		{
			@Override
			public boolean getScrollableTracksViewportWidth()
			{
				return true;
			}		
		};
		this.list.setSelectionBackground(Graphe.SELECTED_COLOR);
		// section titles are not selectable on their own
		this.selectionModel = new DefaultListSelectionModel()
		{
			public void addSelectionInterval(int index0, int index1)
			{
				// A title on its own is never added.
				if (index0 == index1 && isSectionTitleAt(index0)) return;
				super.addSelectionInterval(index0, index1);
				// The section titles inside the interval, in either direction, are taken out
				// again, then the anchor and lead go back to the interval's ends.
				for (int i=Math.min(index0, index1);i<=Math.max(index0, index1);i++)
				{
					if (isSectionTitleAt(i)) super.removeSelectionInterval(i, i);
				}
				// removeSelectionInterval moves the anchor and lead onto the removed title, so
				// both are set back to the interval ends.
				setAnchorSelectionIndex(index0);
				moveLeadSelectionIndex(index1);
			};
			
			public void setSelectionInterval(int index0, int index1)
			{
				// Returning before clearSelection keeps the previous selection when a title alone
				// is clicked.
				if (index0 == index1 && isSectionTitleAt(index0)) return;
				clearSelection();
				addSelectionInterval(index0, index1);
			};
		};
		this.list.setSelectionModel(this.selectionModel);
		this.list.getSelectionModel().addListSelectionListener(this);
		setLayout(new BorderLayout());
		this.scroll = new JScrollPane(this.list)
		{
			public void updateUI()
			{
				// The border is dropped again after each look-and-feel update, which would
				// otherwise install a default one.
				super.updateUI();
				setBorder(null);
			};
		};
		this.scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.scroll.setBorder(null);
		this.scroll.getViewport().setBorder(null);
		setBorder(null);
		add(this.scroll,BorderLayout.CENTER);
		
		this.list.setCellRenderer(new DefaultListCellRenderer()
		{
			// Set on each call and read later by getPreferredSize and paintComponent, which run on
			// this same reused component.
			private boolean isSection;
			private Border border = new EmptyBorder(2, 5, 2, 0);
			private Border sepBorder = new CompoundBorder(
					new MatteBorder(0, 0, 1, 0, UIUtilities.getLightColor(Graphe.BORDER_COLOR)),
					new EmptyBorder(2, 5, 1, 0));
			
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				this.isSection = isSectionTitleAt(index);
				IndexPath indexPath = indexToIndexPath(index);				
			
				JLabel r = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Titles are non-opaque so that the gradient painted beneath them shows instead of
				// the label background.
				r.setOpaque(!this.isSection);		
				r.setBorder(this.border);
				if (!this.isSection)
				{
					int rowCount = model.getRowCount(indexPath.section);
					// Item rows get a bottom separator except the last row of their section; a
					// one-row section gets none.
					if (rowCount > 1 && indexPath.row != rowCount - 1) r.setBorder(this.sepBorder);				
				}
				
				if (renderer != null)
				{					
					if (!this.isSection) 
					{
						// A non-null component from the custom renderer replaces the default
						// label, and null falls back to it; the default component argument is
						// passed as null.
						Component c = renderer.getRenderer(GroupedList.this, indexPath, isSelected, null);
						if (c != null) return c;
					}
					else 
					{
						Component c = renderer.getSectionRenderer(GroupedList.this, indexPath.section, null);
						if (c != null) return c;
					}
				}
				
				return r;
			}
			
			public Dimension getPreferredSize()
			{
				Dimension d = super.getPreferredSize();
				if (!this.isSection && minimumCellHeight != -1) d.height = minimumCellHeight; 
				return d;
			}
			
			public void paintComponent(Graphics g)
			{
				if (this.isSection)
				{
					Rectangle bounds = super.getBounds();
					// Bounds are moved to the origin because painting uses the cell's own
					// coordinates.
					bounds.y = 0;
					bounds.x = 0;
					UIUtilities.paintGradient(g, bounds, Graphe.BRIGHTER_COLOR, Graphe.DARKER_COLOR, SwingConstants.HORIZONTAL);
					g.setColor(Graphe.DARKER_COLOR);
					// The outline starts at x -1 and is one pixel wider, so its left and right
					// edges fall outside the cell and only the top and bottom lines show.
					g.drawRect(-1, 0, bounds.width+1, bounds.height-1);
				}				
				super.paintComponent(g);
			}
		});
		
	}
	
	public JList getList()
	{
		return this.list;
	}

	public void setMinimumCellHeight(int minimumCellHeight)
	{
		this.minimumCellHeight = minimumCellHeight;
	}
	
	public void setModel(GroupedListModel<T> model)
	{
		this.model = model;
		// Each call wraps the model afresh and registers a new listener on it.
		this.list.setModel(new TableModelWrapper(model));
	}
	
	public GroupedListModel<T> getModel()
	{
		return this.model;
	}
	
	public void setGroupedListListener(GroupedListListener listener)
	{
		this.listener = listener;
	}

	public Object getSelectedItem()
	{
		return this.list.getSelectedValue();
	}
	
	public List<IndexPath> getSelectedIndexPaths()
	{
		List<IndexPath> sel = new ArrayList<IndexPath>();
		// Only item rows come back here, because the selection model drops titles.
		for (int index : this.list.getSelectedIndices())
		{
			sel.add(indexToIndexPath(index));
		}
		return sel;
	}
	
	public IndexPath indexToIndexPath(int index)
	{	
		int scount = this.model.getSectionCount();
		int rindex = 0;
		for (int i=0;i<scount;i++)
		{
			// Titles map to row -1; index 3 in the A/B example gives section 1, row -1.
			if (rindex == index) return new IndexPath(i,-1);
			rindex++;
			
			int rcount = this.model.getRowCount(i);				
			if (index < rindex + rcount) return new IndexPath(i,index - rindex); 
			rindex += rcount;
		}			
		throw new NullPointerException("indexToIndexPath : index "+index+" is out of bounds");
	}
	
	public int indexPathToIndex(IndexPath indexPath)
	{
		int index = 0;
		for (int s=0;s<getModel().getSectionCount();s++)
		{
			if (s == indexPath.section)
			{
				// Inverse of indexToIndexPath: for section 1 row 0 in the A/B example, section 0
				// adds 2 + 1, then row + 1 gives 4. A row of -1 returns the title index, and a
				// section beyond the model returns -1.
				if (indexPath.row != -1) index += indexPath.row+1;
				return index;
			}
			index += getModel().getRowCount(s)+1;			
		}
		return -1;
	}
	
	public static class IndexPath
	{		
		public int section;
		public int row;
		
		public IndexPath(int section,int row)
		{
			this.section = section;
			this.row = row;
		}
		
		public String toString()
		{
			return "IndexPath section="+this.section+" row="+this.row;
		}
		
	}
	
	public JScrollPane getScroll()
	{
		return this.scroll;
	}

	public boolean isSectionTitleAt(int index)
	{
		int scount = this.model.getSectionCount();
		int rindex = 0;
		for (int i=0;i<scount;i++)
		{
			int rcount = this.model.getRowCount(i);
			
			if (rindex == index) return true;
			rindex += 1 + rcount;
		}
		// Indices past the end, and negative ones, are not titles.
		return false;
	}
	
	public void valueChanged(ListSelectionEvent e)
	{
		if (this.listener == null) return;
		// Intermediate events while the selection is being adjusted are skipped, so only the final
		// selection is reported.
		if (e.getValueIsAdjusting()) return;

		// Only the first selected index is reported.
		int index = this.list.getSelectedIndex();
		if (index == -1)
		{
			// An empty selection reports null.
			this.listener.itemSelected(null);
			return;
		}
		// A title is never reported.
		if (isSectionTitleAt(index)) return;		

		IndexPath indexPath = indexToIndexPath(index);
		this.listener.itemSelected(indexPath);
	}

	public void setRenderer(GroupedListRenderer<T> renderer)
	{
		this.renderer = renderer;		
	}
	
	public GroupedListRenderer<T> getRenderer()
	{
		return this.renderer;
	}

}
