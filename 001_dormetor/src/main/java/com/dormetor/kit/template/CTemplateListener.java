/*
 * Callbacks that CWriter's fire methods pass to each helper registered on the template while it is
 * being written. Each call receives the writer, so a listener can set properties or adjust styles
 * at that point.
 */
package com.dormetor.kit.template;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.style.CStyle;

public interface CTemplateListener {
	public void prepareObject(CWriter writer, CObject object);

	public void startGroup(CWriter writer, CPdfGrouper grouper, Object key);

	public void startPage(CWriter writer);

	/**
	 * Receives the table object, the cell position and the body and header styles, so that a
	 * listener can change the style of a single cell.
	 */
	public void prepareTableCell(CWriter writer, Object table,
			CTableProvider provider, int row, int col, CStyle style,
			CStyle headerStyle);
}
