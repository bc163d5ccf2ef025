package com.dormetor.kit.model;

import com.dormetor.kit.model.event.CObjectListener;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Represents a database object as an ordered array of values.
 * Instance of CObject are not persistent, they only represent a snapshot of 
 * the corresponding data.</p>
 *
 */
public class CObject
{
	/** The state enum defines the internal state of the object */
	public static enum CObjectState
	{
		/** not yet in the database */
		MEMORY,
		/** corresponding to database value */
		SYNC,
		/** recent changes */
		CHANGED
	}
	
	/** does the work with a path id like resource.address.city */
		private enum PathType {FIELD,VALUE,DISPLAY_VALUE}

	/** When the value is not loaded into memory */
	public static final Object NOT_LOADED = new Object();
	
	/** Use to concatenate primary fields into an id */
	public static final String ID_SEPARATOR = "|";

	
	// database preferences
	private CClass cclass;
	private CObjectState state;
	
	// internal cache
	private String fulltext;
	private String id;
	
	private CValueSet values;
	private CValueSet newValues;
	private HashSet<CField> hiddenFields;
	private HashMap<String,Object> properties;
	private CObject parent;
	private List<CObjectListener> listeners;
	
	private int refCount;
	

	public CObject(CClass cclass)
	{
		this(cclass,true);
	}
	
	
	public CObject(CClass cclass, CObject parent)
	{
		this(cclass,true);
		this.parent = parent;
	}
	
	public CObject(CClass cclass, boolean createRelations)
	{
		if (cclass==null)
			throw new NullPointerException("cannot create an object with null CClass");
		this.cclass = cclass;
		
		values = new CValueSet();
		newValues = new CValueSet();
		
		CClass.CSuperClass sclass = cclass.getSuperClassMapping();
		// A parametrized superclass mapping presets its field and value as a new value, before any
		// field defaults are applied.
		if (sclass!=null && sclass instanceof CClass.ParametrizedSuperClass)
			newValues.setValueImpl(((CClass.ParametrizedSuperClass) sclass).getField(), ((CClass.ParametrizedSuperClass) sclass).getValue());
		
		List<CField> fields = cclass.getAllFields();
		// process dependant object fields and set default values
		for(int i=0; i<fields.size(); i++)
		{
			CField f = fields.get(i);
			if (f instanceof CRelationField 
				&& createRelations
				&& ((CRelationField)f).getRelationType()==CRelationField.RelationType.COMPOSITION)
			{
				CRelationField rf = (CRelationField)f;
				// A multiple composition gets a CObjectSet parented to this object, then a
				// CSimpleObjectSet is set through setValue, which also fires change events during
				// construction.
				if (rf.isMultiple())
				{
					CObjectSet set = new CObjectSet(rf.getTargetClass());
					set.setParent(this);
					set.setFilter(rf.getFilter());
					setValueImpl(cclass,f, set);
					CSimpleObjectSet current = new CSimpleObjectSet(rf.getTargetClass());
					current.setParent(this);
					setValue(f, current);
				}
				else
				{
					CObject comp = new CObject(rf.getTargetClass());
					comp.setParent(this);
					setValueImpl(cclass,rf, comp);
				}
			}
			else
			{
				Object defaultValue = f.getDefaultValue();
				// Defaults are applied only when present and not one of the sequence or
				// auto-increment markers, which are left unset. A CIdGenerator default stores the
				// result of getCreateId, and a null result leaves the field unset.
				if (defaultValue != null && !"__SEQUENCE".equals(defaultValue) && !"__AUTO_INCREMENT".equals(defaultValue))
				{
					if (!(defaultValue instanceof CIdGenerator))
						setValueImpl(cclass,f,f.getDefaultValue());
					else if (defaultValue instanceof CIdGenerator && ((CIdGenerator)defaultValue).getCreateId(this) != null)
						setValueImpl(cclass,f,((CIdGenerator)defaultValue).getCreateId(this));
				}
			}
		}
		// While the constructor runs, setValueImpl turns the initial null state into CHANGED, so
		// this assignment must stay last for a new object to start as MEMORY.
		state = CObjectState.MEMORY;
	}
	
	/**
	 * To be used by the gui only.
	 */
	public void setFieldVisible(String field, boolean visible)
	{
		setFieldVisible(cclass.getField(field),visible);
	}
	
	
	/**
	 * To be used by the gui only.
	 */
	public void setFieldVisible(CField field, boolean visible)
	{
		if (visible)
		{	
			if (hiddenFields!=null)
				hiddenFields.remove(field);
			// An empty hidden set is dropped back to null, which isFieldVisible reads as every
			// field visible.
			if (hiddenFields!=null && hiddenFields.size()==0)
				hiddenFields = null;
		}
		else
		{
			if (hiddenFields==null)
				hiddenFields = new HashSet<CField>();
			hiddenFields.add(field);
		}
		fireVisibilityChanged(field);
	}

	
	/**
	 * To be used by the gui only.
	 */
	public boolean isFieldVisible(CField field)
	{
		if (hiddenFields==null)
			return true;
		return !hiddenFields.contains(field);
	}
	
	// -------------------------------------------------------------------------
	// Listeners managment
	// -------------------------------------------------------------------------

	public void addObjectListener(CObjectListener l)
	{
		if (listeners==null)
			listeners = new ArrayList<CObjectListener>();
		listeners.add(l);
	}

