/*
 * Lays out child views horizontally. write marks itself "hbox" plus any style names, then writes
 * each child inside its div with the class "hbox-child". The widths are only stored and returned.
 */
package com.dormetor.kit.template.html.view;

import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.XmlWriter;

public class HtmlHBox extends HtmlView {

	private CStyle.Size[] widths;

	public HtmlHBox(CStyle.Size[] widths) {
		this.widths = widths;
	}

	public CStyle.Size[] getWidths() {
		return widths;
	}

	public void write(XmlWriter xml) {
		addClass("hbox");
		if (style != null)
			addClass(style.getStyleNames());
		xml.open("div", getAttributes());
		for (int i = 0; i < elements.size(); i++) {
			HtmlView view = elements.get(i);
			view.addStyle("");
			view.addClass("hbox-child");
			view.write(xml);
		}
		xml.close("div");
	}

}
