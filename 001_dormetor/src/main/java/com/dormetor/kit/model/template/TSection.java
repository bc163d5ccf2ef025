/*
 * Writes its children inside a section XML element that carries its name as an attribute.
 */
package com.dormetor.kit.model.template;

import com.dormetor.util.XmlWriter;

public class TSection extends TElement {
    private String name;
	public TSection(String name) {
		this.name = name;
	}
	@Override
	public void write(XmlWriter xml) {
		xml.open("section", new XmlWriter.Attribute("name", name));
		writeChildren(xml);
		xml.close("section");
	}

}
