/*
 * Renders an enumerated field. Most types become a select with one option per enum value, while
 * YES_NO becomes a single checkbox. writeLabel and writeFieldImpl both branch on the same YES_NO
 * test, so the checkbox case has no separate label.
 */
package com.dormetor.kit.template.html.field;

import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.util.XmlWriter;
import com.dormetor.util.XmlWriter.Attributes;

public class CHtmlEnumFieldCell extends CHtmlFieldCell<CEnumField> {

	public CHtmlEnumFieldCell(CEnumField field) {
		super(field);
	}

	@Override
	protected void writeLabel(XmlWriter xml) {
		// A YES_NO field skips the label because writeFieldImpl writes the display name as the
		// checkbox's own text.
		if (field.getType() != CEnumField.EnumType.YES_NO) {
			super.writeLabel(xml);
		}
	}

	@Override
	protected void writeFieldImpl(XmlWriter xml, CObject object) {
    	Attributes atts = getAttributes();
        if (field.getType() != CEnumField.EnumType.YES_NO) {
            xml.open("select", atts);
            // The empty option appears when the field lacks the NOT_NULL tag, or when
            // setNullable(true) was called on this cell.
            if (!field.hasTag(CEntity.Tag.NOT_NULL) || nullable) {
                xml.add("option", "(aucune sélection)", new XmlWriter.Attribute("value", ""));
            }
            // The current value is compared by reference. An option is marked selected only when
            // its CEnumValue is the very instance returned by getCurrentValue.
            CEnumValue current = (object != null ? (CEnumValue) object.getCurrentValue(field) : null);
            for (CEnumValue value : field.getValues()) {
                xml.add("option", value.getName(), new XmlWriter.Attribute("value", value.getValue()), current == value ? new XmlWriter.Attribute("selected", "selected") : null);
            }
            xml.close("select");
    	} else {
    		atts.add(new XmlWriter.Attribute("type", "checkbox"));
    		// The box is checked when the value is the field's first one, yes, as in CEnumFieldView.
    		if (object != null && field.getValue(0).equals(object.getCurrentValue(field)))
    			atts.add(new XmlWriter.Attribute("checked", "checked"));
        	// The display name becomes the text content of the input element.
        	xml.add("input", field.getDisplayName(), atts.toArray());
    	}
	}

}
