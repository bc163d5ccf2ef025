/*
 * Wraps a list of column definitions and a two-dimensional row array as a Swing table model.
 * Columns are added first with a name, width and alignment, and the column count comes only from
 * them. setContent accepts a list, a flat array or a ready-made 2-D array, turns the first two
 * into the 2-D form, then replaces the rows and tells the tables showing the model.
 * prepareRenderer reuses the column alignments to align JLabel renderers.
 */
package com.dormetor.ui;

import com.dormetor.kit.template.style.CAlign;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class CListModel extends AbstractTableModel {

	/**
	 * Per-column settings; the width can be changed later through setColumnSize.
	 */
	private class Column {
		private String name;
		private int width;
		private CAlign align;

		public Column(String name, int width, CAlign align) {
			this.name = name;
			this.width = width;
			this.align = align;
		}
	}

	private List<Column> cols = new ArrayList<Column>();
	private Object[][] content;

	public void addColumn(String name, int length) {
		addColumn(name, length, CAlign.LEFT);
	}

	public void addColumn(String name, int length, CAlign align) {
		cols.add(new Column(name, length, align));
	}

	public String getColumnName(int col) {
		return cols.get(col).name;
	}

	/**
	 * Only CAlign.RIGHT gives right alignment; every other value leaves the label left-aligned,
	 * and renderers that are not JLabels, or columns past the defined ones, are returned
	 * unchanged.
	 */
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column, boolean selected) {
		Component component = (Component)renderer;
		if (cols != null && cols.size() > column && component instanceof JLabel) {
			((JLabel)component).setHorizontalAlignment(cols.get(column).align == CAlign.RIGHT ? JLabel.RIGHT : JLabel.LEFT);
		}
		return component;
	}

	public boolean isRowSelectable(int row) {
		return true;
	}

	public int getColumnSize(int col) {
		return cols.get(col).width;
	}

	public void setColumnSize(int col, int size) {
		cols.get(col).width = size;
	}

	public int getColumnCount() {
		return cols.size();
	}

	public int getRowCount() {
		// Before any setContent call the model reports zero rows rather than failing.
		return content == null ? 0 : content.length;
	}

	public Object getValueAt(int row, int col) {
		return content[row][col];
	}

	public Object get(int row) {
		return content[row];
	}

	public CAlign getAlign(int i) {
		return cols.get(i).align;
	}

	@SuppressWarnings("rawtypes")
	public void setContent(List list) {
		setContent(list.toArray());
	}

	/**
	 * An element that is itself an Object[] is copied cell by cell into its own row, and any other
	 * element becomes a one-cell row; for example {"a", {1, 2}} gives rows ["a"] and [1, 2].
	 */
	public void setContent(Object[] content) {
		Object[][] converted = new Object[content.length][1];
		for (int i = 0; i < content.length; i++) {
			if (content[i] instanceof Object[]) {
				converted[i] = new Object[((Object[])content[i]).length];
				for (int j = 0; j < ((Object[])content[i]).length; j++) {
					converted[i][j] = ((Object[])content[i])[j];
				}
			} else {
				converted[i][0] = content[i];
			}
		}
		setContent(converted);
	}

	public void setContent(Object[][] content) {
		// The array is kept as given, not copied. The tables showing the model are told.
		this.content = content;
		fireTableDataChanged();
	}
}
