/*
 * A quick search form holding one selector for each enum or relation field, laid out in a
 * FieldPanel2 by addField. Every selector is kept in a map from field to view. getFilter turns the
 * current selections into a CFilter, with one element for each field that has a real value. Any
 * selection change in a selector is passed on to registered ChangeListeners as a ChangeEvent.
 */
package com.dormetor.kit.view.filter;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.field.CAssociationFieldView;
import com.dormetor.kit.view.field.CEnumFieldView;
import com.dormetor.ui.FieldPanel2;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CQuickSearchPanel extends FieldPanel2 implements ItemListener {
	private HashMap<CField, CFieldView> views = new HashMap<CField, CFieldView>();
	private List<ChangeListener> listeners;
	
	public CQuickSearchPanel(CClass cclass) {
	}
	
	public void addField(CField field) {
		addField(field, true);
	}
	
	public void addField(CField field, boolean newLine) {
		// Only enum and relation fields are accepted. Any other field raises an
		// IllegalArgumentException.
		if (field instanceof CEnumField || field instanceof CRelationField) {
			CFieldView view = null;
			if (field instanceof CEnumField) {
				view = new CEnumFieldView.CListEnumFieldView((CEnumField) field);
				// NOT_NULL enums get a "(Rien)" entry at index 0. getFilter skips this entry, so
				// it lets the field be left out of the search.
				if (field.hasTag(CEntity.Tag.NOT_NULL)) {
					((DefaultComboBoxModel) ((CEnumFieldView.CListEnumFieldView) view).getModel()).insertElementAt("(Rien)", 0);
				}
				((CEnumFieldView.CListEnumFieldView) view).addItemListener(this);
				view.setValue(null);
			} else if (field instanceof CRelationField) {
				view = new CAssociationFieldView((CRelationField) field);
				((CAssociationFieldView) view).addItemListener(this);
			}
			view.setEditable(true);
			((JComponent) view).putClientProperty("field", field);
			views.put(field, view);
			
			addField(field.getShortName(), (Component) view, newLine);
		} else {
			throw new IllegalArgumentException("bad field for CQuickSearchPanel, only enum and relation supported");
		}
	}
	
	public CFilter getFilter() {
		CFilter filter = new CFilter();
		// The map is a HashMap, so the elements need not follow the order in which the fields were
		// added.
		for (CField field : views.keySet()) {
			CFieldView view = views.get(field);
			Object sel = view.getValue();
			// Null selections and String entries such as the "(Rien)" placeholder are skipped, so
			// those fields do not narrow the search.
			if (sel != null && !(sel instanceof String)) {
				filter.add(field, sel);
			}
		}
		return filter;
	}

	public void addChangeListener(ChangeListener l) {
		// The list is created on the first registration and dropped again when its last listener
		// is removed.
		if (listeners == null) {
			listeners = new ArrayList<ChangeListener>();
		}
		listeners.add(l);
	}
	public void removeChangeListener(ChangeListener l) {
		if (listeners == null) {
			return;
		}
		listeners.remove(l);
		if (listeners.size() == 0) {
			listeners = null;
		}
	}
	
	protected void fireFilterChanged() {
		if (listeners != null) {
			ChangeEvent e = new ChangeEvent(this);
			for (ChangeListener l : listeners) {
				l.stateChanged(e);
			}
		}
	}
	
	public void itemStateChanged(ItemEvent e) {
		fireFilterChanged();
	}
}
