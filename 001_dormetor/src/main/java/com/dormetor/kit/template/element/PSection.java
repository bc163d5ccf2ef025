/*
 * Writes a titled vertical box. Unlike PVBox, it uses the theme's "title1" style when no title
 * style is set, and it passes its own style through with no default. It writes every child against
 * the given object and never resolves a separate source.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.style.CStyle;

public class PSection extends PVBox {

	public PSection(String title, String subtitle) {
		super(title, subtitle);
	}

	public void write(CWriter writer, CObject object) throws CException {
		if (!shouldPrint(writer, object)) {
			return;
		}
		// The title and subtitle are formatted against the object, so placeholders in them take
		// that object's values.
		CStyle st = (titleStyle != null) ? titleStyle : writer.getTheme().getStyle("title1");
		writer.openVBox(format(writer, title, object), format(writer, subtitle, object), style, st, keepTogether);
		for (PElement e : getElements()) {
			e.write(writer, object);
		}
		writer.closeVBox();
	}
	
	public String getName() {
		return "section";
	}
}