	public void removeObjectListener(CObjectListener l)
	{
		if (listeners!=null)
		{
			listeners.remove(l);
			if (listeners.size()==0)
				listeners = null;
		}
	}

	protected void fireValueChanged(CField field)
	{	
		if (listeners==null)
			return;
		// Listeners are walked backwards so one that removes itself during notification does not
		// cause another to be skipped.
		for(int i=listeners.size()-1; i>=0; i--)
			listeners.get(i).valueChanged(this,field);
	}
	
	protected void fireVisibilityChanged(CField field)
	{
		if (listeners==null)
			return;
		for(int i=listeners.size()-1; i>=0; i--)
			listeners.get(i).visibilityChanged(this,field);
	}

	public void fireObjectChanged()
	{
		if (listeners==null)
			return;
		for(int i=listeners.size()-1; i>=0; i--)
			listeners.get(i).objectChanged(this);
	}
	
	
	// -------------------------------------------------------------------------
	// Retrieving
	// -------------------------------------------------------------------------

	public CClass getCClass()
	{
		return cclass;
	}
	
	/**<p>Returns the data values of the object. Invoking get value directly on this 
	 * set may cause the relation not to behave properly.</p>
	 */
	public CValueSet getValues(){
		return values;
	}
	
	public void setNewValues(CValueSet set)
	{
		newValues = set;
	}
	
	public CValueSet getNewValues()
	{
		return newValues;
	}
	
	// -------------------------------------------------------------------------
	// Local modifications
	// -------------------------------------------------------------------------
	
	/**<p>Decrements the reference count of the object.</p>
	 */
	void release()
	{
		refCount--;
	}
	
	/**<p>Replaces the values of the object with the given ones, keeping the
	 * reverse relation fields.</p>
	 */
	void replaceValues(CValueSet values, CValueSet newValues)
	{
		// Walked backwards because fields are removed while iterating. Fields missing from the
		// given set are dropped, except reverse relations, which are kept as they are.
		CField[] originFields = this.values.getFieldList();
		for(int i=originFields.length-1; i>=0; i--)
		{
			CField f = originFields[i];
			if (!values.contains(f))
			{
				if (f instanceof CRelationField && ((CRelationField)f).isReverse())
					continue;
				this.values.remove(f);
			}
		}
		Iterator<CField> it = values.getFields();
		while(it.hasNext())
		{
			CField f = it.next();
			// Reverse relations are never overwritten from the given set.
			if (f instanceof CRelationField && ((CRelationField)f).isReverse())
				continue;
			this.values.setValueImpl(f,values.getValue(f));
		}
	}

	/**
	 * The state is set to memory for new object and to modified if an
	 * attribute has been modified.
	 */
	public CObjectState getState()
	{
		return state;
	}
	
	public void setState(CObjectState state)
	{
		this.state = state;
	}

	// -------------------------------------------------------------------------
	// Fulltext
	// -------------------------------------------------------------------------
	
	/**
	 * <p>Returns a string containing all used values. This is used for fulltext search queries.</p>
	 * <p>Uses a cache variable that is only reused while the object is SYNC.</p>
	 */
	public String getFullString()
	{
		// The cache is reused only while SYNC, since MEMORY or CHANGED objects may hold values the
		// cached text does not reflect.
		if (state==CObjectState.SYNC && fulltext!=null)
			return fulltext;
		StringBuilder full = new StringBuilder();
		int num = cclass.getFieldCount();
		for(int i=0; i<num; i++)
		{
			CField f = cclass.getField(i);
			if (f.hasTag(CEntity.Tag.NO_FULLTEXT_SEARCH))
				continue;
			if (!(f instanceof CRelationField))
			{
				Object value = getValue(f);
				// always add displayed value
				full.append(f.getDisplayValue(value)).append(' ');
			       
				// Numbers are added both as display value and raw string, so either format matches
				// a search.
				if (f instanceof CNumberField && value!=null)
					full.append(f.getValueAsString(value)).append(' ');
			       
			}
			else if (f.hasTag(CEntity.Tag.SEARCH_RELATION))
			{
				// Related objects tagged for search contribute their own full strings recursively.
				if (((CRelationField)f).isMultiple())
				{
					CObjectSet rels = ((CObjectSet)getValue(f));
					for(CObject o: rels)
					{
						if (o!=null) full.append(o.getFullString());
					}
					full.append(' ');
				}
				else
				{
					CObject rel = ((CObject)getValue(f));
					if (rel!=null) full.append(rel.getFullString()).append(' ');
				}
			}
		}

		// Lowercased and unaccented so searches can match regardless of case and accents.
		fulltext = Utilities.unaccent(full.toString().toLowerCase());
		return fulltext;
	}
	
	/**<p>Resets the fulltext cache variable.</p>
	 */
	public void resetFullString()
	{
		fulltext = null;
	}
	
	
	// -------------------------------------------------------------------------
	// Attributes getting and setting
	// -------------------------------------------------------------------------
	
	/**<p>Sets a new value for the given field.</p>
	 * <p>this is the same as calling setValue(cclass.getField(fieldName),value) and 
	 * should be used with caution because this method is slower.</p>
	 */
	public void setValue(String fieldId, Object value)
	{
		CField field = cclass.getField(fieldId);
		if (field==null)
			throw new NullPointerException("no field named '"+fieldId+"' on class "+cclass);
		setValue(field, value);
	}
	
