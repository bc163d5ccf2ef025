/*
 * Adds a title, subtitle and title style to the base element so that box-like subclasses can
 * render them.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.XmlWriter;

public abstract class PBox extends PElement {
	protected String title;
	protected String subtitle;
	protected CStyle titleStyle;
	
	public CStyle getTitleStyle() {
		return titleStyle;
	}

	public void setTitleStyle(CStyle titleStyle) {
		this.titleStyle = titleStyle;
	}
	
	/**
	 * Extends the inherited attributes, writing the title and subtitle as given and the title
	 * style by its name.
	 */
	XmlWriter.Attributes getXmlAttributes() {
		XmlWriter.Attributes atts = super.getXmlAttributes();
		if(title != null) 	atts.add("title", title);
		if(subtitle != null)	atts.add("subtitle", subtitle);
		if(titleStyle != null) atts.add("titleStyle", titleStyle.getName());
		return atts;
	}
}
