/*
 * Table editor for a relation field, built on CBasicTableView. A list view shows displayedModel
 * inside an action panel. The rows the user selects become the action context. setObjects swaps in
 * a new table model. setEditable passes the editable state on to the model and the actions, and
 * closes any open cell editor.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.view.CActionPanel;
import com.dormetor.kit.view.CClassTableModel;
import com.dormetor.kit.view.CListView;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CTableView extends CBasicTableView{

	private CListView listView = new CListView();
	protected CActionPanel actionPanel;

	public CTableView(CField field){
		super(field);

		// With sorting off, table rows stay in displayedModel order. valueChanged and startEdit
		// rely on this, since they use displayedModel.indexOf as the row number.
		listView.setSortable(false);
		listView.setModel(new CClassTableModel(displayedModel));
		// The number of visible rows comes from the relation's row count.
		listView.setNumRowVisible(relation.getRows());
		listView.setMultipleSelectionEnabled(true);

		if(Graphe.FLAT){
			listView.setBorder(null);
		}

		actionPanel = new CActionPanel(this);
		actionPanel.add(listView,BorderLayout.CENTER);
		actionPanel.updateActions(cclass, false);
		if(Graphe.FLAT){
			actionPanel.setBorder(new CompoundBorder( UIUtilities.createRoundBorder(Graphe.BORDER_LIGHT_COLOR), new EmptyBorder(2,2,2,2)));
		}

		
		setLayout(new BorderLayout());
		add(actionPanel,BorderLayout.CENTER);

		listView.addListSelectionListener( new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events while the selection is still being dragged.
				if (e.getValueIsAdjusting())  return;  
				// Only row selection changes are handled; other selection models are ignored.
				if (e.getSource() != listView.getTable().getSelectionModel()) return;

				setContext(listView.getSelection());
			}
		});
	}

	/**
	 * cancelCellEditing ends the edit and discards the edited value.
	 */
	public void cancelEdit() {
		if(listView.getTable().getCellEditor() != null){
			listView.getTable().getCellEditor().cancelCellEditing();
		}
	}

	@Override
	public void valueChanged(CObject object, CField field) {
		int index = displayedModel.indexOf(object);
		((CClassTableModel)listView.getTable().getModel()).fireTableRowsUpdated(index, index);
	}

	public CListView getListView() {
		return listView;
	}

	public void setObject(CObject obj) {
		super.setObject(obj);
		actionPanel.setObject(obj);
	}

	public void startEdit(CObject obj){
		// Selects the object's row, then opens the editor on its first column.
		int index = displayedModel.indexOf(obj);
		listView.select(index);
		listView.getTable().getCellEditor(index, 0);
		listView.getTable().editCellAt(index, 0);
	}

	private void setContext(List<CObject> context){
		actionPanel.setContext(context);
		// When not editable, actions are not refreshed, so they stay as setEditable left them.
		if(editable) actionPanel.refreshActions();
	}

	@Override
	protected void setObjects(CSimpleObjectSet set) {
		// A new model is built for each set, and it takes the current editable flag so it matches
		// the view.
		CClassTableModel newModel = new CClassTableModel(displayedModel);
		newModel.setEditable(editable);
		listView.setModel(newModel);
	}

	public void setEditable(boolean isEditable){
		super.setEditable(isEditable);

		// The instanceof check guards against a model of another type.
		if(listView.getTable().getModel() instanceof CClassTableModel){
			((CClassTableModel)listView.getTable().getModel()).setEditable(isEditable);
		}
		if(!isEditable)
			actionPanel.disableActions();
		else
			actionPanel.refreshActions();

		// stopCellEditing accepts the value being typed before the table is locked, whereas
		// cancelEdit discards it.
		if(!isEditable && listView.getTable().getCellEditor() != null){
			listView.getTable().getCellEditor().stopCellEditing();
		}
	}	

	public void objectChanged(CObject object) {
		System.out.println("object changed");	
	}

	public void setSelectedIndex(int i) {
		listView.select(i);
	}
}
