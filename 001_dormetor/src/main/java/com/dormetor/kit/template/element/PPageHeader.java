/*
 * Installs a PDF page header built from this element's first child element, and does nothing for
 * any other kind of writer. Both overloads create a BaseHeaderFooter and register it with the
 * CPdfWriter. The single-object form first recomputes the margins from the new header and the
 * existing footer, then starts a new page.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.pdf.BaseHeaderFooter;
import com.dormetor.kit.template.pdf.CPdfWriter;

import java.util.List;

public class PPageHeader extends PElement {

	/**
	 * This overload only registers the header; it changes no margins and starts no page. It
	 * expects at least one child element.
	 */
	public void write(CWriter writer, List<CObject> objects) throws CException {
		if (writer instanceof CPdfWriter) {
			BaseHeaderFooter header = new BaseHeaderFooter((CPdfWriter) writer, getElements().get(0), true);
			((CPdfWriter) writer).setHeader(header);
		}
	}
	
	@Override
	public void write(CWriter writer, CObject object) throws CException {
		if (writer instanceof CPdfWriter) {
			BaseHeaderFooter header = new BaseHeaderFooter((CPdfWriter) writer, getElements().get(0), true);
			((CPdfWriter)writer).updateMargin(header, ((CPdfWriter)writer).getFooter());
			writer.newPage();
			((CPdfWriter) writer).setHeader(header);
		}
	}
}
