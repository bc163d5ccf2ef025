/*
 * Contract for looking up a property value by its string id.
 */
package com.dormetor.kit.model;

public interface CPropertyHelper {
	public Object getProperty(String id);
}
