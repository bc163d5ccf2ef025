/*
 * Defines an enumerated field whose allowed values are an ordered list of CEnumValue entries. Each
 * entry is added with addValue, which also binds it back to this field. The type picks single or
 * multiple selection: MULTIPLE makes convert return a List parsed from comma- or space-separated
 * text, stores it as varchar(255) and reports List as the field class, while the other types hold
 * one CEnumValue. Lookups such as containsValue, getValue(String), convert and the fixed field
 * filter compare text against each entry's getValue(), which falls back to its id. write emits the
 * field's attributes and then one enum-value element per entry, in insertion order.
 */
package com.dormetor.kit.model.field;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CFieldFilter;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CEnumField extends CField
{
	public static final String ENUM_FIELD = "enum";
	/**
	 * Insertion order matters: compare sorts by position in this list, and write emits entries in
	 * this order.
	 */
	private ArrayList<CEnumValue> values;
	private EnumType type = EnumType.LIST;
	private boolean iconOnly = false;
	/**
	 * -1 means unset; getLength then derives the width from the longest value.
	 */
	private int length = -1;
	
	public enum EnumType { LIST, YES_NO, COMPACT, MULTIPLE }
	
	protected XmlWriter.Attributes getXmlAttributes()
	{
		XmlWriter.Attributes atts = super.getXmlAttributes();
		// Only non-default settings are written, so LIST, false and -1 produce no attribute.
		if(type != EnumType.LIST) atts.add("type", type.toString());
		if(iconOnly) atts.add("iconOnly", String.valueOf(iconOnly));
		if(length != -1) atts.add("length", String.valueOf(length));
		return atts;
	}
	
	public String getFieldName()
	{
		return ENUM_FIELD;
	}	
	
	public void write(XmlWriter xml)
	{
		xml.open(ENUM_FIELD, getXmlAttributes());
		xml.open("values");
		for(CEnumValue value : values) 
		{
			XmlWriter.Attributes vatts = new XmlWriter.Attributes();
			vatts.add("id", value.getId());
			// value is written only when set explicitly, since getValue() would otherwise just
			// repeat the id.
			if(value.hasValue()) vatts.add("value", value.getValue());
			vatts.add("name", value.getName());
			if(value.getIcon() != null) vatts.add("icon", value.getIcon());
			if(value.getColor() != null) vatts.add("color", value.getColor().stringValue());
			xml.open("enum-value", true, vatts);
		}
		xml.close("values");
		xml.close(ENUM_FIELD);		
	}
	
	public CEnumField(String id)
	{	
		super(id);
		values = new ArrayList<CEnumValue>();
		
		// A string or a single entry matches if its value is present. A list matches only if every
		// element is a CEnumValue whose value is present, so an empty list matches. The filter is
		// fixed here because setFieldFilter refuses any replacement.
		fieldFilter = new CFieldFilter()
		{
			public boolean match(CField field, Object value) 
			{
				if(value == null) return false;
				if(value instanceof String) return containsValue((String) value);
				if(value instanceof CEnumValue) return containsValue(((CEnumValue)value).getValue());
				if(value instanceof List)
				{
					for(Object val : (List) value)
					{
						if(!(val instanceof CEnumValue) || !containsValue(((CEnumValue)val).getValue())) return false;
					}
					return true;
				}
				return false;				
			}
		};
	}
	
	public void addValue(CEnumValue value) 
	{ 
		if(value == null) throw new NullPointerException("cannot add null value");
		// Commas are rejected for MULTIPLE because getValueAsString joins a list with ',' and
		// convert splits on it, so a comma inside a value could not round-trip.
		if(type == EnumType.MULTIPLE && value.getValue().contains(","))
		{
			throw new IllegalArgumentException("value id cannot contains ',' when enum is multiple");
		}
		values.add(value);
		value.setField(this);
	}
	
	public void addValue(String id, String value) { addValue(new CEnumValue(id, value)); }
	public void addValue(String value) { addValue(value, value); }
	
	/**
	 * True only when every entry has an icon; an empty list also yields true.
	 */
	public boolean useImages()
	{
		for(int i = values.size() - 1; i >= 0; --i)
		{
			if(values.get(i).getIcon() == null) return false;
		}
		return true;
	}
	
	public List<CEnumValue> getValues() { return values; }
	public int getNumValues() { return values.size(); }
	
	public Object convert(Object value) throws CException
	{
		// Empty text is treated like null, so a blank stored column reads back as no value.
		if(value == null || (value instanceof String && ((String) value).length() == 0))
		{
			return null;
		}		
		else if(value instanceof CEnumValue)
		{
			return type == EnumType.MULTIPLE ? 
				Utilities.singleton(value):value;
		}	
		else if(value instanceof List)
		{
			// Lists are returned as is, without checking their elements against this field.
			return value;
		}		
		else if(value instanceof String)
		{
			if(type == EnumType.MULTIPLE)
			{
				// Example: "a, b" gives the tokens a and b, and if both are known values the list
				// [a, b] is returned. If any token is unknown the loop stops early, the size no
				// longer equals count, and control falls through to the exception. Text made only
				// of separators, such as ",", has zero tokens and converts to an empty list.
				StringTokenizer st = new StringTokenizer((String) value, " ,");
				List<CEnumValue> values = new ArrayList<CEnumValue>();
				int count = st.countTokens();

				while(st.hasMoreTokens())
				{
					String t = st.nextToken();
					if(!containsValue(t)) break;
					values.add(getValue(t));
				}
				
				if(count == values.size()) return values;
			}
			else if(containsValue((String) value))
			{
				return getValue((String) value);
			}
		}
		// Reached for an unknown single value, a partly unknown multiple value, or an unsupported
		// class.
		throw new CException("field " + toString() + ", cannot convert "+value+" of class "+value.getClass()+" to CEnumValue");
	}
	
	public CEnumValue getValue(int index)
	{
		return values.get(index);
	}
	
	public boolean containsValue(String value)
	{
		if(value == null) return false;
		// Scans from the end, so when two entries share a value the later-added one decides.
		for(int i = values.size() - 1; i >= 0; --i)
		{
			if(values.get(i).getValue().equals(value)) return true;
		}
		return false;
	}
	
	public EnumType getType() { return type; }
	public void setType(EnumType type) { this.type = type; }
	
	public CEnumValue getValue(String id)
	{
		// Matches on getValue(), not getId(), and scans from the end, so among duplicates the
		// later-added entry is returned.
		for(int i = values.size() - 1; i >= 0; --i)
		{
			if(values.get(i).getValue().equals(id)) return values.get(i);
		}
		return null;
	}
	
	public CEnumValue getValueFromName(String name)
	{
		for(int i = values.size() - 1; i >= 0; --i)
		{
			if(values.get(i).getName().equals(name)) return values.get(i);
		}
		return null;
	}

	/**
	 * Case-insensitive match on name, id or value, scanning forward, so the first matching entry
	 * wins, unlike the backward scans above; the name compared is getName(), which may be the
	 * localized text.
	 */
	public CEnumValue getValueFromAny(String v)
	{		
		if(v == null) return null;
		
		for(CEnumValue value : values)
		{
			if(v.equalsIgnoreCase(value.getName()) ||
			   v.equalsIgnoreCase(value.getId()) ||
			   v.equalsIgnoreCase(value.getValue()))
			{
				return value;
			}
		}
		return null;
	}

	
	public void setFieldFilter(CFieldFilter fieldFilter)
	{
		throw new IllegalStateException("cannot override fieldFormat on CEnumField");
	}
	
	public void setLength(int length)
	{
		this.length = length;
	}

	// get length of string value of enum field (basically longest value)
	// required here as the sql type is built from this length
	public int getLength()
	{
		// With the values "yes" and "no" and no explicit length this gives 3; with no entries it
		// gives 1, so the SQL type is never varchar(0).
		if(length != -1) return length;
		int max = 0;
		for(int i = values.size() - 1; i >= 0; --i)
		{
			max = Math.max(max, values.get(i).getValue().length());
		}
		return max > 0 ? max : 1;
	}
	
	public String getSqlType()
	{
		// MULTIPLE stores a comma-joined list, so a fixed width is used instead of the longest
		// single value.
		return (type == EnumType.MULTIPLE) ? 
				"varchar(255)" :
				"varchar("+getLength()+")";
	}

	public Class getFieldClass() 
	{ 
		return type == EnumType.MULTIPLE ? 
				List.class : 
				CEnumValue.class;
	}
		
	protected void checkValue(Object value) throws IllegalArgumentException 
	{
		// Only a List under MULTIPLE bypasses the base class check; everything else, including
		// null, goes through it.
		if(value == null || type != EnumType.MULTIPLE || !(value instanceof List))
			super.checkValue(value);
	}
	
	public String getDisplayValue(Object value)
	{
		if(value == null)
		{
			return "";
		}
		else if(value instanceof CEnumValue)
		{
			return ((CEnumValue) value).getName();
		}
		else if(value instanceof List)
		{
			StringBuffer ret = new StringBuffer();
			for(CEnumValue val : (List<CEnumValue>) value)
			{
				// Names are joined with ',' and no space, for example "Red,Blue".
				ret.append(ret.length() == 0 ? val.getName() : "," + val.getName());
			}
			return ret.toString();
		}
		else 
		{
			return "";
		}
	}
	
	public String getValueAsString(Object value)
	{
		if(value == null)
		{
			return null;
		}
		else if(value instanceof CEnumValue)
		{
			return ((CEnumValue) value).getValue();
		}
		else if(value instanceof String)
		{
			return (String) value;
		}
		else if(value instanceof List)
		{
			StringBuffer ret = new StringBuffer();
			for(CEnumValue val : (List<CEnumValue>) value)
			{
				// This comma-joined form is what convert splits again under MULTIPLE.
				ret.append(ret.length() == 0 ? val.getValue() : "," + val.getValue());
			}
			return ret.toString();
		}
		else 
		{
			throw new IllegalArgumentException("cannot convert "+value+
					" to sql rep for "+this );
		}
	}
	
	public int compare(Object o1, Object o2)
	{
		if(o1 == null && o2 == null) return 0;
		// null sorts after any entry.
		if(o1 == null) return 1;
		if(o2 == null) return -1;
		// Entries order by their position in values; indexOf uses CEnumValue.equals, which
		// compares ids, and an entry that is not found gets -1 and sorts first.
		return values.indexOf((CEnumValue) o1) - values.indexOf((CEnumValue) o2);
	}
	
	public boolean isIconOnly()
	{
		return iconOnly;
	}
	
	public void setIconOnly(boolean iconOnly)
	{
		this.iconOnly = iconOnly;
	}
	
	public void clearValues()
	{
		values.clear();
		// Resetting the default keeps it from naming an entry that is no longer in the list.
		defaultValue = null;
	}
}