	/**
	 * <p>Sets a new value for this object. The value is kept as a new value and
	 * the state is updated adequatly.</p>
	 */
	public void setValue(CField field, Object value) throws IllegalArgumentException
	{
		if (field==null)
			throw new NullPointerException("CObject.setValue() on null field");
		setValue(cclass, field,value);
	}
	
	/**<p>Sets the new value and fires the change events on the class and on the object.</p>
	 */
	protected void setValue(CClass cclass, CField field, Object value) throws IllegalArgumentException
	{
		// nothing to do if the value is unchanged
		if ((value==null && getCurrentValue(field)==null
			|| value!=null 
			&& (getState()!=CObjectState.MEMORY && !(value instanceof CSimpleObjectSet) && value.equals(getCurrentValue(field)))
		))
			return;
		
		if ("Mr".equals(value))
			System.out.println("xx");
		setValueImpl(cclass, field,value);
		// Class listeners are notified before the object's own listeners.
		cclass.fireValueChanged(this, field);
		
		fireValueChanged(field);		
	}

	
	public void setValueImpl(String field, Object value)
	{
		setValueImpl(cclass, cclass.getField(field),value);
	}
	
	/**<p>Sets the new value but doesnt fire any events, only the state is updated.</p>
	 */
	public void setValueImpl(CClass cclass, CField field, Object value)
	{
		// The cached names are built from field values, so any write invalidates them.
		name = null;
		currentName = null;
		
		newValues.setValue(cclass, field, value);
		// MEMORY stays MEMORY, while SYNC or CHANGED becomes CHANGED, so an object never in the
		// database is never reported as changed.
		state = (state==CObjectState.MEMORY ? CObjectState.MEMORY : CObjectState.CHANGED);
		
		// The cached id is built from the primary fields, so changing one forces getId to rebuild
		// it.
		if (cclass.isPrimaryField(field))
			id = null;
	}

	/**
	 * Simply add a relation to a multiple relation field, creating the simple object set
	 * if it had not been.
	 */
	public void addToRelation(String relationField, CObject value)
	{
		// The first addition copies the current set into a CSimpleObjectSet set as the new value.
		// Later additions reuse it, and the added object takes this object as parent.
		if (!hasNewValue(relationField))
		{
			CSimpleObjectSet set = new CSimpleObjectSet((CObjectSet)getCurrentValue(relationField));
			setValue(relationField, set);
		}
		((CSimpleObjectSet)getNewValue(relationField)).addObject(value);
		value.setParent(this);
	}
	
	/**<p>Returns the value held by the object for a given fieldId. This is 
	 * said to be the "true" value of the object.</p>
	 */
	public Object getValue(String field)
	{
		try
		{
			return getValue(cclass.getField(field));
		}
		catch(NoSuchFieldError e)
		{
			throw new CException("unknown field "+field+" on CClass "+cclass);
		}
	}
	
	/**
	 * <p>See getValue(String)</p>.
	 */
	public Object getValue(CField field)
	{
		if (field instanceof CVirtualField)
			return ((CVirtualField)field).getValue(this);
		
		Object val = values.getValue(field);
		
		// value not loaded yet: read it through the session
		if (val == NOT_LOADED)
		{
			val = getCClass().getModel().getSession().loadField(this, field);
			values.setValue(field, val);
		}
		// for the case of a relation field, check if not added locally
		if (field instanceof CRelationField)
		{
			// first check if the target class is local
			if (val==null && ((CRelationField)field).getTargetClass().isLocal())
			{
				// A local target class gets an empty object on demand for a single relation, but a
				// multiple relation yields null.
				if (((CRelationField)field).isMultiple())
					return null;
				val = new CObject(((CRelationField)field).getTargetClass());
				((CObject)val).setParent(this);
				values.setValue(field,val);
			}
			else if (val==null && ((CRelationField)field).isReverse())
			{
				// A null reverse relation is resolved through the relation binder and cached,
				// taking this object as parent when it is a reverse composition.
				val = CSession.getInstance().getRelationBinder().getReverse(this, (CRelationField)field);
				if (((CRelationField)field).isReverseComposition())
				{
					if (val instanceof CObjectSet)
						((CObjectSet)val).setParent(this);
					else if(val instanceof CObject)
						((CObject)val).setParent(this);				
				}
				values.setValue(field, val);
			}
			else if (val!=null && !((val instanceof CObject)||(val instanceof CObjectSet)))
			{
				// then read relation from binder..
				val = CSession.getInstance().getRelationBinder().get((CRelationField)field, val);
				if (val instanceof CObjectSet)
					((CObjectSet)val).setParent(this);
				values.setValue(field, val);
			}
		}

		return val;
	}
	
	/**
	 * Retrieve if a relationfield has been loaded (i.e. contained in values)
	 */
	public boolean isLoaded(String relationField)
	{
		CField f = cclass.getField(relationField);
		if (!(f instanceof CRelationField))
			throw new IllegalArgumentException("field "+relationField+" is not a relation");
		// A pending new value wins over the stored one. A raw key counts as not loaded.
		Object val = newValues.getValue(f);
		if (val==null)
			val = values.getValue(f);
		if (! (val instanceof CObject || val instanceof CObjectSet))
			return false;
		return true;
	}
	
