/*
 * Defines a field whose value is a CFilter, stored as the filter's XML text in a mediumtext column
 * and shown by its readable string. convert accepts a CFilter as is, or parses a string with
 * CFilter.readXml and wraps any failure in a CException. getValueAsString does the reverse with
 * toXml, and the field writes itself as one empty element.
 */
package com.dormetor.kit.model.field;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.util.XmlWriter;

public class CFilterField extends CField
{
	public static final String FILTER_FIELD = "filter";
	public static final String DEFAULT_PREFIX = "S\u00e9lectionner les";
	private String prefix = DEFAULT_PREFIX;
	
	public CFilterField(String id)
	{	
		super(id);
	}
	
	public String getFieldName()
	{
		return FILTER_FIELD;
	}
	
	public void write(XmlWriter xml)
	{
		xml.addEmpty(FILTER_FIELD, getXmlAttributes());
	}

	protected XmlWriter.Attributes getXmlAttributes()
	{
		XmlWriter.Attributes atts = super.getXmlAttributes();
		// The prefix attribute is written only when it differs from the default.
		if(!prefix.equals(DEFAULT_PREFIX)) atts.add("prefix", prefix);
		return atts;
	}
	
	public Class getFieldClass() { return CFilter.class; }
	/**
	 * Length is 0 because the mediumtext column is not sized.
	 */
	public int getLength() { return 0; }

	public void setPrefix(String prefix) { this.prefix = prefix; }
	public String getPrefix() { return prefix; }
	
	public String getSqlType()
	{
		return "mediumtext";
	}
	
	public String getValueAsString(Object value)
	{
		if(value == null)
			return null;
		else
			return ((CFilter) value).toXml();
	}
	
	public String getDisplayValue(Object value)
	{
		System.out.println("getfilter for "+value);
		if(value == null)
			return "";
		else
			return ((CFilter) value).getReadableString();
		
	}
	
	public Object convert(Object value) throws CException
	{
		if(value instanceof CFilter)
		{
			return value;
		}	
		else if(value != null)
		{
			try
			{
				// A value that is not a String fails the cast here and is reported through the
				// same CException.
				return CFilter.readXml((String) value);
			}
			catch(Exception e)
			{
				throw new CException("field "+getId()+", cannot convert "+value+" to CFilter", e);
			}
		}
		else
		{
			return null;
		}		
	}
	
}
