/*
 * Base for the HTML views. It holds child views, a parent link, the attribute set written on the
 * element, and a CStyle. Subclasses build attributes with addClass and addStyle and emit their
 * markup in write, which does nothing here.
 */
package com.dormetor.kit.template.html.view;

import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class HtmlView {

	protected List<HtmlView> elements = new ArrayList<HtmlView>();
	protected HtmlView parent;
	protected XmlWriter.Attributes atts = new XmlWriter.Attributes();
	protected CStyle style;

	public HtmlView() {
	}

	public void write(XmlWriter xml) {
	}
	
	public void setParent(HtmlView parent) {
		this.parent = parent;
	}
	
	public List<HtmlView> children() {
		return elements;
	}

	/**
	 * Also sets the child's parent, which HtmlField.getPath walks to find enclosing fields.
	 */
	public void add(HtmlView e) {
		elements.add(e);
		e.parent = this;
	}

	public void setAttributes(XmlWriter.Attribute[] atts) {
		this.atts = new XmlWriter.Attributes(atts);
	}

	public XmlWriter.Attributes getAttributes() {
		return atts;
	}

	public void addAttribute(XmlWriter.Attribute att) {
		atts.add(att);
	}
	
	/**
	 * A first style is stored as given. Later ones are appended followed by ";", so "a:1" then
	 * "b:2" gives "a:1b:2;".
	 */
	public void addStyle(String style) {
		XmlWriter.Attribute att = atts.getAttribute("style");
		if (att != null)
			att.setValue(att.getValue()+style+";");
		else
			atts.add(new XmlWriter.Attribute("style", style));
	}

	/**
	 * Classes accumulate space-separated, so "button" then "action" gives "button action". The
	 * same name added twice appears twice.
	 */
	public void addClass(String clazz) {
		XmlWriter.Attribute att = atts.getAttribute("class");
		if (att != null)
			att.setValue(att.getValue()+" "+clazz);
		else
			atts.add(new XmlWriter.Attribute("class", clazz));
	}

	public void setStyle(CStyle style) {
		this.style = style;
	}

	
}
