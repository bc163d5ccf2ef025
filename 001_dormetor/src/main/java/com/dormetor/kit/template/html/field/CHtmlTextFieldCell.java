/*
 * Renders a text field as a single-line input or, when it has more than one row, as a textarea. A
 * cell built from a plain string has no field and just prints that string in a span.
 * getObjectValue returns null for secure fields, so writeField leaves the value attribute off the
 * wrapping div.
 */
package com.dormetor.kit.template.html.field;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.XmlWriter;
import com.dormetor.util.XmlWriter.Attributes;

public class CHtmlTextFieldCell extends CHtmlFieldCell<CTextField> {

	private String value;

    /**
     * Constructeur.
     * @param value
     */
    public CHtmlTextFieldCell(String value) {
    	// With a null field, writeFieldImpl takes the span branch and never reaches getAttributes,
    	// which reads the field id. writeLabel writes no label unless setLabel was called.
    	super(null);
    	this.value = value;
    }

	public CHtmlTextFieldCell(CTextField field) {
		super(field);
	}

	@Override
	protected String getObjectValue(CObject object) {
		// Returning null makes writeField omit the div's value attribute for secure fields.
		if (field != null && field.isSecure()) {
			return null;
		}
		return super.getObjectValue(object);
	}

	@Override
	protected void writeFieldImpl(XmlWriter xml, CObject object) {
        if (field == null) {
        	xml.open("span");
        	xml.write(value);
        	xml.close("span");
        } else {
			// For example, rows 4 and 40 columns give cols="40" rows="4" size="40".
			if (field.getRows() > 1) {
	            Attributes atts = getAttributes();
	            atts.add("cols", String.valueOf(field.getFieldColumns()));
	            atts.add("rows", String.valueOf(field.getRows()));
	            atts.add("size", String.valueOf(field.getFieldColumns()));
	            // A horizontal extent style stretches the textarea to the full width.
	            if (style != null && style.get("extent") != null) {
	            	CStyle.Extent extent = (CStyle.Extent) style.get("extent");
	            	if (extent.isHorizontal()) {
	                	atts.add("style", "width:100%;");
	            	}
	            }
	            xml.open("textarea", atts);
	            if (object != null) {
	                xml.write(object.getFormattedValue(field));
	            }
	            xml.close("textarea", false);
	        } else {
	            Attributes atts = getAttributes();
	            atts.add("size", String.valueOf(field.getFieldColumns()));
	            if (object != null) {
	                atts.add("value", object.getFormattedValue(field));
	            }
	            xml.addEmpty("input", atts);
	        }
        }
	}

}
