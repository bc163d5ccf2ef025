package com.dormetor.kit.model;

/**
 * Gives the displayed text of a field value, in place of the field's own display value. Set on a
 * field with the "formatter" attribute of the model XML.
 */
public interface CFieldFormatter {

	public String format(CField field, Object value);
}
