/*
 * Builds the ordered list of searchable fields of a class, as FieldDesc entries, for
 * CFieldChooser. Fields tagged NO_SEARCH are skipped, and plain local fields are left out.
 * Association relations and the other kept fields are listed directly. Other relations, and links
 * that point to relations, are set aside; when relations are wanted, they are appended after the
 * class's own fields as a header for the target class followed by that class's searchable fields.
 * Subclasses narrow the list through the three protected hooks.
 */
package com.dormetor.kit.view.filter;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.field.CLinkField;
import com.dormetor.kit.model.field.CRelationField;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class CFieldComboBoxModel extends DefaultComboBoxModel {
	public CFieldComboBoxModel(CClass cclass, boolean withRelations) {
		List<CRelationField> relations = new ArrayList<CRelationField>();
		if (withRelations) {
			addElement(new FieldDesc(cclass));
		}
		for (int i = 0; i < cclass.getFieldCount(); i++) {
			CField f = cclass.getField(i);
			if (!f.hasTag(CEntity.Tag.NO_SEARCH)) {
				if (!f.isLocal() || f instanceof CRelationField || f instanceof CLinkField) {
					// Example: with a non-local field code, an association owner and a
					// non-association relation lines, the list reads: class header, code, owner,
					// then the header of the target class of lines, followed by its fields.
					if (f instanceof CRelationField && !isSimpleRelation((CRelationField) f)) {
						relations.add((CRelationField) f);
					} else if (f instanceof CLinkField && ((CLinkField) f).getField() instanceof CRelationField) {
						relations.add((CRelationField) ((CLinkField) f).getField());
					} else if (shouldAddField(f)) {
						addElement(new FieldDesc(cclass.getField(i)));
					}
				}
			}
		}
		// Without relations, the relations set aside above are dropped entirely.
		if (withRelations) {
			for (int i = 0; i < relations.size(); i++) {
				CRelationField rel = relations.get(i);
				if (shouldAddRelation(rel)) {
					CClass rclass = rel.getTargetClass();
					addElement(new FieldDesc(rclass));
					for (int j = 0; j < rclass.getFieldCount(); j++) {
						CField f = rclass.getField(j);
						if (!f.hasTag(CEntity.Tag.NO_SEARCH) && shouldAddField(f)) {
							addElement(new FieldDesc(cclass, f));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only ASSOCIATION relations count as simple, and a simple relation is listed like an ordinary
	 * field.
	 */
	protected boolean isSimpleRelation(CRelationField f) {
		if (f.getRelationType() == CRelationField.RelationType.ASSOCIATION) {
			return true;
		}
		return false;
	}
	
	/**
	 * Hook that always accepts here; subclasses override it to hide fields, both direct ones and
	 * those of related classes.
	 */
	protected boolean shouldAddField(CField field) {
		return true;
	}
	
	protected boolean shouldAddRelation(CRelationField field) {
		return true;
	}
}