	/**
	 * <p>Return the new value, if any, for the given field.
	 * The new value is the value that will replace the current value after an update.
	 * Returns null if no new value has been passed, whether the field is unknown or value is "actually" null.</p>
	 */
	public Object getNewValue(String field)
	{
		return getNewValue(cclass.getField(field));
	}
	
	/**<p>Returns the value the object should have after a database commit. This method 
	 * does not check if there is an arbitrary difference with database.</p>
	 */
	public Object getNewValue(CField field)
	{
		return newValues.getValue(field);
	}

	/**<p>Returns the new value if one has been set, otherwise the value of the object.</p>
	 */
	public Object getCurrentValue(String field)
	{
		CField f = cclass.getField(field);
		if (f==null)
			throw new NullPointerException("no "+field+" field in "+this);
		return getCurrentValue(f);
	}
	
	/**
	 * Returns if a new value has been set (i.e. different from db val) 
	 * for a field.
	 * @param field
	 * @return
	 */
	public boolean hasNewValue(String field)
	{
		return newValues.contains(cclass.getField(field));
	}
	
	public Object getCurrentValue(CField field)
	{
		// Tests membership rather than null, so a new value explicitly set to null hides the
		// stored value.
		if (newValues.contains(field))
			return getNewValue(field);
		else
			return getValue(field);
	}
	
	/**<p>Returns the value for asString method call according to the field type.</p>
	 */
	public String getValueAsString(String field)
	{
		return getValueAsString(cclass.getField(field));
	}
	
	/**
	 * <p>See getValueAsString(String)</p>
	 * @param field
	 * @return
	 */
	public String getValueAsString(CField field)
	{
		Object value = getValue(field);
		return field.getValueAsString(value);
	}

	/**
	 * Returns the objects display value for the given field
	 * @param fieldId
	 * @return
	 */
	public String getCurrentDisplayValue(String fieldId)
	{
		CField field = cclass.getField(fieldId);
		return getCurrentDisplayValue(field);
	}
	
	/**
	 * Returns the objects display value for the given field
	 * @param field
	 * @return
	 */
	public String getCurrentDisplayValue(CField field)
	{
		return field.getDisplayValue(getCurrentValue(field));
	}
	
	/**<p>Returns the value for asString method call according to the field type 
	 * + the uncommited through setValue() modifications.</p>
	 */
	public String getCurrentValueAsString(String field)
	{
		Object value = getCurrentValue(field);
		return cclass.getField(field).getValueAsString(value);
	}
	
	/**
	 * See getCurrentValueAsString()
	 * @param field
	 * @return
	 */
	public String getCurrentValueAsString(CField field)
	{
		Object value = getCurrentValue(field);
		return field.getValueAsString(value);
	}
	
	
	/**<p>Returns the value for a field as a formatted string representation</p>
	 */
	public String getFormattedValue(String field)
	{
		return getFormattedValue(cclass.getField(field));
	}

	public String getFormattedValue(CField field)
	{
		Object value = getValue(field);
		return field.getDisplayValue(value);
	}

	/**
	 * Returns the display value at the given path, or an empty string if it cannot be resolved.
	 * @param path
	 * @return
	 */
	public String getDisplayValueAtPath(String path)
	{
		// Any failure in resolving the path, including a non-numeric set index, is logged and
		// gives an empty string.
		try
		{
			return (String)getAtPath(path, PathType.DISPLAY_VALUE);
		}
		catch(Exception e)
		{
			Log.warning("get at path '"+path+"' on "+this+" failed");
			return "";
		}
	}
	
	public Object getValueAtPath(String path)
	{
		return getAtPath(path, PathType.VALUE);
	}
	
	public void setValueAtPath(String path, Object value)
	{
		// Only the last path element is set here. Each intermediate element must hold a CObject in
		// its current value, and a null one throws.
		int dot = path.indexOf(".");
		if(dot==-1) {
			setValue(path,value);
		}
		else {
			CObject obj = (CObject)getCurrentValue(path.substring(0,dot));
			obj.setValueAtPath(path.substring(dot+1),value);
		}
	}
	
	public CField getFieldAtPath(String path)
	{
		return (CField)getAtPath(path, PathType.FIELD);
	}

