/*
 * Moves the single selected object one place up or down in the list shown by a CListDetailView and
 * renumbers an integer order field. move reorders a list taken from the view's set, writes each
 * object's new position into orderField, saves them all in one transaction, then moves the object
 * in the displayed set and reselects it. setOrderField must be called before use, or move throws.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.view.CListDetailView;

import java.util.List;

public abstract class CMoveAction extends CAction {
	
	public static class CMoveUpAction extends CMoveAction {
		public CMoveUpAction() {
			// Passes -1, moving the object one place toward the start.
			super("moveUp","Déplacer vers le haut","img/up.png");
		}

		@Override
		public void doAction(CActionContext context) throws RuntimeException {
			move(context, -1);
		}
	}
	
	public static class CMoveDownAction extends CMoveAction {
		public CMoveDownAction() {
			// Passes +1, moving the object one place toward the end.
			super("movedown","Déplacer vers le bas","img/down.png");
		}

		@Override
		public void doAction(CActionContext context) throws RuntimeException {
			move(context, 1);
		}
	}
	
	private String orderField;

	public void setOrderField(String orderField) {
		this.orderField = orderField;
	}

	protected CMoveAction(String actionId, String name, String icon) {
		super(actionId, name, icon);
		setMaxArgs(1);
		setMinArgs(1);
	}

	protected void move(CActionContext context,int val) {
		CObject sel = context.getContext().get(0);
		if (orderField==null) {
			throw new NullPointerException("orderField not set on move action");
		}
		CObjectSet set = null;
		if (context.getView() instanceof CListDetailView) {
			set = ((CListDetailView)context.getView()).getModel();
		}
		if (set==null) {
			throw new IllegalArgumentException("move actions dont work with this view, expect a CListDetailView or CListView");
		}
		List<CObject> regles = set.toList();
		CObject regle = context.getContext().get(0);
		int count = regles.size();
		int currentIndex = regles.indexOf(regle);
		System.out.println("move up, currentIndex="+currentIndex);
		// The first object moving up or the last moving down returns without any change.
		if ((currentIndex==0 && val==-1) || (currentIndex==count-1 && val==1)) {
			// ne rien faire
			return;
		}
		// For example, with four objects and index 3 moving up, the object is removed and
		// reinserted at index 2, then the order values 0 to 3 are rewritten.
		regles.remove(currentIndex);
		regles.add(currentIndex+val, regle);
		
		CTransaction t = new CTransaction();
		// Every object is renumbered and updated, not only the two that swapped, so the stored
		// order matches list positions.
		for (int i=0;i<count;i++) {
			regles.get(i).setValue(orderField, i);
			t.addUpdate(regles.get(i));
		}
		CSession.getInstance().runTransaction(t);
		
		// The displayed set is moved only after the transaction has run, then the original
		// selection is restored.
		set.move(regle, currentIndex+val);
		((CListDetailView)context.getView()).getListView().select(sel);
	}
}
