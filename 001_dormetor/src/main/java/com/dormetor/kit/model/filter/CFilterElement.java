/*
 * Holds one condition on one field with its argument values, sized to the condition's argument
 * count. match tests an in-memory object, following a relation from the object to the field's
 * class when the classes differ. toSql renders a SQL where-fragment and switches to a key subquery
 * for multiple relations. writeXml stores the element as attributes, and getReadableString builds
 * a French sentence from the field name, the condition's display name and the values.
 */
package com.dormetor.kit.model.filter;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CFilterElement implements CFilterInterface, Cloneable{
	public static final String FILTER_ELEMENT="filter-element";
	
	@Override
	public CFilterElement clone(){
		// Goes through the one-argument constructor, so cloning needs the field to accept EQUALS.
		// Field, relation and condition are shared, while the values array is copied shallowly.
		CFilterElement e=new CFilterElement(field);
		e.relationField=relationField;
		e.condition=condition;
		e.inverted=inverted;
		e.values=values.clone();
		return e;
	}
	public CFilterElement(CField aField){
		// The default is EQUALS with one null value, which EQUALS renders as "is null".
		this(aField,CFilterCondition.EQUALS,new Object[]{null});
	}
	
	public CFilterElement(CField aField, Object aValue){
		this(aField,CFilterCondition.EQUALS, aValue);
	}
	public CFilterElement(CField aField, CFilterCondition aCondition){
		this(aField,aCondition,new Object[]{null});
	}
	public CFilterElement(CField aField, CFilterCondition aCondition, Object ... aValues){
		this(aField, null, aCondition, aValues);
	}
	public CFilterElement(CField aField, CRelationField aRelationField, CFilterCondition aCondition, Object ... aValues){
		if (aField==null) throw new NullPointerException("null field not allowed");
		// Rejects any condition the field does not accept, before any state is set.
		if (!aField.hasCondition(aCondition)) throw new IllegalArgumentException("field "+aField+" doesnt support condition "+aCondition);
		field=aField;
		relationField=aRelationField;
		// Values are truncated or padded with null to the condition's count; for example,
		// COMPRISE_IN given one value stores {v, null}, and IS_NULL stores an empty array.
		values=new Object[aCondition.getNumArgs()]; 
		for(int i=0; i<aCondition.getNumArgs(); i++){
			values[i]=(i<aValues.length)?aValues[i]:null;
		}
		condition=aCondition;
	}
	@Override
	public boolean equals(Object aVal){
		if (aVal!=null && aVal instanceof CFilterElement){
			if (field!=((CFilterElement)aVal).getField()) return false;
			if (condition!=((CFilterElement)aVal).getCondition()) return false;
			return condition.getNumArgs()==0 || Arrays.equals(values,((CFilterElement)aVal).values);
		}else return false;
	}
	private CRelationField relationField;
	private CField field;
	private CFilterCondition condition;
	private boolean inverted=false;
	public Object getValue(){return values[0];}
	public Object getValue(int i){return values[i];}

	public boolean isInverted(){return inverted;}
	
	public void setInverted(boolean aBool){inverted=aBool;}

	public void setValue(Object aVal){setValue(0,aVal);}
	public void setValue(int index, Object aVal){values[index]=aVal;}
	public CField getField(){return field;}
	/**
	 * Replaces the values with a null-filled array sized for the new condition, so earlier values
	 * are lost.
	 */
	public void setCondition(CFilterCondition aCondition){condition=aCondition;values=new Object[aCondition.getNumArgs()];}
	public CFilterCondition getCondition(){return condition;}
	private Object[] values;
	/**
	 * When the object's base class differs from the field's, the element is checked against the
	 * related object instead, or against each member of a related set, where any match counts.
	 */
	public boolean match(CObject anObject){
		CClass aClass=anObject.getCClass();
		if (field.getCClass().getBaseClass() != aClass.getBaseClass()){ //not same class
			CRelationField rel=relationField;
			// With no explicit relation and no relation from the object's class to the field's
			// class, the filter does not apply and the object passes.
			if (rel==null && !aClass.hasRelationOn(field.getCClass())) return true; //not related class or cclass not subclass of field class (eg filter on contact from ligneDevis)
			if (rel==null) rel=aClass.getRelationField(field.getCClass());
			Object orel=anObject.getValue(rel);
			// A non-object relation value is treated as a set; a null set fails, and each member
			// goes back through match with its own class.
			if (!(orel instanceof CObject)){
				CObjectSet set=(CObjectSet)orel;
				if (set!=null){
					for (int i=set.size()-1; i >=0 ; i--){
						if (match(set.get(i))) return true;
					}
				}
				return false;
			}
			anObject=(CObject)orel;
		}
		boolean compare;
		// Picks the compare form by arity: one value is passed alone, zero passes null, and two or
		// more pass the whole array.
		if (values.length==1) compare=field.compare(condition, anObject.getValue(field),values[0]);
		else if (values.length==0) compare=field.compare(condition, anObject.getValue(field),null);
		else compare=field.compare(condition, anObject.getValue(field), values);
		// Inversion applies only to this final comparison, not to the early true or false returns
		// above.
		return inverted?!compare:compare;
	}
	public String toSql(CClass aTargetClass, CSqlDataProvider aProvider){
		String sqlvalues[]=new String[values.length];
		for (int i=values.length-1; i>=0; i--){
			// A null value stays null, so EQUALS and DIFFERENT render it as an "is null" or "is
			// not null" test.
			sqlvalues[i]=getField().getValueAsString(values[i]);
			if (sqlvalues[i]!=null) sqlvalues[i]=(aProvider!=null)?aProvider.normalize(sqlvalues[i]):escapeLiteral(sqlvalues[i]);
		}
		// For example, with target table t, field table f, first key k and value v, this gives
		// "t.k in (select f.k from f where f.col = 'v' ...)". DIFFERENT becomes "not in" around
		// EQUALS, keeping rows that have no related row equal to v.
		if (relationField!=null || (aTargetClass.hasRelationOn(field.getCClass()) && aTargetClass.getRelationField(field.getCClass()).isMultiple())){
			// multiple relation: filter through a subquery on the key fields
			CRelationField rel=relationField!=null?relationField:aTargetClass.getRelationField(field.getCClass());
			List<String> keys=rel.getKeyFields();
			// The first key's column is read from the target class and used for both tables, so it
			// must have the same name in each.
			CField key=aTargetClass.getField(keys.get(0));
			boolean different=getCondition()==CFilterCondition.DIFFERENT;
			String req=aTargetClass.getTable()+"."+key.getColumn()+(different?" not":"")+" in (select "+field.getCClass().getTable()+"."+key.getColumn()+" from "+field.getCClass().getTable()+" where "+(different?CFilterCondition.EQUALS.toSql(getField(),sqlvalues):getCondition().toSql(getField(),sqlvalues));
			// The remaining keys correlate the subquery with the outer row through equalities.
			for (int i=1;i<keys.size();i++){
				req+=" AND "+rel.getTargetClass().getTable()+"."+rel.getTargetClass().getField(keys.get(i)).getColumn()+" = "+aTargetClass.getTable()+"."+aTargetClass.getField(keys.get(i)).getColumn();
			}
			req+=")";
			return req;
		}
		return getCondition().toSql(getField(),sqlvalues);
	}
	
	private static String escapeLiteral(String aValue){
		// For example, a\b'c becomes a\\b''c.
		return aValue.replace("\\","\\\\").replace("'","''");
	}
	
	public void writeXml(XmlWriter aXml){
		List<XmlWriter.Attribute> atts=new ArrayList<XmlWriter.Attribute>();
		// Attributes are class, field and condition, then inverted only when true, then value1 to
		// valueN; relationField is not written.
		atts.add(new XmlWriter.Attribute("class",getField().getCClass().getId()));
		atts.add(new XmlWriter.Attribute("field",getField().getId()));
		atts.add(new XmlWriter.Attribute("condition",getCondition().getId()));
		if (inverted) atts.add(new XmlWriter.Attribute("inverted","true"));
		for (int i=0;i<getCondition().getNumArgs();i++){
			atts.add(new XmlWriter.Attribute("value"+(i+1),getField().getValueAsString(getValue(i))));
		}
		aXml.open(FILTER_ELEMENT, true, atts.toArray(new XmlWriter.Attribute[0]));
	}
	public String getReadableString(){
		String value=(values.length>0)?field.getDisplayValue(values[0]):null;
		// Numbers stay unquoted and other values are quoted, and a number field's unit is appended
		// directly after the value.
		if (value!=null && !(values[0] instanceof Number)) value="'"+value+"'";
		if (value!=null && field instanceof CNumberField && ((CNumberField)field).getUnit()!=null) value+=((CNumberField)field).getUnit();
		String fname=field.getName().toLowerCase();
		// The article is "l'" when the lowercased name starts with a vowel, and otherwise follows
		// the field's gender. For example, a masculine field Prix with GREATER and display value
		// 100 gives "le prix est supérieur à 100".
		String article=Utilities.startsWithVoyel(fname)?"l'":(field.getGender()==CEntity.Gender.MASCULINE?"le ":"la ");
		String rep=article+fname+" "+condition.getName()+(value!=null?(" "+value):"");
		if (values.length>1){
			// The second value of a two-argument condition is appended after " et " without quotes
			// or unit.
			rep+=" et "+field.getDisplayValue(values[1]);
		}
		return rep;
	}
	@Override
	public String toString(){
		return "CFilterElement field="+field+" cond="+condition+" values="+Utilities.toString(values);
	}
	
}