	/**
	 * Resolves a path id like resource.address.city, a leading '.' refers to the parent.
	 * @param id
	 * @param pathType type of data that should be retrieved
	 * @return
	 * @throws CException
	 * 
	 */
	private Object getAtPath(String id, PathType pathType)
	{
		if(id == null) {
			throw new NullPointerException("null id to format");
		}
		// Each leading '.' climbs one parent, so "..name" reads name on the grandparent and "."
		// alone returns the parent itself or its name.
		if(id.startsWith(".")) {
			CObject parent = getParent();
			if(parent == null)
				throw new NullPointerException("path "+id+" invalid, parent not set");
			if(id.length()==1) {
				if (pathType == PathType.DISPLAY_VALUE)
					return parent.getName();
				else if (pathType == PathType.VALUE)
					return parent;
				else
					throw new IllegalArgumentException("cannot retrieve PathType.FIELD on path '.'");
			}
			else
				return parent.getAtPath(id.substring(1),pathType);
		}
		CObject obj = this;
		if(id!=null && id.contains(".0"))
			System.out.println("pof");
		String[] s = Utilities.splitString(id,".");
		for(int i=0; i<s.length-1; i++) {
			CField f = obj.getCClass().getField(s[i]);
			if(!(f instanceof CRelationField))
				throw new IllegalArgumentException("field "+s[i]+" in path '"+id+"' should be a relation");
			// In a multiple relation the next element is an index: "lines.2.product" reads product
			// on the third object of lines. An index past the end gives a null object, so the
			// result is "" or null.
			if(((CRelationField)f).isMultiple()) {
				// the next path element is the index in the set
				if(i<=s.length-2) {
					int index = Integer.parseInt(s[i+1]);
					CObjectSet set = obj.getCObjectSet(s[i]);
					if(index<set.size()) {
						obj = set.get(index);
					}
					else {
						obj = null;
					}
					// The index element is consumed here, so the loop continues with the element
					// after it.
					i++;
					if(i==s.length-1) {
						if(pathType == PathType.DISPLAY_VALUE)
							return obj==null?"":obj.getName();
						else if (pathType == PathType.VALUE)
							return obj;
						else
							throw new IllegalArgumentException("path "+id+" doesnt denote a field");
					}
				}
			}
			else {
				// Single relations follow the current value, so pending changes are seen along the
				// path.
				obj = (CObject)obj.getCurrentValue(s[i]);
			}
		}
		String lastId = s[s.length-1];
		// A null object along the path gives "" for display values and null for values or fields
		// instead of throwing.
		if (obj==null)
			if (pathType == PathType.DISPLAY_VALUE)
				return "";
			else if (pathType == PathType.VALUE)
				return null;
			else if (pathType == PathType.FIELD)
				return null;
		if (obj.getCClass().hasField(lastId))
		{
			if(pathType==PathType.DISPLAY_VALUE)
				return obj.getCurrentDisplayValue(lastId);
			else if (pathType == PathType.VALUE)
				return obj.getCurrentValue(lastId);
			else
				return obj.getCClass().getField(lastId);
		}
		else
			throw new CException("no '"+lastId+"' field on cclass "+obj.getCClass());
	}
	
	/**<p>Returns true if this relation is linked below a given object.</p>
	 */
	public boolean isDescendingFrom(CObject obj)
	{
		if (parent == null)
			return false;
		if (obj == parent)
			return true;
		else
			return parent.isDescendingFrom(obj);
	}

	
	/**
	 * <p>Builds a primary key for this object which represents its identity. builtId has no
	 * guaranties to work in an unsync edited object.</p>
	 * <p>Once built, the id is cached until a primary field changes.</p>
	 */
	public String getId()
	{
		if (id!=null)
			return id;
		
		CField[] ff = cclass.getPrimaryFields();
		if (ff==null || ff.length==0)
			throw new CException("cannot build id for "+cclass+", no primary field");
		// Primary values are joined with ID_SEPARATOR, so "A" and "7" give "A|7". If any part is
		// null a temporary id such as "TempId|3" is used instead, cached until a primary field
		// changes.
		String firstValue = getFieldValueForId(ff[0]);
		// a missing key value gives a temporary id
		if (firstValue==null)
		{
			id = getNextTempId();
			return id;
		}
		StringBuffer sb = new StringBuffer(firstValue!=null ? firstValue : "%%");
		for(int i=1; i<ff.length; i++)
		{
			String subkey = getFieldValueForId(ff[i]);
			if(subkey==null)
			{
				id = getNextTempId();
				return id;
			}
			sb.append(ID_SEPARATOR).append(subkey);
		}
		// Interned so equal ids share a single String instance.
		id = sb.toString().intern();
		return id;
	}
	
	private static int tempIdCounter = 0;
	/**
	 * <p>Returns a unique session temporary Id.</p>
	 * @return
	 */
	private static synchronized String getNextTempId()
	{
		tempIdCounter++;
		return "TempId|"+tempIdCounter;
	}
	
	// -------------------------------------------------------------------------
	// Write / read from db
	// -------------------------------------------------------------------------

	public void	load()
	{
		for (int i=0; i<getCClass().getFieldCount(); i++)
			getValue(getCClass().getField(i));
	}
	
	/**<p>Copy the entire object structure into a new one.</p>
	 * 
	 */
	public CObject clone()
	{
		return clone(this.cclass,null,false);
	}

	public CObject clone(CObject parent, boolean recurse)
	{
		return clone(this.cclass, parent, recurse);
	}

	/**<p>Copy the entire object structure into a new one.</p>
	 * @param cclass the class to clone the object on
	 * @param parent the parent object
	 * @param recursive should relation fields with a reverse configuration be cloned 
	 */
	public CObject clone(CClass cclass, CObject parent, boolean recursive)
	{
		// The new object gets its constructor defaults and compositions first, and these are then
		// overwritten field by field.
		CObject obj = new CObject(cclass);
		obj.setParent(parent);
		List<CField> fields = this.cclass.getAllFields();
		for(int i=0; i<fields.size(); i++)
		{
			CField f = fields.get(i);
			// Only when recursive are reverse relations deep-cloned, with the clone as parent of
			// each cloned child.
			if (f instanceof CRelationField && ((CRelationField)f).isReverse() && recursive)
			{
				if (((CRelationField)f).isMultiple())
				{
					CObjectSet rel = ((CObjectSet)getCurrentValue(f)); 
					if (rel != null && rel.size()>0)
					{
						CSimpleObjectSet s = new CSimpleObjectSet(((CRelationField)f).getTargetClass());
						for(int j=0; j<rel.size(); j++)
							s.addObject(rel.get(j).clone(obj, recursive));
						obj.setValue(f, s);
					}
				}
				else
				{
					CObject rel = ((CObject)getCurrentValue(f)); 
					obj.setValue(f, rel==null?null:rel.clone(obj, recursive));
				}
			}
			else if (!(f instanceof CVirtualField))
			{
				// generated values are not copied
				Object defaultValue = f.getDefaultValue();
				// Values from an id generator or auto-increment are not copied, so the clone keeps
				// its own, and virtual fields are never copied.
				if ( !(defaultValue instanceof CIdGenerator) && !"__AUTO_INCREMENT".equals(defaultValue))
					obj.setValue(f, getCurrentValue(f));
			}
		}
		return obj;
	}

