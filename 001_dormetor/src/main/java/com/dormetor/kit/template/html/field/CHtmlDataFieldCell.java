/*
 * Renders a data field as an HTML file-upload input. writeFieldImpl takes the base attributes from
 * getAttributes, which this class overrides to add type=file, and writes one empty input element.
 */
package com.dormetor.kit.template.html.field;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CDataField;
import com.dormetor.util.XmlWriter;
import com.dormetor.util.XmlWriter.Attributes;

public class CHtmlDataFieldCell extends CHtmlFieldCell<CDataField> {

	public CHtmlDataFieldCell(CDataField field) {
		super(field);
	}

	@Override
	protected void writeFieldImpl(XmlWriter xml, CObject object) {
		Attributes atts = getAttributes();
		// The object is not read here, so no current value is written into the input.
		xml.addEmpty("input", atts);
	}

    /**
     * Obtient les attributs de cet élément
     */
    @Override
    protected Attributes getAttributes() {
        Attributes atts = super.getAttributes();
        atts.add("type", "file");
        return atts;
    }

}
