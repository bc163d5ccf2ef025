package com.dormetor.kit.model;

/**
 * Tells whether a value is acceptable for a field (format check). An object whose value does not
 * match gets an error when it is checked. The base filter accepts any value of the field class
 * and keeps the last value it was given.
 */
public class CFieldFilter {

	/**
	 * The last value tested, for messages.
	 */
	protected Object value;

	public boolean match(CField field, Object value) {
		this.value = value;
		return value == null || field.getFieldClass() == null || field.getFieldClass().isInstance(value);
	}
}