	/**Return formatted value for idbuild 
	 * 
	 */
	private String getFieldValueForId(CField field)
	{
		// A relation still holding its raw key string uses that string directly, without resolving
		// the related object.
		if (field instanceof CRelationField && values.contains(field) && values.getValue(field) instanceof String)
			return (String)values.getValue(field);
		return getValueAsString(field);
	}
	
	// -------------------------------------------------------------------------
	// Database maintenership
	// -------------------------------------------------------------------------

	/**
	 * <p>Moves the new values into the values of the object and clears the new values.</p>
	 */
	public void updateObjectFromValues()
	{
		updateObjectFromValues(true);
	}
	
	/**
	 * Simply reinitialize newValues and correctly switch the state of this CObject to SYNC
	 */
	public void clearNewValues()
	{
		// Only CHANGED becomes SYNC, so a MEMORY object stays new.
		newValues.clear();
		if (state == CObjectState.CHANGED)
			state = CObjectState.SYNC;
		// also apply recursively on composition
		Iterator<CField> en = values.getFields();
		while(en.hasNext())
		{
			CField field = en.next();
			if (field instanceof CRelationField && ((CRelationField)field).getRelationType() == CRelationField.RelationType.COMPOSITION)
			{
				if (getValue(field) instanceof CObject)
				{
					CObject child = getCObject(field);
					// prevent endless recursion back to the parent
					if (child != getParent())
						child.clearNewValues();
				}
				else if (getValue(field) instanceof CObjectSet)
				{
					CObjectSet children = ((CObjectSet)getValue(field)); 
					for(int i=0; i<children.size(); i++)
						children.get(i).clearNewValues();
				}
			}
		}
	}

	/**<p>Same thing as defaut updateObjectFromValues but without forcing newValues
	 * to be cleaned.</p>
	 */
	public void updateObjectFromValues(boolean clear)
	{
		Iterator<CField> en = newValues.getFields();
		while(en.hasNext())
		{	
			CField field = en.next(); 
			// The field comes from newValues, so this always reads the pending value.
			Object newValue = getCurrentValue(field);
			// Reverse relations are never copied into values.
			if ( (!(field instanceof CRelationField) || !((CRelationField)field).isReverse()) )
			{
				values.setValueImpl(field, newValue);
				if ( (field.hasTag(CEntity.Tag.PRIMARY_KEY)) )
					id = null;
			}
			// keep the new values holding objects or object sets
			if (!(newValue instanceof CSimpleObjectSet) && !(newValue instanceof CObject))
				en.remove();
		}
		if (clear)
			newValues.clear();
		resetFullString();
	}

	/**<p>Fast "immediate" update object from values, no check is made to re-read
	 * not up-to-date values</p>
	 */
	public void updateObjectFromValuesNoCheck()
	{
		// The pending set replaces values wholesale, so fields that existed only in values are
		// lost. Neither the cached id nor the state is changed.
		values = newValues;
		newValues = new CValueSet();
		resetFullString();
	}
	
	public boolean equals(Object o)
	{
		// Equal only for the same CClass instance and equal ids. getId may assign temporary ids
		// here, so two objects without key values never compare equal.
		if (!(o!=null) || !(o instanceof CObject) || !(((CObject)o).getCClass()==getCClass()) || !((CObject)o).getId().equals(getId()))
			return false;
		return true;
	}

	
	// -------------------------------------------------------------------------
	// Misc
	// -------------------------------------------------------------------------
	
	/**<p>Parent can be set in two cases : if this object is a detail, case where
	 * the parent points to the master object. Or if it is a filter, case where
	 * the parent is who this object is filter of.</p>
	 */
	public void setParent(CObject parent)
	{
		this.parent = parent;
	}
	
	public CObject getParent()
	{
		return parent;
	}
	
	private String name;
	private String currentName;
	
	public String getName()
	{
		// Cached until the next setValueImpl clears it.
		if (name!=null)
			return name;
		name = cclass.getObjectName(this);
		return name;
	}
	
	public String getCurrentName()
	{
		if (currentName!=null)
			return currentName;
		currentName = cclass.getObjectName(this,true);
		return currentName;
	}
	
	public String getDetailName()
	{
		return cclass.getObjectDetailName(this, false);
	}
	
	public String getCurrentDetailName()
	{
		return cclass.getObjectDetailName(this, true);
	}
	
	/**<p>A Property is a not-persistent property associated to an object. This
	 * can be used when building interface.</p>
	 */
	public void setProperty(String name, Object prop)
	{
		if (properties==null)
			properties = new HashMap<String, Object>();
		properties.put(name,prop);
	}
	
