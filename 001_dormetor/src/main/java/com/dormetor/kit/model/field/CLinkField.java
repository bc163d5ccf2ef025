/*
 * Defines a virtual field with no column of its own, whose value and metadata come from another
 * field reached through a link. The link type picks the path: SELF reads another field of the same
 * object, RELATION goes through a relation field to the related object, PARENT reads from the
 * parent object, and PARENT_RELATION goes from the parent through a relation. getValue follows
 * that path at read time, while getField resolves the target field definition, to which name,
 * length, class, formatting and comparison are delegated.
 */
package com.dormetor.kit.model.field;

import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CVirtualField;
import com.dormetor.util.Log;
import com.dormetor.util.XmlWriter;

public class CLinkField extends CVirtualField
{
	public static final String LINK_FIELD = "link";
	public enum LinkType { SELF, RELATION, PARENT, PARENT_RELATION };
	private LinkType type;
	private String cclass;
	private String relation;
	private String field;
	
	public CLinkField(String id)
	{	
		super(id);
		// New links are tagged CONSULT and default to SELF.
		addTag(CEntity.Tag.CONSULT);
		type = LinkType.SELF;
	}
	
	public CLinkField(String id, LinkType type, String cclass, String relation, String field)
	{
		this(id);
		setType(type);
		setTargetField(cclass, relation, field);
	}
		
	public String getFieldName()
	{
		return LINK_FIELD;
	}	
	
	public void write(XmlWriter xml)
	{
		xml.addEmpty(LINK_FIELD, getXmlAttributes());
	}

	protected XmlWriter.Attributes getXmlAttributes()
	{
		XmlWriter.Attributes atts = super.getXmlAttributes();
		atts.add("type", type.toString());
		atts.add("cclass", cclass);
		if(relation != null) atts.add("relation", relation);
		
		// cclass and field are added even when null, unlike relation.
		atts.add("field", field);
		return atts;
	}
	
	// no column - the value is read through the link
	public String getColumn() { return null; }

	public void setType(LinkType type) { this.type = type; }
	public void setTargetField(String cclass, String relation, String field) 
	{
		this.cclass = cclass;
		this.relation = relation;
		this.field = field;
	}
	
	// stored value if present, otherwise follow the link to the target field
	public Object getValue(CObject object)
	{
		// A value stored on the object takes priority over following the link.
		if(object.getValues().contains(this))
		{
			return object.getValues().getValue(this);
		}
		else if(type == LinkType.SELF)
		{
			return object.getValue(field);
		}
		else if(type == LinkType.RELATION)
		{
			// The relation is looked up by name in the object's own class and the related object
			// is then loaded; a missing related object yields null.
			CRelationField rel = (CRelationField) 
				object.getCClass().getField(relation);
			CObject orel = object.getCObject(rel);
			if(orel == null) return null;
			return orel.getValue(field);		
		}
		else if(type == LinkType.PARENT)
		{
			CObject parent = object.getParent();
			if(parent == null)
			{
				// A missing parent is logged and yields null rather than failing.
				Log.warning("CLinkField.getValue() use LinkType.PARENT but parent is not set");
				return null;
			}
			return object.getParent().getValue(field);
		}
		else if(type == LinkType.PARENT_RELATION)
		{
			CRelationField rel = (CRelationField) 
				object.getParent().getCClass().getField(relation);
			return object.getParent().getCObject(rel).getValue(field);
		}
		else
			throw new NullPointerException("bad LinkType "+type);
	}
	
	/**
	 * Unlike getValue, PARENT and PARENT_RELATION resolve the target through the class named
	 * cclass in the model, not through a live parent object. A target that cannot be found raises
	 * a NullPointerException that reports the link configuration.
	 */
	public CField getField()
	{
		CField f = null;
		if(type == LinkType.SELF)
		{
			f = getCClass().getField(field);
		}
		else if(type == LinkType.PARENT_RELATION)
		{
			f = ((CRelationField) getModel().getCClass(cclass).getField(relation)).getTargetClass().getField(field);
		}
		else if(type == LinkType.PARENT)
		{
			f = getModel().getCClass(cclass).getField(field);
		}
		else if(type == LinkType.RELATION)
		{
			f = ((CRelationField) getCClass().getField(relation)).getTargetClass().getField(field);
		}
		else
		{
			throw new IllegalArgumentException("bad LinkType");
		}
		if(f == null)
		{
			throw new NullPointerException("bad config for CLinkField link "+
				"cclass="+cclass+" relation="+relation+", field="+field);
		}
		else
		{
			return f;
		}
	}
	
	public boolean isLocal() { return true; }
	/**
	 * Name and short name fall back to the target field's unless set here, and each fallback
	 * resolves getField again.
	 */
	public String getName() { return name != null ? name : getField().getName(); } 
	public String getShortName() { return shortName != null ? shortName : getField().getShortName(); } 
	public Class getFieldClass() { return getField().getFieldClass(); }
	public int getLength() { return getField().getLength(); }
	/**
	 * No SQL type, matching the null column, since nothing is stored for this field.
	 */
	public String getSqlType() { return null; }
	public String getValueAsString(Object value) { return getField().getValueAsString(value); }
	public String getDisplayValue(Object value) { return getField().getDisplayValue(value); }
	public int compare(Object o1, Object o2) { return getField().compare(o1, o2); }
}
