package com.dormetor.util.sheet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of text cells read from a file. Implementations are picked by file extension in
 * SheetFactory. Every cell is a String; once loaded, all rows have the same number of cells.
 */
public abstract class Sheet {

	protected List<List<String>> rows = new ArrayList<List<String>>();

	public abstract void load(File file) throws IOException;

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * Row 0 is the first line of the file, the header when the file has one.
	 */
	public List<String> getRow(int index) {
		return rows.get(index);
	}

	/**
	 * Pads the shorter rows with "" up to the width of the widest one, so a column index valid
	 * for the header is valid for every row.
	 */
	protected void padRows() {
		int width = 0;
		for (List<String> row : rows)
			width = Math.max(width, row.size());
		for (List<String> row : rows)
			while (row.size() < width)
				row.add("");
	}
}
