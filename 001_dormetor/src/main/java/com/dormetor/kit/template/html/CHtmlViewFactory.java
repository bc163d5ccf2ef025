/*
 * Chooses and builds the HTML cell view for a model field. The constructor fills a default table
 * that maps field classes to cell classes. setCustomFieldCell can register an override for one
 * particular field object. createFieldCell checks that override first, then the default table,
 * then falls back to a plain CHtmlFieldCell. Cells are created by reflection, with the field
 * passed to their constructor.
 */
package com.dormetor.kit.template.html;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.field.CDataField;
import com.dormetor.kit.model.field.CDateField;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.template.html.field.CHtmlDataFieldCell;
import com.dormetor.kit.template.html.field.CHtmlDateFieldCell;
import com.dormetor.kit.template.html.field.CHtmlEnumFieldCell;
import com.dormetor.kit.template.html.field.CHtmlFieldCell;
import com.dormetor.kit.template.html.field.CHtmlNumberFieldCell;
import com.dormetor.kit.template.html.field.CHtmlRelationFieldCell;
import com.dormetor.kit.template.html.field.CHtmlTextFieldCell;
import com.dormetor.util.Log;

import java.util.HashMap;

public class CHtmlViewFactory {

	/**
	 * Keyed by exact runtime class, so a field whose class only extends one of these keys finds no
	 * entry here.
	 */
	private HashMap<Class, Class> fieldCellClasses = new HashMap<Class, Class>();
	/**
	 * Stays null until the first setCustomFieldCell call, so createFieldCell checks for null
	 * before the lookup.
	 */
	private HashMap<CField, Class> customFieldCellClasses;

	public CHtmlViewFactory() {

		fieldCellClasses.put(CTextField.class, CHtmlTextFieldCell.class);
		fieldCellClasses.put(CEnumField.class, CHtmlEnumFieldCell.class);
		fieldCellClasses.put(CRelationField.class, CHtmlRelationFieldCell.class);
		fieldCellClasses.put(CDateField.class, CHtmlDateFieldCell.class);
		fieldCellClasses.put(CNumberField.class, CHtmlNumberFieldCell.class);
		fieldCellClasses.put(CDataField.class, CHtmlDataFieldCell.class);
	}

	public CHtmlFieldCell<?> createFieldCell(final CField field) throws Exception {

		Class cellClazz = null;
		if (customFieldCellClasses != null) {
			cellClazz = customFieldCellClasses.get(field);
		}
		if (cellClazz == null) {
			cellClazz = fieldCellClasses.get(field.getClass());
		}

		if (cellClazz != null) {
			// getDeclaredConstructor matches parameter types exactly, so the cell class needs a
			// constructor taking the field's own runtime class.
			return (CHtmlFieldCell<?>) cellClazz.getDeclaredConstructor(field.getClass()).newInstance(field);
		} else {
			Log.warning("non cell found for field " + field + ", using default");
			return new CHtmlFieldCell<CField>(field);
		}
	}

	public void setCustomFieldCell(final CField field, final Class fieldCellClazz) {

		// Created lazily on first registration; a later call for the same field replaces the
		// earlier cell class.
		if (customFieldCellClasses == null) {
			customFieldCellClasses = new HashMap<CField, Class>();
		}
		customFieldCellClasses.put(field, fieldCellClazz);
	}
}
