package com.dormetor.util.doc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The data of a mail merge: rows of text values under field names, one merged copy of the
 * document per row. A row may also give, by region name, the source of the rows repeated inside
 * that region of the document.
 */
public class MergeSource {

	private String[] names = new String[0];
	private HashMap<String, Integer> indexes = new HashMap<String, Integer>();
	private List<String[]> rows = new ArrayList<String[]>();
	private HashMap<Integer, HashMap<String, MergeSource>> regionSources = new HashMap<Integer, HashMap<String, MergeSource>>();

	/**
	 * The values of each row are given in the order of these names.
	 */
	public void setNames(String... names) {
		this.names = names;
		indexes.clear();
		for (int i = 0; i < names.length; i++) {
			indexes.put(names[i], i);
		}
	}

	public String[] getNames() {
		return names;
	}

	public void addRow(String... values) {
		rows.add(values);
	}

	public int getNumRow() {
		return rows.size();
	}

	/**
	 * The value may be null. A name that is not one of getNames() throws a NullPointerException,
	 * which AsposeWordDoc takes as "field not in this source".
	 */
	public String get(int row, String name) {
		return rows.get(row)[indexes.get(name)];
	}

	public void addRegionSource(int row, String region, MergeSource src) {
		regionSources.computeIfAbsent(row, r -> new HashMap<String, MergeSource>()).put(region, src);
	}

	/**
	 * The region sources of a row by region name, or null when the row has none.
	 */
	public HashMap<String, MergeSource> getRegionSources(int row) {
		return regionSources.get(row);
	}

	public boolean hasRegionSources() {
		return !regionSources.isEmpty();
	}
}
