/*
 * Starts a new page on the writer when its condition holds.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;

public class PPageBreak extends PElement {

	@Override
	public String getName() {
		return "page-break";
	}
	
	@Override
	public void write(CWriter writer, CObject object) throws CException {
		// Children, if any, are not written.
		if(!shouldPrint(writer, object)) return;
		writer.newPage();
	}
}
