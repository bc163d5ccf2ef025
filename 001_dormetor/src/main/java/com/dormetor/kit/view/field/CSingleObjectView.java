/*
 * Panel that edits the first object of a set in a CEditView and passes all objects of the set to
 * its actions as context. setValue takes either a single CObject, wrapped in a one-element set, or
 * a CObjectSet. The panel follows the set's add and remove events so the editor and the actions
 * stay current.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.event.CObjectSetAdapter;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.kit.view.CActionPanel;
import com.dormetor.kit.view.CEditView;
import com.dormetor.ui.Graphe;

import java.util.ArrayList;

public class CSingleObjectView extends CActionPanel {

	private CEditView editView;
	private CObjectSet model;
	private CObjectSetListener setListener;
	private CClass cclass;

	public CSingleObjectView(CClass cclass) {
		super(null);
		view = this;
		this.cclass = cclass;
		updateActions(cclass,false);

		editView = new CEditView(cclass);
		if(Graphe.FLAT){
			editView.setFlat();
		}
		add(editView);

		// Only adds and removes redraw the panel; changes inside an object do not.
		setListener = new CObjectSetAdapter() {
			@Override
			public void objectAdded(CObjectSetEvent e) {
				updateView();
			}

			@Override
			public void objectRemoved(CObjectSetEvent e) {
				updateView();
			}
		};
	}
	
	public CEditView getEditView() {
		return editView;
	}
	
	public CClass getCClass() {
		return cclass;
	}

	public void setValue(Object value) {
		// Detaches from the previous set so that its events no longer reach this panel.
		if(model != null){
			model.removeListener(setListener);
		}
		if(value instanceof CObject){
			value = new CSimpleObjectSet((CObject) value);
		}
		model = (CObjectSet) value;
		if(model != null){
			model.addListener(setListener);
		}
		updateView();
	}

	private void updateView() {
		ArrayList<CObject> ctx = new ArrayList<CObject>();

		if(model != null){
			for(int i=0;i<model.size();i++){
				ctx.add(model.get(i));
			}
		}

		setContext(ctx);
		// A null or empty set clears the editor; with several objects, only the first is edited.
		editView.setModel((model != null && model.size() != 0) ? model.get(0) : null);
		// Actions are rebuilt and refreshed after each context change.
		updateActions(cclass,false);
		refreshActions();
	}
}
