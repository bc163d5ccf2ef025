/*
 * Edits a list of child objects owned by the current object, each shown as a CObjectView inside a
 * DynamicList. The list's add and remove callbacks keep displayedModel, the set inherited from
 * CBasicTableView, in step with the views, and setObjects rebuilds every view from a new set. Edit
 * mode and value updates are passed on to each child view.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.CObjectView;
import com.dormetor.ui.DynamicList;
import com.dormetor.ui.JLayout;

import javax.swing.JComponent;

public class CMultipleCompositionFieldView extends CBasicTableView implements CFieldView,
		DynamicList.DynamicListListener<JComponent> {
	CRelationField relation;
	protected DynamicList<JComponent> dynamicList;
	
	/**
	 * Labels are built in French from the target class gender; a feminine class "adresse" gives
	 * "Ajouter une adresse" and, without help text, the empty label "Aucune adresse définie ". The
	 * list starts read-only.
	 */
	public CMultipleCompositionFieldView(CField field) {
		super(field);
		CObjectView v=new CObjectView();
		v.setCClass(((CRelationField)field).getTargetClass());
		boolean masc=cclass.getGender()==CEntity.Gender.MASCULINE;
		String cname=cclass.getName().toLowerCase();
		dynamicList=new DynamicList<JComponent>("Ajouter "+(masc?"un":"une")+" "+cname) {};
		if (field.getHelp()!=null)
			dynamicList.setEmptyLabel(field.getHelp());
		else
			dynamicList.setEmptyLabel("Aucun"+(masc?" ":"e ")+cname+" défini"+(masc?" ":"e "));
		dynamicList.setUseSeparators(true);
		setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND));
		add(dynamicList);
		dynamicList.setEditable(false);
		dynamicList.setListener(this);
	}


	/**
	 * A new child gets the current object as parent, is shown, then added to displayedModel, and
	 * takes focus.
	 */
	public void onAdd(DynamicList<JComponent> list) {
		CObject obj=createObject();
		CObjectView view=addObject(obj);
		displayedModel.addObject(obj);
		view.requestFocus();
	}

	protected CObject createObject() {
		CObject obj=new CObject(cclass);
		obj.setParent(object);
		return obj;
	}

	/**
	 * Removes the child shown by the view from displayedModel and returns true in every case.
	 */
	public boolean onRemove(DynamicList<JComponent> list,JComponent view) {
		CObject obj=(CObject)((CObjectView)view).getValue();
		displayedModel.removeObject(obj);
		return true;
	}

	/**
	 * Each child view hides its tabs, gets the owning object as context and the child as value,
	 * and follows the current editable state.
	 */
	protected CObjectView addObject(CObject obj) {
		CObjectView view=new CObjectView();
		view.setCClass(obj.getCClass());
		if (view.getTabPanel()!=null)
			view.getTabPanel().setTabsVisible(false);
		view.setObject(object);
		view.setValue(obj);
		view.setEditable(editable);
		dynamicList.addView(view);
		view.setEditable(editable);
		revalidate();
		return view;
	}

	public void updateValues(CEditView.EditMode mode) {
		for (JComponent objectView : dynamicList.getViews())
			if (objectView instanceof CObjectView)
				((CObjectView)objectView).updateValues(mode);
	}

	public void setEditable(boolean editable) {
		super.setEditable(editable);
		dynamicList.setEditable(editable);
	}

	@Override
	protected void setObjects(CSimpleObjectSet set) {
		dynamicList.clear();
		displayedModel=set;
		for (int i=0;i<set.size();i++) 
			addObject(set.get(i));
	}

	
	/**
	 * Compares by identity and refreshes only the first view showing that exact child.
	 */
	public void valueChanged(CObject object, CField field) {
		for (JComponent v : dynamicList.getViews())
			if (v instanceof CObjectView) {
				CObjectView ov=(CObjectView)v;
				ov.getObject();
				if (ov.getValue()==object) {
					ov.setValue(object);
					return;
				}
			}
	}
	public void objectChanged(CObject object) {
		System.out.println("objectChanged !");
	}
}
