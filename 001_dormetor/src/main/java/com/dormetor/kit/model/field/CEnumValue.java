/*
 * Holds one choice of an enum field: an id, an optional stored value that defaults to the id, a
 * display name, and an optional icon, color and help text. CEnumField.addValue links the entry to
 * its field through setField, and from then on getName asks the field's model for a localized
 * name.
 */
package com.dormetor.kit.model.field;

import com.dormetor.kit.model.CBase;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.template.style.CStyle;

import java.util.HashMap;

public class CEnumValue extends CBase
{
	private String id;
	private String value;
	private String name;
	private String icon;
	private CStyle.CColor color;
	private String help;
	private CEnumField field;
	protected HashMap<CBase.CStringVariant, String> stringVariants;
	
	public CEnumValue(String name)
	{
		this(name, name);
	}
	
	public CEnumValue(String id, String name)
	{
		this(id, name, null);
	}
	
	public CEnumValue(String id, String name, String icon)
	{
		this(id, null, name, icon);
	}
	
	public CEnumValue(String id, String value, String name, String icon)
	{
		this.id = id;
		this.value = value;
		this.name = name;
		this.icon = icon;
	}
	
	/**
	 * Package-private; CEnumField.addValue sets it when the entry is added.
	 */
	void setField(CEnumField f) { field = f; }
	
	public void setValue(String value) { this.value = value; }
	public String getId() { return id; }
	/**
	 * With no explicit value the id doubles as the stored value, so new CEnumValue("y", "Yes")
	 * stores "y".
	 */
	public String getValue() { return value != null ? value : id; }
	public boolean hasValue() 
	{ 
		if(value != null) 
			return true;
		else
			return false;
	}
	public void setName(String name) { this.name = name; }
	
	/**
	 * Equality uses the id only, so two entries with the same id but different names or values are
	 * equal; CEnumField.compare relies on this through indexOf.
	 */
	public boolean equals(Object val)
	{
		if (val != null && val instanceof CEnumValue && 
			((CEnumValue) val).getId().equals(getId()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// get name. if field is already joined to model, call custom name
	// to find localized or alternate translation of (field, enum name)
	public String getName() 
	{ 
		if(field != null)
		{
			CModel model = field.getModel();
			// The field, the id and the plain name are passed together to the model's lookup.
			return model != null ? model.getLocalizedString(field, id, name) : name;
		}
		else
		{
			return name; 
		}
	}	
	public String toString() { return "CEnumValue[id="+id+", value="+name+"]"; }
	public String getIcon() { return icon; }
	
	public CStyle.CColor getColor() { return color; }
	public void setColor(CStyle.CColor color) { this.color = color; }
	public String getHelp() { return help; }
	public void setHelp(String help) { this.help = help; }
}
