/*
 * Renders a date field as a span holding one or two text inputs, chosen by the field's DateType.
 * DATE shows a date input, TIME shows a time input, and DATE_TIME shows both in that order. Each
 * input gets the object's value formatted for its own part.
 */
package com.dormetor.kit.template.html.field;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CDateField;
import com.dormetor.kit.model.field.CDateField.DateType;
import com.dormetor.util.XmlWriter;
import com.dormetor.util.XmlWriter.Attributes;

import java.util.Date;

public class CHtmlDateFieldCell extends CHtmlFieldCell<CDateField> {

	public CHtmlDateFieldCell(CDateField field) {
		super(field);
	}

	@Override
	protected void writeFieldImpl(XmlWriter xml, CObject object) {
        Attributes atts = getAttributes();
        xml.open("span", atts);
        DateType type = field.getDateType();
        // The date input is 11 wide. It is written for DATE and DATE_TIME.
        if (type == CDateField.DateType.DATE || type == CDateField.DateType.DATE_TIME) {
            // The inner inputs carry only type, size and value. The field and name attributes from
            // getAttributes sit on the enclosing span.
            Attributes datts = new Attributes();
            datts.add("type", "text");
            datts.add("size", "11");
            if (object != null) {
            	datts.add("value", field.getDisplayValue((Date) object.getValue(field), CDateField.DateType.DATE));
            }
            xml.addEmpty("input", datts);
        }
        // The time input is 5 wide. It is written for DATE_TIME and TIME, so DATE_TIME gets both
        // inputs from the same Date value.
        if (type == CDateField.DateType.DATE_TIME || type == CDateField.DateType.TIME) {
            Attributes datts = new Attributes();
            datts.add("type", "text");
            datts.add("size", "5");
            if (object != null) {
            	datts.add("value", field.getDisplayValue((Date) object.getValue(field), CDateField.DateType.TIME));
            }
            xml.addEmpty("input", datts);
        }
        xml.close("span");
	}

}
