/*
 * Stores field values for an object in a lazily created map, with a shared NULL marker so an
 * explicit null stays distinguishable from an absent field. Writes convert and check each value
 * through the field unless it is NOT_LOADED, and link fields read their own entry first before
 * falling back to the field they point to.
 */
package com.dormetor.kit.model;

import com.dormetor.kit.model.field.CLinkField;

import java.util.HashMap;
import java.util.Iterator;

public class CValueSet
{
	/**
	 * Marker stored for null values; contains returns true for it while getValue reports null.
	 */
	public static final Object NULL = new Object();
	
	protected HashMap<CField, Object> values;

	protected CValueSet() {}

	public void setValue(CField field, Object value)
	throws IllegalArgumentException
	{
		if(field == null) throw new NullPointerException("null field");
		
		setValue(field.getCClass(), field, value);
	}

	protected void setValue(CClass cclass, CField field, Object value)
	throws IllegalArgumentException
	{
		// the parameter field of a parametrized super class is never set
		if(cclass.getSuperClass() != null && cclass.getSuperClassMapping() instanceof CClass.ParametrizedSuperClass && ((CClass.ParametrizedSuperClass) cclass.getSuperClassMapping()).getField() == field)
			return;
		
		// NOT_LOADED is stored as is, skipping convert and checkValue, which can throw
		// IllegalArgumentException for other values.
		if(value != CObject.NOT_LOADED)
		{
			value = field.convert(value);
			controlValue(field, value);
		}
		
		setValueImpl(field, value);
	}
	
	protected void setValueImpl(CField field, Object value)
	throws IllegalArgumentException
	{
		// The map is created on first write, with an initial capacity of 10.
		if(values == null)
			values = new HashMap<CField, Object>(10);

		if(value == null)
			values.put(field, NULL);
		else
			values.put(field, value);		
	}
		
	public void remove(CField field)
	{
		if(values != null) values.remove(field);
	}
		
	/**
	 * Nulling the map frees it; the next setValueImpl recreates it.
	 */
	public void clear() { if(values != null) values.clear(); values = null; }
		
	private void controlValue(CField field, Object value)
	throws IllegalArgumentException
	{
		field.checkValue(value);
	}
		
	public Object getValue(CField field)
	{
		if(field == null) throw new NoSuchFieldError("null field !");
		
		if(values == null) return null;
			
		// E.g. with link L to F and only F set to "x", getValue(L) returns "x"; once L is set to
		// null, its NULL entry wins and null is returned.
		if(field instanceof CLinkField)
		{
			if(values.containsKey(field)) // priority to "override" elements of the link, non linked field
				return values.get(field) == NULL ? null : values.get(field);
			else
				return getValue(((CLinkField) field).getField());
		}

		Object val = values.get(field);
		
		if(val == null) return null;
			
		if(val == NULL) return null;
						
		return val;
	}
	
	public boolean contains(CField field)
	{
		if(values == null) return false;
		
		return values.containsKey(field);
	}
	
	public Iterator<CField> getFields()
	{
		// The empty iterator's next returns null instead of throwing.
		if(values == null)
			return new Iterator<CField>()
			{
				public boolean hasNext() { return false; }
				public CField next() { return null; }
				public void remove() {}
			};
			
		return values.keySet().iterator();
	}
		
	public CField[] getFieldList()
	{
		// The zero-length array makes toArray allocate a fresh array, so callers get a copy of the
		// key set.
		CField[] ret = new CField[0];
		
		if(values != null)
			return values.keySet().toArray(ret);
		else
			return ret;
	}
		
	public int getSize() { return values == null ? 0 : values.size(); }
}
