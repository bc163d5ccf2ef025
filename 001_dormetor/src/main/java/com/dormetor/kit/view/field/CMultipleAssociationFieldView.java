/*
 * Presents every object of a relation's target class as a check box and converts the selection to
 * and from a set of link objects. Each link is a CObject of the class named by CCLASS whose CFIELD
 * value points at one target object.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.ui.CheckGroup;

import javax.swing.AbstractListModel;
import javax.swing.JCheckBox;
import javax.swing.ListSelectionModel;

public class CMultipleAssociationFieldView extends CheckGroup implements CFieldView {
	private static String CCLASS="FormuleCourrier";
	private static String CFIELD="courrier";
	private CObjectSet allValues;
	private CObjectSet values;
	private AbstractListModel model;
	
	/**
	 * The target class is queried once, here, and the list model reads allValues by index.
	 */
	public CMultipleAssociationFieldView(CField field) {
		CClass courrierClass=((CRelationField)field).getTargetClass();
		allValues=CSession.getInstance().query(courrierClass,null);
		model=new AbstractListModel() {
			public Object getElementAt(int i) {
				return allValues.get(i);
			}

			public int getSize() {
				return allValues.size();
			}};
		setModel(model);
	}
	
	protected JCheckBox createCheckBox() {
		return new JCheckBox();
	}
	
	/**
	 * Builds fresh link objects on each call, walking indexes from last to first; with five
	 * candidates and indexes 1 and 3 selected, links are made for index 3, then index 1.
	 */
	public Object getValue() {
		CObjectSet set=new CObjectSet(CClass.get(CCLASS));
		ListSelectionModel selection=getSelectionModel();
		for (int i=allValues.size()-1;i>=0;i--) {
			CObject val=allValues.get(i);
			if (selection.isSelectedIndex(i)) {
				CObject robj=new CObject(CClass.get(CCLASS));
				robj.setValue(CFIELD,val);
				set.addObject(robj);
			}
		}
		return set;
	}

	public void setEditable(boolean editable) {
		super.setEditable(editable);
	}

	/**
	 * Links are built without a parent, so the owning object is ignored.
	 */
	public void setObject(CObject obj) {
	}

	/**
	 * The selection is cleared first, so a null value leaves nothing checked; otherwise the CFIELD
	 * target of each link is selected.
	 */
	public void setValue(Object value) {
		ListSelectionModel selection=getSelectionModel();
		values=(CObjectSet)value;
		selection.clearSelection();
		if (values==null) return;
		for (int i=values.size()-1;i>=0;i--) {
			select(values.get(i).getValue(CFIELD));
		}
	}

}
