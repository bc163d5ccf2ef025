/*
 * Splits a list of objects of one class into ordered groups for output. Groups are made either by
 * the value of one field or by the parent object. The constructor takes the class from the first
 * object. A call to groupOnField or groupOnParent fills the groups map, which getGroups,
 * getParents and getObjects then read. A LinkedHashMap keeps the groups in the order they were
 * first met.
 */
package com.dormetor.kit.template;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.template.element.PGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CPdfGrouper {
	private PGroup group;
	private List<CObject> allObjects;
	private CClass cclass;
	/**
	 * Null until one of the group methods runs; the readers below assume it has been filled.
	 */
	private LinkedHashMap<Object, List<CObject>> groups;

	public CPdfGrouper(List<CObject> objects) {
		this(null, objects);
	}
	/**
	 * objects must hold at least one element, because the class is read from the first one.
	 */
	public CPdfGrouper(PGroup group, List<CObject> objects) {
		this.group = group;
		this.allObjects = objects;
		this.cclass = allObjects.get(0).getCClass();
	}
	public PGroup getGroup() {
		return group;
	}
	/**
	 * Each distinct value, compared by equals and possibly null, becomes a key. For example,
	 * values A, B, A give groups A=[o1, o3] and B=[o2], in that order. Calling it again replaces
	 * all previous groups.
	 */
	public void groupOnField(String fieldId) {
		CField field = cclass.getField(fieldId);
		groups = new LinkedHashMap<>();
		for (CObject obj : allObjects) {
			Object key = obj.getValue(field);
			if (!groups.containsKey(key)) {
				groups.put(key, new ArrayList<>());
			}
			groups.get(key).add(obj);
		}
	}
	/**
	 * The key field on the child class is named by the first key field of the parent's relation to
	 * the child class. Groups are formed from consecutive runs of the same parent object, compared
	 * by identity, so objects should arrive ordered by parent. For example, parents P, P, Q give
	 * P=[o1, o2] and Q=[o3].
	 */
	public void groupOnParent(CClass parentClass) {
		CRelationField rfield = parentClass.getRelationField(allObjects.get(0).getCClass());
		CField field = null;
		if (rfield != null) {
			field = cclass.getField(rfield.getKeyFields().get(0));
		}
		groups = new LinkedHashMap<>();
		CObject parent = null;
		for (CObject obj : allObjects) {
			CObject nparent = getParent(parentClass, field, obj);
			// A new list is created only when the parent differs from the previous object's
			// parent.
			if (nparent != parent) {
				groups.put(nparent, new ArrayList<>());
				parent = nparent;
			}
			groups.get(parent).add(obj);
		}
	}
	/**
	 * Uses the child's own parent link when it has one. Otherwise it looks the parent up in the
	 * CSession singleton by class and by the child's key value as a string.
	 */
	private CObject getParent(CClass parentClass, CField keyField, CObject child) {
		if (child.getParent() != null) {
			return child.getParent();
		}
		return CSession.getInstance().get(parentClass, child.getValueAsString(keyField));
	}
	/**
	 * The raw cast is only meaningful after groupOnParent, when every key is a CObject.
	 */
	public List<CObject> getParents() {
		// keys are parent objects after groupOnParent
		return (List) new ArrayList<Object>(groups.keySet());
	}
	public List<Object> getGroups() {
		return new ArrayList<>(groups.keySet());
	}
	/**
	 * Returns the live list for that key, or null for an unknown key.
	 */
	public List<CObject> getObjects(Object group) {
		return groups.get(group);
	}
}
