/*
 * A Swing panel that maps target fields to source columns. Target names sit in a left list, source
 * names in a right list inside a split pane, and the user drags source rows onto target rows.
 * Links are kept in the shared map binds, keyed by target row index with the bound source row
 * index as value. The target model reads that map to show each link, and the source renderer reads
 * it to grey out used columns. Any call that replaces either column list clears all links, so
 * links must be set after both lists.
 */
package com.dormetor.ui;

import com.dormetor.kit.view.CListView;
import com.dormetor.ui.look.SmartLookAndFeel;
import com.dormetor.ui.look.SmartSplitPaneUI;
import com.dormetor.util.Resources;
import com.dormetor.util.sheet.AsposeExcelSheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableCellRenderer;

public class ColumnsBinder extends JPanel
{
	private static final DataFlavor fieldListDataFlavor = DndManager.createJavaDataFlavor(List.class);
	private CListView targetList;
	private CListView sourceList;
	private List<String> sourceColumns;
	/**
	 * Created in the constructor before any use; its constructor is what allocates binds.
	 */
	TargetModel targetModel;
	
	CListModel sourceModel = new CListModel(){
		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int row, int column, boolean selected)
		{
			JLabel label = (JLabel)super.prepareRenderer(renderer, row, column, selected);
			
			// already bound source columns are greyed out
			label.setForeground(binds.values().contains(row)?Color.gray:Graphe.TABLE_TEXT_COLOR);
			
			return label;
		}
	};
	/**
	 * Target row index to source row index; allocated by the TargetModel constructor, so it is
	 * null until targetModel exists.
	 */
	private HashMap<Integer,Integer> binds;
	
	public ColumnsBinder()
	{
		sourceModel.addColumn("Champs disponibles", 10);
		sourceList = new CListView(sourceModel);
		sourceList.setSortable(false);
		// A single interval keeps dragged rows contiguous, so they map onto consecutive target
		// rows in drop().
		sourceList.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		sourceList.getTable().addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent evt)
			{
				// Every press starts a MOVE drag at once, without waiting for the mouse to travel.
				sourceList.getTable().getTransferHandler().exportAsDrag(sourceList.getTable(), evt, TransferHandler.MOVE);
			}
		});
	
		sourceList.getTable().setDragEnabled(true);
		sourceList.getTable().setTransferHandler(new TransferHandler(){
			@Override
			public int getSourceActions(JComponent c)
			{
				return TransferHandler.COPY_OR_MOVE;
			}
			
			@Override
			protected Transferable createTransferable(JComponent c)
			{
				// Only selected row indices travel in the transfer, not the names; the drop side
				// uses them as source row numbers.
				int[] rows = ColumnsBinder.this.sourceList.getTable().getSelectedRows();
				
				List<Integer> array = new ArrayList<Integer>();
				
				for (int r : rows)
					array.add(r);
				
				return DndManager.createBasicTransferable(fieldListDataFlavor, array);
			};
		});
		
		targetModel = new TargetModel();
		targetList = new CListView(targetModel);
		
		targetList.setSortable(false);
		DndManager.registerDropSupport(targetList.getTable(), new DndManager.DropSupport(){

			@Override
			public void setDragging(boolean dragging)
			{
				// The drop highlight is cleared whether dragging starts or ends.
				targetList.getTable().setDropRow(-1);
			}

			@Override
			public DataFlavor[] getSupportedDataFlavors()
			{
				return new DataFlavor[]{fieldListDataFlavor};
			}

			@SuppressWarnings("unchecked")
			@Override
			public boolean drop(Transferable transferable, int dropAction)
			{
				try
				{
					List<Integer> src = (List<Integer>) transferable.getTransferData(fieldListDataFlavor);
					
					System.out.println("drop, src="+src);
					
					
					
					// Dragged rows fill consecutive target rows from the drop row; e.g. sources
					// [2,3] dropped on row 5 give 5→2 and 6→3, and a target past the last row is
					// skipped.
					for (int i=0;i<src.size();i++)
					{
						int r = src.get(i);
						
						// A MOVE first unbinds the source column from any other target, while a
						// COPY leaves earlier links in place.
						boolean replace = dropAction == DnDConstants.ACTION_MOVE;
						
						int target = targetList.getTable().getDropRow()+i;
						if (target >= 0 && target < targetModel.getRowCount())
							targetModel.bind(target, r, replace);
					}
					
					revalidate();
					repaint();
					
					targetList.getTable().setDropRow(-1);
					return true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				return false;
			}

			@Override
			public void drawDropSites(Point p)
			{
				// Tracks the row under the pointer so the table can highlight where the drop will
				// land.
				targetList.getTable().setDropRow(targetList.getTable().rowAtPoint(p));
			}
			
		});
		
		
		AbstractAction deleteAction = new AbstractAction("deleteBinding"){

			@Override
			public void actionPerformed(ActionEvent e)
			{
				System.out.println("delete binding");
				// Unlinks only the selected target row and leaves its source column free again.
				binds.remove(targetList.getSelectedIndex());
				ColumnsBinder.this.revalidate();
				ColumnsBinder.this.repaint();
			}
			
		};
		
		UIUtilities.registerShortcut(deleteAction, "DELETE", targetList.getScrollPane(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		UIUtilities.registerShortcut(deleteAction, "BACK_SPACE", targetList.getScrollPane(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
	
		JSplitPane split = new JSplitPane();
		split.setBorder(new EmptyBorder(0,0,0,0));
		split.setLeftComponent(targetList.getScrollPane());
		split.setRightComponent(sourceList.getScrollPane());
		split.setContinuousLayout(true);
		
		setLayout(new BorderLayout());
		add(split);
		
		split.setDividerLocation(250);
		
		SmartSplitPaneUI ui = new SmartSplitPaneUI();
		split.setUI(ui);
		ui.getDivider().setDividerSize(1);
		
		ui.getDivider().setBorder(new MatteBorder(1,1,1,1,Graphe.MENU_COLOR){
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
			{
				// The border colour is read again at each paint, so it follows the current value
				// of Graphe.MENU_COLOR.
				color = Graphe.MENU_COLOR;
				super.paintBorder(c, g, x, y, width, height);
			}
			
		});
	}
	
	public void setSourceColumns(List<String> sourceColumns)
	{
		this.sourceColumns = sourceColumns;
		
		sourceModel.setContent(sourceColumns);
		sourceList.setModel(sourceModel);
		sourceModel.fireTableDataChanged();
		// Existing links hold row indices into the old list, so they are dropped.
		clearBindings();
		
		revalidate();
		repaint();
		
	}
	
	public List<String> getSourceColumns()
	{
		return sourceColumns;
	}
	
	public List<String> getTargetColumns()
	{
		return targetModel.getFields();
	}
	
	public void setTargetColumns(List<String> targetColumns)
	{
		targetModel.setFields(targetColumns);
		targetList.setModel(targetModel);
		
		// As with the source list, links hold indices into the replaced list and are cleared.
		clearBindings();
		targetList.revalidate();
		targetList.repaint();
		
		targetModel.fireTableDataChanged();
	}
	
	public HashMap<Integer,Integer> getBindings()
	{
		// Returns the live map, so changes made by the caller show up in the panel.
		return binds;
	}
	
	public void addBinding(Integer src, Integer target)
	{
		binds.put(target, src);
	}
	
	/**
	 * @param binds : key:source, value:target
	 */
	public void setStringBindings(HashMap<String,String> binds)
	{
		HashMap<Integer,Integer> ibinds = new HashMap<Integer,Integer>();
		for (String b : binds.keySet())
		{
			// A name missing from either list maps to index -1.
			ibinds.put(targetModel.indexOf(binds.get(b)), sourceColumns.indexOf(b));
		
		}
		setBindings(ibinds);
	}
	
	public void setBindings(HashMap<Integer,Integer> binds)
	{
		// The given map becomes the live one; later drops and deletes change it in place.
		this.binds = binds;
		
		revalidate();
		repaint();
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(450,450);
	}
	
	public void clearBindings()
	{
		binds.clear();
	}
	
	private class TargetModel extends CListModel
	{
		private List<String> fields;

		public TargetModel()
		{
			addColumn("Champ", 10);
			addColumn("Associ\u00e9 \u00e0 ", 3);
			
			binds = new HashMap<Integer,Integer>();
		}

		public int indexOf(String field)
		{
			return fields.indexOf(field);
		}
		
		/**
		 * With replace on, at most one other link to srcRow is removed; the loop stops at the
		 * first match, before the key set is read again after the removal.
		 */
		public void bind(int dropRow, int srcRow, boolean replace)
		{
			// when moving, the source column loses its previous binding
			if (replace)
			{
				for (Integer r : binds.keySet())
				{
					if (binds.get(r) == srcRow)
					{
						binds.remove(r);
						break;
					}
					
				}
			}
			
			// Any earlier link on dropRow is overwritten.
			binds.put(dropRow, srcRow);
			
		}
		
		public void setFields(List<String> fields)
		{
			this.fields = fields;
			
		}
		
		public List<String> getFields()
		{
			return fields;
		}
		
		@Override
		public int getRowCount()
		{
			return fields == null ? 0 : fields.size();
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			
			if (col == 0)
				return fields.get(row);
			else if (col == 1)
			{
				// The second column shows the bound source column's name, read from column 0 of
				// the source model.
				if (binds.containsKey(row))
					return sourceModel.getValueAt(binds.get(row),0);
			}
			
			return null;
		}
	}
	
	public static void main(String[] args)
	{
		try
		{
			// A demo that loads a sheet's first row as both source and target lists and shows the
			// binder in a frame.
			Resources.addResourceFile("calm");
			ColumnsBinder binder = new ColumnsBinder();
			
			UIManager.setLookAndFeel(new SmartLookAndFeel());
			
			AsposeExcelSheet sheet = new AsposeExcelSheet();
			sheet.load(new File("/Users/user/dev/workspace/calm/tests/test-excel.ods"));
			
			List<String> rows = sheet.getRow(0);
			
			binder.setSourceColumns(rows);
			binder.setTargetColumns(rows);
			
			JFrame frame = new JFrame();
			frame.setContentPane(binder);
			frame.pack();
			frame.setVisible(true);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
