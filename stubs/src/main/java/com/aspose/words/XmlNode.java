// Part of the Aspose.Words stand-in: content of a .docx that the tree does not model (pictures, bookmarks,
// content controls, ...), kept as its XML element and written back unchanged.
package com.aspose.words;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlObject;

class XmlNode extends Node {
	final QName name;
	final XmlObject xml;

	XmlNode(Document document, QName name, XmlObject xml) {
		super(document);
		this.name = name;
		this.xml = xml;
	}

	@Override
	public int getNodeType() {
		return XML;
	}

	@Override
	public String getText() {
		return "";
	}

	@Override
	Node copy(boolean deep) {
		return new XmlNode(document, name, xml.copy());
	}
}
