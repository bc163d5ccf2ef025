/*
 * Builds a default CTemplate for a class: one vertical box that holds an optional help text and
 * then one field element per visible field. The template is bound to the class by its id. Fields
 * appear in the class's index order. Fields tagged HIDDEN are left out, and fields tagged NO_LABEL
 * get an empty label.
 */
package com.dormetor.kit.template;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.template.element.CTemplate;
import com.dormetor.kit.template.element.PField;
import com.dormetor.kit.template.element.PText;
import com.dormetor.kit.template.element.PVBox;
import com.dormetor.kit.template.style.CInsets;

public class CClassTemplate extends CTemplate {
	private CClass cclass;
	public CClassTemplate(CClass cclass) {
		this.cclass = cclass;
		setCClass(cclass.getId());
		// Single container for everything below; both constructor arguments are passed as null.
		PVBox p = new PVBox(null, null);
		add(p);
		// The help text comes first in the box, with a style margin whose only non-zero side is
		// 10.
		if (cclass.getHelp() != null) {
			PText desc = new PText(cclass.getHelp());
			desc.getStyle().put("margin", new CInsets(0,0, 10, 0));
			p.add(desc);
		}
		// Visits fields by index, so their order in the output matches the class's field order.
		for (int i = 0; i < cclass.getFieldCount(); i++) {
			CField field = cclass.getField(i);
			if (field.hasTag(CEntity.Tag.HIDDEN)) {
				continue;
			}
			PField f = new PField(field.getId(), false);
			// The label is set to an empty string, not left unset, so that no label text is shown.
			if (field.hasTag(CEntity.Tag.NO_LABEL)) {
				f.setLabel("");				
			}
			p.add(f);
		}
	}
}
