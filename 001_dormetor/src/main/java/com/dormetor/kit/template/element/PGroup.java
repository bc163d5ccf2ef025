/*
 * Splits a list of objects into groups and, for each group, writes a header element and then every
 * child element against that group. PARENT groups by a parent class and FIELD by a field, both
 * through CPdfGrouper; CUSTOM takes its group keys from a writer property and builds no grouper.
 * Writing with one object resolves the source and falls through to the list form, where the
 * grouping happens.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.template.CPdfGrouper;
import com.dormetor.kit.template.CWriter;
import com.dormetor.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PGroup extends PElement {	
	public enum PGroupType {		
		PARENT, FIELD, CUSTOM
	}
	
	private PGroupType type;
	private PElement header;//elements for header
	private PElement content;
	private String cclass;//only for PARENT
	private String field;//only for FIELD
	private String keys;//only for CUSTOM
	
	public PGroup(PGroupType type, String keys) {
		this.type = type;
		this.keys = keys;
	}
	
	/**
	 * Builds a PARENT group on the class named by cclass.
	 */
	public PGroup(String type, String cclass) {
		this.type = PGroupType.PARENT;
		this.cclass = cclass;
	}
	
	public PGroup(String field) {
		this.type = PGroupType.FIELD;
		this.field = field;
	}
	
	/**
	 * Keeps the header out of the child list: a header already added is removed, and insert drops
	 * it afterwards, so it is written once per group rather than also as a child.
	 */
	public void setHeader(PElement header) {
		if(elements != null && elements.contains(header)) elements.remove(header);
		this.header = header;
	}
	
	public void setContent(PElement content) {
		this.content = content;
	}
	
	public void insert(PElement elem, int index) {
		if(elem == header) return;		
		super.insert(elem, index);
	}
	
	public void write(CWriter writer, CObject object) throws CException {
		if(!shouldPrint(writer, object)) return;
		
		Object realSource = getRealSource(writer, object);
		
		// A single object is wrapped in a one-item list, a CObjectSet is converted, and anything
		// else is cast to a list.
		if(realSource instanceof CObject) {
			List<CObject> objects = new ArrayList<>();
			objects.add((CObject) realSource);
			write(writer, objects);
		} else {
			List<CObject> objs = realSource instanceof CObjectSet ? 
					((CObjectSet) realSource).toList() : (List<CObject>) realSource;
			write(writer, objs);
		}
	}
	
	public void write(CWriter writer, List<CObject> objects) throws CException {
		if(!shouldPrint(writer, null)) return;
		
		System.out.println("write group, size="+size());
		CPdfGrouper grouper = null;
		
		if(type != PGroupType.CUSTOM) {
			// A source replaces the given list with the writer property named between its first
			// and last characters, so '[rows]' reads property rows.
			if(source != null) objects = (List<CObject>) writer.getProperty(source.substring(1, source.length()-1));		
			grouper = new CPdfGrouper(this, objects);
		}
			
		if(type == PGroupType.PARENT) {
			grouper.groupOnParent(CClass.get(cclass));
			
			for(CObject parent : grouper.getParents()) {
				writer.fireStartGroup(grouper, parent);
				header.write(writer, parent);
				for(int i=0; i < getElements().size(); i++)
					get(i).write(writer, grouper.getObjects(parent));
			}			
		} else if(type == PGroupType.FIELD) {
			grouper.groupOnField(field);
			for(Object key : grouper.getGroups()) {
				writer.fireStartGroup(grouper, key);
				
				// The header receives the key only when the key is an object; otherwise it gets
				// null, so field conditions in the header pass.
				if(header != null) 
					header.write(writer, (key instanceof CObject) ? (CObject) key : null);
				
				for(int i=0; i < getElements().size(); i++)
					get(i).write(writer, grouper.getObjects(key));
			}
		} else { // PGroupType.CUSTOM
			// The grouper is null here, so fireStartGroup receives null and the children are
			// written with no object.
			if(keys != null) {
				String k = keys.substring(1, keys.length()-1);//extract path key
				List<Object> groups = (List<Object>) writer.getProperty(k);
				
				for(Object key : groups) {	
					writer.fireStartGroup(grouper, key);
					
					if(header != null) 
						header.write(writer, (key instanceof CObject) ? (CObject) key : null);
					
					for(int i=0; i < getElements().size(); i++)
						get(i).write(writer, (CObject) null);
				}				
			} else {
				Log.warning("group using custom but no keys !!");
				
				// Without keys the source is resolved with no object, so it must name a bracketed
				// writer property; each item fires firePrepareObject and runs all children.
				List<CObject> objs = (List<CObject>) getRealSource(writer, null);
				
				for(CObject key : objs) {
					writer.firePrepareObject(key);
					for(int i=0; i < getElements().size(); i++)
						get(i).write(writer, key);
				}
			}
		}			
	}

	@Override
	public String getName() {
		return "group";
	}
}
