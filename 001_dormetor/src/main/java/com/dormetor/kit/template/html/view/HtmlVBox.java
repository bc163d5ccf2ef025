/*
 * Stacks child views vertically. write tags itself "vbox", opens a div with its attributes, and
 * writes each child after adding the class "vbox-child".
 */
package com.dormetor.kit.template.html.view;

import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.XmlWriter;

public class HtmlVBox extends HtmlView {
	
	private CStyle style;

	public HtmlVBox(CStyle style) {
		this.style = style;
	}
	
	@Override
	public void write(XmlWriter xml) {
		addClass("vbox");
		xml.open("div", getAttributes());
		for (HtmlView e : elements) {
			e.addClass("vbox-child");
			e.write(xml);
		}
		xml.close("div");
	}

}
