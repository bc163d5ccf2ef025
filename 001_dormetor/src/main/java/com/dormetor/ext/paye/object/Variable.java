/*
 * Engine object whose added fields become metaclass properties; a null value is stored as 0d, so
 * reading that field yields zero.
 */
package com.dormetor.ext.paye.object;

import com.dormetor.ext.paye.EngineObject;

import groovy.lang.ExpandoMetaClass;

public class Variable extends EngineObject
{
	@Override
	public void addField(String field, Object value)
	{
		if (value != null)
			((ExpandoMetaClass) getMetaClass()).setProperty(field, value);
		else
			((ExpandoMetaClass) getMetaClass()).setProperty(field, 0d);
	}
}
