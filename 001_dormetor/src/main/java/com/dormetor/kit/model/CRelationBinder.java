/*
 * Resolves relation fields through the session. It follows a relation from a key value to its
 * target object, and goes back from an object to related objects through filters built on key
 * fields. It also lists every object in other classes whose forward relation points at a given
 * object. The relations set only collects fields passed to addRelation.
 */
package com.dormetor.kit.model;

import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterElement;
import com.dormetor.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class CRelationBinder {
	private CSession session;
	private HashSet<CRelationField> relations;
	
	public CRelationBinder(CSession session) {
		this.session = session;
		relations = new HashSet<CRelationField>();
	}

	/**
	 * With a relation filter, a condition that the first key field equals val is added to it. If
	 * the filter fixes the primary key, the object is fetched directly, and a CException gives
	 * null. Otherwise a query runs, and a result is returned only when exactly one object matches.
	 * Without a filter, val must be an Integer or String id; anything else throws.
	 */
	public CObject get(CRelationField field, Object val) {
		
		if (field.getFilter() != null) {
			CFilter filter = new CFilter(CFilter.CFilterType.AND_FILTER);
			filter.addAll(field.getFilter());
			filter.add(new CFilterElement(field.getTargetClass().getField(field.getKeyFields().get(0)), val));
				
			String key = filter.convertToPrimaryKey(field.getTargetClass());
			if (key != null) {
				try {
					return session.get(field.getTargetClass(), key);
				}
				catch (CException e) {
					return null;
				}
			}
			
			CObjectSet set = session.query(field.getTargetClass(), filter);
			
			CObject result = null;
			if (set.size() == 1)
				result = set.get(0);
			set.dispose();
			return result;
		}
			
		if (val instanceof Integer)
			return session.get(field.getTargetClass(), (Integer)val);
		else if (val instanceof String)
			return session.get(field.getTargetClass(), (String)val);
		throw new IllegalArgumentException("bad rel key : " + val);
	}

	public Object getReverse(CObject object, CRelationField field) {
		CClass targetClass = field.getTargetClass();
		CFilter filter = buildFilterForRelation(object, field);
		
		// Multiple relations return a queried set with the object passed as parent; single ones
		// fetch by the primary key derived from the filter.
		if (field.isMultiple()) {
			return CSession.getInstance().query(targetClass, filter, object);
		}
		return CSession.getInstance().get(targetClass, filter.convertToPrimaryKey(targetClass));
	}
	
	/**
	 * Each key field's current value on the source object is matched against the target class's
	 * field of the same name. A missing target field is logged and throws. The relation's own
	 * filter is appended afterwards.
	 */
	public static CFilter buildFilterForRelation(CObject obj, CRelationField rel) {
		CClass cclass = rel.getCClass();
		CClass targetClass = rel.getTargetClass();

		CFilterElement elt;
		CFilter filter = new CFilter(CFilter.CFilterType.AND_FILTER);
		List <String> keyFields = rel.getKeyFields();

		if (keyFields != null) {
			for (int i=0; i<keyFields.size(); i++) {
				CField cfield = cclass.getField(keyFields.get(i));
				Object key = obj.getCurrentValue(cfield);
				CField tfield = targetClass.getField(keyFields.get(i));

				if (tfield == null) {
					String msg = "null target field for "+ keyFields.get(i) + " on targetClass" + targetClass;
					Log.error(msg);
					throw new NullPointerException(msg);
				}
				
				elt = new CFilterElement(tfield, key);
				filter.add(elt);
			}
		}
		if (rel.getFilter() != null)
			filter.addAll(rel.getFilter());
		
		return filter;
	}
	
	/**
	 * Only reverse relations have content here; other relations give null. Key values come from
	 * getValue, not from the current value.
	 */
	public CObjectSet getContent(CObject object, CRelationField relation) {
		if (!relation.isReverse())
			return null;
		
		CClass clazz = relation.getTargetClass();
		List<String> keyFields = relation.getKeyFields();
		CFilter filter = new CFilter(CFilter.CFilterType.AND_FILTER);
		for (int i=0; i<keyFields.size(); i++) {
			filter.add(clazz.getField(keyFields.get(i)), object.getValue(keyFields.get(i)));
		}
		return session.query(clazz, filter);
	}
	
	public void addRelation(CRelationField relation) {
		relations.add(relation);
	}
	
	public void updateKeyFields(CObject obj) {
		if (obj != null && obj.getParent() != null)
			return;
	}
	
	/**
	 * Matches classes by identity, so relations that target a subclass or base class are not
	 * included, and local fields and local classes are skipped. An object that refers through two
	 * fields appears twice.
	 */
	public List<CObject> listReferencesTo(CObject obj) {
		List<CObject> list = new ArrayList<CObject>();
		CClass oclass = obj.getCClass();
		
		Collection<CClass> enu = CClass.getAllCClass();
		for (CClass cclass : enu) {
			for (int i=cclass.getFieldCount()-1; i>=0; i--) {
				CField field = cclass.getField(i);
				if (field instanceof CRelationField && ((CRelationField)field).getTargetClass() == oclass && !((CRelationField)field).isReverse()) {
					if (!field.isLocal() && !cclass.isLocal()) {
						CFilter filter = new CFilter(field, obj);
						CObjectSet set = session.query(cclass, filter);

						for (int j=0; j<set.size(); j++) {
							list.add(set.get(j));
						}
					}
				}
			}
		}
		
		return list;
	}
}
