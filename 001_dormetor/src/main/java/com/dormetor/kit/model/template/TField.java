/*
 * Template leaf that writes an empty field element whose id is the path from the template's class
 * to the given field. When the field is not on that class, the path is found by a depth-first
 * search through relation fields. A visited set stops that search from looping on cyclic
 * relations. Each relation hop adds its id and a dot before the rest of the path.
 */
package com.dormetor.kit.model.template;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.util.XmlWriter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TField extends TElement {
    private CField field;
	public TField(CField field) {
		this.field = field;
	}
	@Override
	public void write(XmlWriter xml) {
		// Resolved at write time, so the node must already be attached under a TTemplate.
		String id = buildPath(getTemplateCClass(), field);
		xml.addEmpty("field", new XmlWriter.Attribute("id", id));
	}
	/**
	 * For example, with template class Order, a relation "customer" to Customer, and field "name"
	 * on Customer: Order lacks name, findRelation returns customer, and the recursion on Customer
	 * gives "name", so the result is "customer.name". The field is assumed to be reachable;
	 * otherwise rel is null.
	 */
	private String buildPath(CClass cclass, CField field) {
        if (cclass.containsField(field)) {
        	return field.getId();
        } else {
        	CRelationField rel = findRelation(cclass, field);
        	return rel.getId() + "." + buildPath(rel.getTargetClass(), field);
        }
	}
	private CRelationField findRelation(CClass cclass, CField field) {
		return findRelation(cclass, field, new HashSet<CClass>());
	}
	/**
	 * Depth-first over the relations of cclass in list order. It returns the first relation whose
	 * target directly holds the field, or the result found deeper under that target. visited.add
	 * is false for a class already seen, so each class is searched at most once.
	 */
	private CRelationField findRelation(CClass cclass, CField field, Set<CClass> visited) {
		if (!visited.add(cclass)) return null;
		List<CRelationField> relations = cclass.getRelationFields(false);
		if (relations == null) return null;
		for (CRelationField rel : relations) {
			CClass tclass = rel.getTargetClass();
			if (tclass.containsField(field)) {
				return rel;
			} else {
				CRelationField r = findRelation(tclass, field, visited);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}
	public CField getField() {
		return field;
	}

}
