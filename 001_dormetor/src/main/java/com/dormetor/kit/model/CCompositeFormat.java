package com.dormetor.kit.model;

import com.dormetor.ui.look.SmartLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout of a class shown as a composite list: columns side by side, each made of lines whose
 * text is a CObject.format pattern, e.g. "{nom} {prenom}".
 */
public class CCompositeFormat {

	private List<ColumnFormat> columns = new ArrayList<ColumnFormat>();

	public void addColumn(ColumnFormat column) {
		columns.add(column);
	}

	public int getColumnCount() {
		return columns.size();
	}

	public ColumnFormat getColumnFormat(int index) {
		return columns.get(index);
	}

	/**
	 * Adds to the label one line per pattern of the column, formatted on the object. The label is
	 * expected to be reset by the caller.
	 */
	public void format(SmartLabel label, CObject object, int column) {
		for (String line : columns.get(column).getLines()) {
			label.addLine(object.format(line));
		}
	}

	/**
	 * One column: its title, its width (pixels in lists, a share of the total in printed tables),
	 * whether it takes the remaining width, and its line patterns.
	 */
	public static class ColumnFormat {

		private String name;
		private int width;
		private boolean expandable;
		private String[] lines;

		public ColumnFormat(String name, int width, boolean expandable, String... lines) {
			this.name = name;
			this.width = width;
			this.expandable = expandable;
			this.lines = lines;
		}

		public String getName() {
			return name;
		}

		public int getWidth() {
			return width;
		}

		public boolean isExpandable() {
			return expandable;
		}

		public String[] getLines() {
			return lines;
		}
	}
}
