/*
 * Renders text as a p element with the class "text", appended to any class already set, plus an
 * inline text-align for CENTER or RIGHT. The constructor replaces newlines with <br/> before
 * storing the text.
 */
package com.dormetor.kit.template.html.view;

import com.dormetor.kit.template.style.CAlign;
import com.dormetor.util.XmlWriter;

public class HtmlText extends HtmlView {
	
	private String text;

	public HtmlText(String text) {
		this(text, CAlign.LEFT);
	}
	
	public HtmlText(String text, CAlign align) {
		if (align == CAlign.CENTER)
			addStyle("text-align:center;");
		else if (align == CAlign.RIGHT)
			addStyle("text-align:right;");
		this.text = text.replace("\n","<br/>");
	}
	
	@Override
	public void write(XmlWriter xml) {
		if (atts == null) {
			atts = new XmlWriter.Attributes();
		}
		if (atts.getAttribute("class") != null)
			atts.add(new XmlWriter.Attribute("class", atts.getAttribute("class").getValue()+" text"));			
		else
			atts.add(new XmlWriter.Attribute("class", "text"));
		xml.open("p", atts);
		xml.write(text);
		xml.close("p");
	}

}
