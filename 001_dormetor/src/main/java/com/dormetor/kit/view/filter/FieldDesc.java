/*
 * Combo-box entry that pairs a CClass with one of its fields, or with no field to stand for the
 * class itself; toString shows the field name, or the class name when there is no field.
 */
package com.dormetor.kit.view.filter;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;

public class FieldDesc {
	private CClass cclass;
	private CClass base;
	private CField field;
	
	public FieldDesc(CField field) {
		// Single-field form: base and cclass are both the field's own class.
		this(field.getCClass(), field);
	}
	
	public FieldDesc(CClass cclass) {
		this(cclass, cclass, null);
	}
	
	public FieldDesc(CClass cclass, CField field) {
		// The given class becomes base and the field's own class becomes cclass.
		this(cclass, field.getCClass(), field);
	}
	
	public FieldDesc(CClass base, CClass cclass, CField field) {
		this.base = base;
		this.cclass = cclass;
		this.field = field;
	}
	
	public String toString() {
		if(field == null)
			return cclass.getName();
		else
			return field.getName();
	}
	
	public String getFullName() {
		return cclass.getName()+" - "+(field == null ? "YAAA" : field.getName());
	}
	
	public CField getField() {
		return field;
	}
}
