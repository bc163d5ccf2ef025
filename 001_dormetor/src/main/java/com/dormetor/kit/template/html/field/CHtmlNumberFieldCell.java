/*
 * Renders a number field as a text input. Its width comes from the field length, and its value is
 * the object's formatted value when an object is given.
 */
package com.dormetor.kit.template.html.field;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.util.XmlWriter;
import com.dormetor.util.XmlWriter.Attributes;

public class CHtmlNumberFieldCell extends CHtmlFieldCell<CNumberField> {

	public CHtmlNumberFieldCell(CNumberField field) {
		super(field);
	}

	@Override
	protected void writeFieldImpl(XmlWriter xml, CObject object) {
		Attributes atts = getAttributes();
        atts.add("type", "text");
        // A field length of 8, for example, gives size="8".
        atts.add("size", String.valueOf(field.getLength()));
        if (object != null) {
        	atts.add("value", object.getFormattedValue(field));
        }
        xml.addEmpty("input", atts);
	}

}
