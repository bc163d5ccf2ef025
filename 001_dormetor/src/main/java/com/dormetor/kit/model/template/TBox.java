/*
 * Template element that writes its children inside a vbox or hbox XML element, depending on the
 * orientation given at construction.
 */
package com.dormetor.kit.model.template;

import com.dormetor.util.XmlWriter;

public class TBox extends TElement {
	public static enum Orientation {
		VERTICAL, HORIZONTAL
	}
	private Orientation orientation;
	public TBox(Orientation orientation) {
		this.orientation = orientation;
	}
	@Override
	public void write(XmlWriter xml) {
		// Only VERTICAL gives vbox; HORIZONTAL, and also a null orientation, give hbox.
		String tag = orientation == Orientation.VERTICAL ? "vbox" : "hbox";
		xml.open(tag);
		writeChildren(xml);
		xml.close(tag);
	}
}