	public Object getProperty(String name)
	{
		if (properties==null)
			return null;
		return properties.get(name);
	}
	
	public void removeProperty(String name)
	{
		if (properties!=null)
		{
			properties.remove(name);
			if (properties.size()==0)
				properties = null;
		}
	}
	
	// -------------------------------------------------------------------------
	// Misc
	// -------------------------------------------------------------------------
	
	public void write(XmlWriter xml)
	{
		xml.open(getCClass().getId());
		List<CField> fields = getCClass().getAllFields();
		for(int i=0; i<fields.size(); i++)
		{
			CField f = fields.get(i);
			// process all fields, even multiple ones
			if (f instanceof CRelationField)
			{
				Object rel = getValue(f);
				if (rel==null) continue;
				if (!(rel instanceof CObject))
				{
					CObjectSet set = (CObjectSet)rel;
					for(int j=0; j<set.size(); j++)
						set.get(j).write(xml);
				}
				else
					((CObject)rel).write(xml);
			}
			else
				xml.add(f.getId(),getValue(f));
		}
		xml.close(getCClass().getId());
	}

	public String getString(String fieldId)
	{
		return (String)getValue(fieldId);
	}

	public Date getDate(String fieldId)
	{
		return (Date)getValue(fieldId);
	}
	
	public byte[] getData(String fieldId)
	{
		return (byte[])getValue(fieldId);
	}

	public int getInt(String fieldId)
	{
		// Unboxing a null value throws. The NotNull variants below return 0 instead.
		return (Integer)getValue(fieldId);
	}
	public int getInt(CField field)
	{
		return (Integer)getValue(field);
	}
	
	public double getDouble(String fieldId)
	{
		return (Double)getValue(fieldId);
	}
	
	public double getDoubleNotNull(String fieldId)
	{
		Double val = (Double)getValue(fieldId);
		return val == null ? 0: (double) val;
	}
	
	public double getCurrentDoubleNotNull(String fieldId)
	{
		Double val = (Double)getCurrentValue(fieldId);
		return val == null ? 0: (double) val;
	}
	
	public int getIntNotNull(String fieldId)
	{
		Integer val = (Integer)getValue(fieldId);
		return val == null ? 0: (int) val;
	}
	
	public float getFloat(String fieldId)
	{
		return (Float)getValue(fieldId);
	}
	
	public CObject getCObject(String fieldId)
	{
		return (CObject)getValue(fieldId);
	}

	public CObject getCObject(CField field)
	{
		return (CObject)getValue(field);
	}
	
	public CObjectSet getCObjectSet(CField field)
	{
		return (CObjectSet)getValue(field);
	}
	
	public CObjectSet getCObjectSet(String fieldId)
	{
		return (CObjectSet)getValue(fieldId);
	}

	/**<p>Returns the CEnumValue of the given field.</p> 
	 */
	public CEnumValue getEnum(String fieldId)
	{
		return (CEnumValue)getValue(fieldId);
	}
	
	/**
	 * <p>Returns if a enum field has the given CEnumValue</p>
	 * @param fieldId
	 * @param en
	 * @return
	 */
	public boolean hasEnum(String fieldId, CEnumValue en)
	{
		// The enum field holds a list, and values are matched by id rather than by instance.
		List<CEnumValue> dest = (List)getValue(fieldId);
		if (dest!=null)
			for(CEnumValue v: dest)
				if (v.getId().equals(en.getId()))
					return true;
		return false;
	}
	
	/**
	 * Returns if this is linked to this supplied object. By linked  we mean true relation.
	 * Derivates relations (given by father/child inheritance) are not taken in account.
	 * @param obj
	 * @return
	 */
	public boolean isLinked(CObject obj)
	{
		CClass objClass = obj.getCClass();
		// avoid lookup if same class
		if (objClass == cclass && obj.getId().equals(getId()))
			return true;
		List<CRelationField> relations = cclass.getRelationFields(objClass);
		if (relations != null)
			for(int i=0; i<relations.size(); i++)
			{
				CRelationField rel = relations.get(i);
				// Recursion follows simple compositions and LINKED composition sets only.
				if (rel.isSimpleComposition())
				{
					CObject child = getCObject(rel);
					if (child.isLinked(obj))
						return true;
				}
				else if (rel.getRelationType() == CRelationField.RelationType.COMPOSITION && rel.getCompositionType() == CRelationField.CompositionType.LINKED)
				{
					// check if at least one of the set is linked
					CObjectSet children = getCObjectSet(rel);
					for(int j=children.size()-1; j>=0;j--)
						if (children.get(j).isLinked(obj))
							return true;
				}
			}
		return false;
	}

