/*
 * Writes its children inside a form XML element.
 */
package com.dormetor.kit.model.template;

import com.dormetor.util.XmlWriter;

public class TForm extends TElement {

	@Override
	public void write(XmlWriter xml) {
		xml.open("form");
		writeChildren(xml);		
		xml.close("form");
	}

}
