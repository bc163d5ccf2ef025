package com.dormetor.kit.view;

import com.dormetor.kit.model.CGroup;
import com.dormetor.kit.model.event.CGroupListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A tree of CGroups shown flat in a one row per group table: each group under its parent, column 0
 * holding the group and the other columns its values (CGroup.getValue). Groups that are not
 * selectable are headers, expandable groups open and close on a click, and the rows follow the
 * changes of the tree.
 */
public class CGroupView extends JPanel implements CGroupListener {

	private String name;
	private CGroup root;
	private List<CGroup> rows = new ArrayList<CGroup>();
	private JTable table;
	private JScrollPane scroll;
	private GroupTableModel model;
	private int columnCount = 1;
	private boolean rootDisplayed = true;
	private boolean editable = false;
	private boolean shortcutsVisible = false;

	/**
	 * @param name the header of the first column
	 * @param root the group whose tree is shown, may be null
	 */
	public CGroupView(String name, CGroup root) {
		super(new BorderLayout());
		this.name = name;
		model = new GroupTableModel();
		table = new JTable(model) {
			@Override
			public void changeSelection(int row, int column, boolean toggle, boolean extend) {
				// Headers are never selected: a click on one is ignored, the arrow keys step over it.
				boolean key = EventQueue.getCurrentEvent() instanceof KeyEvent;
				int step = row < getSelectedRow() ? -1 : 1;
				while (row >= 0 && row < rows.size() && !rows.get(row).isSelectable()) {
					if (!key) {
						return;
					}
					row += step;
				}
				if (row >= 0 && row < rows.size()) {
					super.changeSelection(row, column, toggle, extend);
				}
			}
		};
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setDefaultRenderer(Object.class, new CGroupViewRenderer(this));
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				CGroup group = getGroupAtPoint(e.getPoint());
				if (group != null && group.isExpandable()) {
					group.setExpanded(!group.isExpanded());
				}
			}
		});
		scroll = new JScrollPane(table);
		add(scroll, BorderLayout.CENTER);
		setGroup(root);
	}

	public void setGroup(CGroup root) {
		if (this.root != null) {
			this.root.removeGroupListener(this);
		}
		this.root = root;
		if (root != null) {
			root.addGroupListener(this);
		}
		updateRows();
	}

	public CGroup getGroup() {
		return root;
	}

	/**
	 * The group of the given row, null out of the rows.
	 */
	public CGroup getGroup(int index) {
		return index >= 0 && index < rows.size() ? rows.get(index) : null;
	}

	public void groupChanged(CGroup group) {
		updateRows();
	}

	/**
	 * Rebuilds the rows when the shown groups changed, keeping the selected group selected. A
	 * group with a gap gets a row higher by that gap, the gap being drawn above it.
	 */
	private void updateRows() {
		List<CGroup> list = root == null ? new ArrayList<CGroup>() : root.getGroupsFlat(rootDisplayed);
		if (list.equals(rows)) {
			table.repaint();
			return;
		}
		CGroup selected = getSelectedGroup();
		rows = list;
		model.fireTableDataChanged();
		updateRowHeights();
		if (selected != null) {
			select(selected);
		}
	}

	/**
	 * Each model change resets the row heights, so the gaps are applied again after it.
	 */
	private void updateRowHeights() {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getGap() > 0) {
				table.setRowHeight(i, table.getRowHeight() + rows.get(i).getGap());
			}
		}
	}

	public void setRootDisplayed(boolean rootDisplayed) {
		this.rootDisplayed = rootDisplayed;
		updateRows();
	}

	boolean isRootDisplayed() {
		return rootDisplayed;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
		model.fireTableStructureChanged();
		updateRowHeights();
	}

	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Editable groups of an editable view can be renamed in place.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setRenderer(TableCellRenderer renderer) {
		table.setDefaultRenderer(Object.class, renderer);
	}

	public boolean isShortcutsVisible() {
		return shortcutsVisible;
	}

	public void setShortcutsVisible(boolean shortcutsVisible) {
		this.shortcutsVisible = shortcutsVisible;
		repaint();
	}

	public void addListSelectionListener(ListSelectionListener l) {
		table.getSelectionModel().addListSelectionListener(l);
	}

	public CGroup getSelectedGroup() {
		return getGroup(table.getSelectedRow());
	}

	public int getSelectedIndex() {
		return table.getSelectedRow();
	}

	public void setSelectedIndex(int index) {
		select(index);
	}

	/**
	 * Selects the given row and scrolls to it; -1 clears the selection.
	 */
	public void select(int index) {
		if (index < 0 || index >= rows.size()) {
			table.clearSelection();
			return;
		}
		table.getSelectionModel().setSelectionInterval(index, index);
		table.scrollRectToVisible(table.getCellRect(index, 0, true));
	}

	public void select(CGroup group) {
		select(rows.indexOf(group));
	}

	public CGroup getGroupAtPoint(Point p) {
		return getGroup(table.rowAtPoint(p));
	}

	/**
	 * The bounds of the row of the group, in table coordinates.
	 */
	public Rectangle getGroupRect(CGroup group) {
		Rectangle rect = table.getCellRect(rows.indexOf(group), 0, true);
		rect.x = 0;
		rect.width = table.getWidth();
		return rect;
	}

	/**
	 * The y of the given row in the table.
	 */
	public int getRowOffset(int index) {
		return table.getCellRect(index, 0, true).y;
	}

	public JTable getTable() {
		return table;
	}

	public JScrollPane getScroll() {
		return scroll;
	}

	private class GroupTableModel extends AbstractTableModel {

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return columnCount;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 && name != null ? name : "";
		}

		public Object getValueAt(int row, int column) {
			return column == 0 ? rows.get(row) : rows.get(row).getValue(column);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return editable && column == 0 && rows.get(row).isEditable();
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			rows.get(row).setName(value.toString());
		}
	}
}