	/**<p>Checks data integrity and fills 'error' with error descriptions</p>
	 * 
	 */
	public void checkValues(CErrorContext error)
	{
		int count = cclass.getFieldCount();
		for(int i=0; i<count; i++)
		{
			CField field = cclass.getField(i);
			if (field instanceof CVirtualField)
				continue;
			Object value = getCurrentValue(field);
			
			// compositions are checked recursively
			if (field instanceof CRelationField && ((CRelationField)field).getRelationType() == CRelationField.RelationType.COMPOSITION)
			{
				if (value instanceof CObject)
					((CObject)value).checkValues(error);
				else if (value instanceof CObjectSet)
				{
					// Standalone composition sets are not checked as part of this object.
					if (((CRelationField)field).getCompositionType()
						==CRelationField.CompositionType.STANDALONE)
						continue;
					for(int j=0; j<((CObjectSet)value).size(); j++)
						((CObjectSet)value).get(j).checkValues(error);
				}
			}
			else
			{
				// Auto-increment fields may be null, because the database fills them in.
				if (field.hasTag(CEntity.Tag.NOT_NULL) && value==null)
					if (!"__AUTO_INCREMENT".equals(field.getDefaultValue()))
					error.addError(field, "Le champ "+field.getName()+" doit être renseigné");
				if (field.hasTag(CEntity.Tag.UNIQUE))
				{
					CFilter filter = new CFilter(field,value);
					
					// A new object fails if any stored object has the value. An existing one
					// excludes itself through an inverted id filter, so its own row does not
					// count.
					if (state == CObjectState.MEMORY)
					{
						CObjectSet set = CSession.getInstance().query(cclass, filter);
						set.dispose();
						if (set.size()!=0)
						{
							String fieldName = field.getName().toLowerCase();
							String prefix = "Le ";
							if (Utilities.startsWithVoyel(fieldName))
							     prefix = "L'";
							else if (field.getGender()==CEntity.Gender.FEMININE)
								prefix = "La ";
							error.addError(field, prefix+fieldName+" est déjà utilisé"
									+ (field.getGender()==CEntity.Gender.FEMININE?"e":""));
						}
					}
					else
					{
						// exclude this object from the query
						CFilter selFilter = cclass.buildFilterForId(getId());
						selFilter.setInverted(true);
						filter.add(selFilter);
						CObjectSet set = CSession.getInstance().query(cclass, filter);
						if (set.size()!=0)
							error.addError(field, "La valeur "+value
									+" est déjà utilisée pour le champ "+field.getName());
					}
				}
				CFieldFilter f = field.getFieldFilter();
				if (value!=null && f!=null && !f.match(field, value))
				{
					error.addError(field,"Le champ "+field.getName()+" n'est pas au format correct");
					// A format error ends the check at once, so later fields and the class-level
					// checks are not run.
					return;
				}
				List<CConstraint> constraints = field.getConstraints();
				if (constraints != null)
					for (CConstraint c: constraints)
						c.check(this, field, error);
			}
			
		}
		// Class-level checks run after all fields have been checked.
		getCClass().checkValues(this,error);
	}

	/**<p>This method insert document data into a string given in parameter</p>
	 * 
	 */
	public String format(String str)
	{
		return format(str, (CPropertyHelper)null);
	}
	
	/**<p>This method insert document data into a string given in parameter.
	 * Property corresponding to a custom path is given by a property assessor
	 * object event the property can be null.  
	 * @param helper Set the helper to obtain the properties values corresponding
	 * to the custom path defined between [].</p>
	 */
	public String format(String str, CPropertyHelper helper)
	{
		return format(this,str,helper);
	}
	
	/**<p>This method insert document data into a string given in parameter.
	 * Paths between {} are replaced by display values of the object, paths
	 * between [] by properties given by the helper.
	 * @param obj Sets the object which owns the string to format.
	 * @param str Sets the string to format.
	 * @param helper Set the helper to obtain the properties values corresponding
	 * to the custom path defined between [].</p>
	 */
	public static String format(CObject obj, String str, CPropertyHelper helper)
	{
		if (str == null)
			return null;
		int len = str.length();
		char c;
		boolean in = false;
		String id = null;
		boolean field=false;
		StringBuffer out = new StringBuffer();
		// "Hi {name} [today]" gives the display value of the path name, and the helper's "today"
		// property or the literal text "today" when there is none. Brackets do not nest: an
		// opening one inside a path becomes part of it, and text after an unclosed bracket is
		// dropped.
		for(int i=0; i<len; i++)
		{
			c = str.charAt(i);
			if(in) {
				if(c=='}'&&field) {
					out.append(obj.getDisplayValueAtPath(id));
					in = false;
				}
				else if(c==']'&&!field) {
					Object prop = helper!=null?helper.getProperty(id):null;
					out.append(prop!=null?prop:id);
					in = false;
				}
				else
					id = id + c;
			}
			else if(c=='{'||c=='[') {
				in = true;
				id = "";
				field = c=='{';
			}
			else
				out.append(c);
		}
		return out.toString();
	}

	// -------------------------------------------------------------------------
	//	Misc
	// -------------------------------------------------------------------------

	public String toString()
	{
		// Reads the id field directly rather than calling getId, so printing never assigns a
		// temporary id.
		return "CObject<"+getCClass().getId()+">[id="+id+", name="+getName()+", state="+state.toString()+"]";
	}

	/**<p>Convenience method, tests if object state is MEMORY</p>
	 */
	public boolean isNew() {
		if(getState()==CObjectState.MEMORY)
			return true;
		return false;
	}

	/**<p>Copy fields to the supplied object. This method does NOT check class
	 * compatibility. Note that the new value is set to the target object.</p>
	 */
	public void copyFields(CObject object, String ...fields)
	{
		// Goes through setValue, so the target's state changes and its events fire.
		for (String field: fields)
			object.setValue(field,getCurrentValue(field));
	}
}
