/*
 * Describes a local field with no column: length 0, no SQL type and the field name "virtual",
 * whose value is computed per object by a pluggable handler or by a subclass overriding getValue.
 * It exports as an empty "virtual" XML element carrying the handler's class name.
 */
package com.dormetor.kit.model;

import com.dormetor.util.XmlWriter;

public class CVirtualField extends CField
{
	public static final String VIRTUAL_FIELD = "virtual";

	protected CVirtualFieldValueHandler valueHandler;
	
	public CVirtualField(String id)
	{
		super(id);
		
		setLocal(true);
	}

	public int getLength() { return 0; }
	public String getSqlType() { return null; }
	public String getFieldName() { return VIRTUAL_FIELD; }
	/**
	 * Only String values have a text form; anything else, including null, gives null.
	 */
	public String getValueAsString(Object value)
	{
		if(value instanceof String)
			return (String) value;
		else
			return null;
	}
		
	public Class getFieldClass() { return String.class; }
	
	public Object getValue(CObject obj)
	{
		if(valueHandler == null)
			throw new NullPointerException("CVirtualField : either valueHandler must be set or getValue(CObject) overriden");
		
		return valueHandler.getValue(this, obj);
	}
	
	public void setValueHandler(CVirtualFieldValueHandler valueHandler)
	{
		this.valueHandler = valueHandler;
	}
	
	public CVirtualFieldValueHandler getValueHandler() { return this.valueHandler; }
	
	public void write(XmlWriter xml)
	{
		xml.addEmpty(VIRTUAL_FIELD, getXmlAttributes());
	}
	
	protected XmlWriter.Attributes getXmlAttributes()
	{
		XmlWriter.Attributes atts = super.getXmlAttributes();
		// The handler's class name is added only when a handler is set.
		if(valueHandler != null) atts.add("valueHandler", valueHandler.getClass().getCanonicalName());
		return atts;
	}
	
	public interface CVirtualFieldValueHandler
	{
		public Object getValue(CVirtualField cField, CObject cObject);
	}
}
