/*
 * Holds a class and a list of sections for a default object view. Its constructor calls
 * buildSections, which resets the section list and walks the class's fields by index, passing over
 * those tagged HIDDEN.
 */
package com.dormetor.kit.model.template;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;

import java.util.ArrayList;
import java.util.List;

public class CDefaultObjectViewTemplate {
	private CClass cclass;
	private List<TSection> sections;
	/**
	 * Group name kept as a string constant on each instance.
	 */
	private String DEFAULT_GROUP = "DEFAULT_GROUP";
	public CDefaultObjectViewTemplate(CClass cclass) {
		this.cclass = cclass;
		buildSections();
	}

	/**
	 * Always starts from a fresh list, so building again drops any earlier sections. Fields are
	 * visited in the order of their index in the class.
	 */
	private void buildSections() {
		sections = new ArrayList<>();
		for (int i = 0; i < cclass.getFieldCount(); i++) {
			CField field = cclass.getField(i);
			if (field.hasTag(CEntity.Tag.HIDDEN)) {
				continue;
			}
		}
	}
}
