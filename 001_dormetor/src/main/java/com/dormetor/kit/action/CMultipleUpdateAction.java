/*
 * Lets the user set chosen fields on every selected object at once through a dialog. doAction
 * calls reset with the first object's class, which builds the panel on first use and starts one
 * row. Each FieldView row picks a field and shows an editor made by createView. On the update
 * button, updateObjects rejects duplicate fields, writes each row's value onto every object
 * through updateObject, checks each object and commits all updates in one transaction. Cancelling
 * clears the staged new values instead.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.CViewFactory;
import com.dormetor.kit.view.filter.CFieldChooser;
import com.dormetor.kit.view.filter.CFieldComboBoxModel;
import com.dormetor.kit.view.filter.FieldDesc;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.DynamicList;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.SmartDialogListener;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CMultipleUpdateAction
		extends CAction
		implements DynamicList.DynamicListListener<CMultipleUpdateAction.FieldView>
{

	/**
	 * Custom editor for one field: createView supplies its component, and updateObject lets it
	 * write the value instead of the default setValue path.
	 */
	public static interface FieldHandler
	{
		Component createView(CField field);
		void updateObject(CObject object);
	}

	/**
	 * One row of the list: a field chooser followed, once a field is picked, by that field's
	 * editor, with the fields offered filtered by the outer action's shouldAddField and
	 * shouldAddRelation.
	 */
	public class FieldView extends JPanel implements ActionListener
	{

		private CFieldChooser fieldChooser;
		private Component fieldView;
		private CFieldComboBoxModel model;
		private CField field;

		public FieldView(CClass cclass)
		{
			this.model = new CFieldComboBoxModel(cclass, true) { @Override protected boolean shouldAddField(CField field) { return CMultipleUpdateAction.this.shouldAddField(field); } @Override protected boolean shouldAddRelation(CRelationField field) { return CMultipleUpdateAction.this.shouldAddRelation(field); } };
			this.fieldChooser = new CFieldChooser(model, true);
			// The listener is attached only after this preselection, so it is not notified of it
			// here.
			this.fieldChooser.setSelectedIndex(1);

			setOpaque(false);
			setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.BASELINE, 10));
			add(this.fieldChooser);
			this.fieldChooser.addActionListener(this);
		}

		public Object getValue()
		{
			// Only factory-built editors expose a value, and a handler's component yields null;
			// updateObject sends handled fields to their handler, so that null is not written.
			if(fieldView instanceof CFieldView) {
				return ((CFieldView)fieldView).getValue();
			}
			return null;
		}

		public CField getField()
		{
			return field;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			int index = this.fieldChooser.getSelectedIndex();
			FieldDesc desc = (FieldDesc)model.getElementAt(index);
			field = desc.getField();
			
			// Component 0 is the chooser, and a second component is the previous editor, removed
			// so that a new pick replaces it instead of stacking.
			if(getComponentCount() == 2) {
				remove(1);
			}
			
			fieldView = createView(field);
			add((JComponent)fieldView);

			// Repacks the enclosing dialog so it resizes to fit the new editor.
			Window w = SwingUtilities.getWindowAncestor(this);
			w.pack();
		}
	}

	private DynamicList<FieldView> list;
	private CLabel errorLabel;
	private JPanel panel;
	/**
	 * Fields whose editor came from a FieldHandler; createView fills it and updateObject checks it
	 * to decide who writes the value.
	 */
	private HashMap<CField, FieldHandler> handlers;

	public CMultipleUpdateAction()
	{
		this(false);
	}

	/**
	 * Accepts any number of selected objects from one upward; primary is passed through to
	 * setPrimary.
	 */
	public CMultipleUpdateAction(boolean primary)
	{
		super("__MULTIPLE_UPDATE", "Tout modifier...", "img/editAll.png");
		setMinArgs(1);
		setMaxArgs(Integer.MAX_VALUE);
		addShortcutKey("T");
		setPrimary(primary);
		handlers = new HashMap<CField, FieldHandler>();
	}

	@Override
	public void doAction(CActionContext actionContext)
	{
		// Fields are offered from the first object's class, and the minimum of one argument keeps
		// get(0) valid.
		reset(actionContext.getContext().get(0).getCClass());
		boolean ret = showDialog(actionContext.getContext(), actionContext.getView(), true);
		// On cancel, values staged during a failed attempt are dropped so the objects keep their
		// old state.
		if(!ret) {
			for(CObject ob : actionContext.getContext()) {
				ob.clearNewValues();
			}
			return;
		}
		int size = actionContext.getContext().size();
		// With 3 objects, for example, the toast reads "Les 3 éléments ont été modifiés".
		Dialogs.toaster(actionContext.getView(), size == 1 ? "L'élément a été modifié" : "Les " + size + " éléments ont été modifiés");
	}

	private boolean showDialog(final List<CObject> objects, Component parent, boolean update)
	{
		SmartDialogListener listener = new SmartDialogListener() {
			// Returning false keeps the dialog open so the user can fix the rows after the error
			// label is set; true lets it close.
			@Override public boolean buttonClicked(JOptionPane dialog, String action) {
				if("Mettre à jour".equals(action)) {
					try {
						return updateObjects(objects);
					} catch(Exception e) {
						UIUtilities.showErrorDialog(dialog, "Erreur de mise à jour : " + e.getMessage(), e);
						return false;
					}
				}
				return true;
			}
		};
		Object ret = SmartDialog.showDialog(parent, "Modification groupée", Resources.getIcon("img/editAll-contrast.png"), "Modification groupée", "Saisissez des valeurs pour les champs souhaités. Tous les éléments sélectionnés seront modifiés", panel, listener, "Mettre à jour", "Annuler");
		// Only a non-null result other than the cancel label counts as success.
		return ret != null && !ret.equals("Annuler");
	}

	protected boolean updateObjects(List<CObject> objects)
	{
		// First pass: two rows with the same field would overwrite each other, so the update is
		// refused before any object is touched.
		List<CField> fields = new ArrayList<CField>();
		for(FieldView view : list.getViews()) {
			if(fields.contains(view.getField())) {
				errorLabel.setText("il n'est pas possible de modifier deux fois le même champ");
				return false;
			}
			fields.add(view.getField());
		}
		
		// Second pass: the first object that fails checkValues stops the loop with its message,
		// and nothing is sent because the transaction runs only after the loop.
		CTransaction transaction = new CTransaction();
		for(CObject object : objects) {
			updateObject(object);
			CErrorContext error = new CErrorContext();
			object.checkValues(error);
			if(error.hasError()) {
				errorLabel.setText(error.getMessage());
				return false;
			}
			transaction.addUpdate(object);
		}
		CSession.getInstance().runTransaction(transaction);
		return true;
	}

	protected void updateObject(CObject object)
	{
		// Clears values staged by an earlier attempt so a retry after an error starts from
		// scratch.
		object.clearNewValues();
		for(FieldView fieldView : list.getViews()) {
			CField field = fieldView.getField();
			if(handlers.containsKey(field)) {
				handlers.get(field).updateObject(object);
			} else if(field.getCClass().getBaseClass() == cclass.getBaseClass()) {
				object.setValue(field, fieldView.getValue());
			} else {
				CRelationField relationField = cclass.getRelationFieldWithField(field);
				object.getCObject(relationField).setValue(field, fieldView.getValue());
			}
		}
	}

	/**
	 * Hook for subclasses; returning null makes the field use the CViewFactory editor.
	 */
	protected FieldHandler getFieldHandler(CField field)
	{
		return null;
	}

	public JPanel getView()
	{
		return panel;
	}

	/**
	 * Builds the UI only on the first call. Every call then takes the class, empties the rows,
	 * adds one fresh row and blanks the error.
	 */
	public void reset(CClass cclass)
	{
		this.cclass = cclass;
		if(list == null) {
			this.list = new DynamicList<FieldView>("Ajouter un champ");
			this.list.setListener(this);
			this.errorLabel = new CLabel(" ");
			this.errorLabel.setState(CLabel.CLabelState.ERROR);

			this.panel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 5));
			this.panel.setOpaque(false);
			this.panel.add(list);
			this.panel.add(errorLabel, Integer.valueOf(0));
		}
		list.clear();
		list.add();
		errorLabel.setText(" ");
	}

	@Override
	public void onAdd(DynamicList<FieldView> list)
	{
		// Each new row is built for the class last passed to reset.
		list.addView(new FieldView(cclass));
		Window window = SwingUtilities.getWindowAncestor(list);
		// While the list is not yet inside a window, packing is skipped.
		if(window != null) {
			window.pack();
		}
	}

	@Override
	public boolean onRemove(DynamicList<FieldView> list, JComponent view)
	{
		// Any row may be removed without confirmation.
		return true;
	}

	protected boolean shouldAddField(CField field)
	{
		// Fields tagged CONSULT or CREATE_ONLY are kept out of the chooser, so they cannot be
		// edited in bulk.
		if(field.hasTag(CEntity.Tag.CONSULT)) {
			return false;
		}
		if(field.hasTag(CEntity.Tag.CREATE_ONLY)) {
			return false;
		}
		return true;
	}

	protected boolean shouldAddRelation(CRelationField field)
	{
		// Multi-valued relations are excluded because updateObject writes through getCObject,
		// which reaches a single related object.
		if(field.isMultiple()) {
			return false;
		}
		return true;
	}

	protected Component createView(CField field)
	{
		// The handler is remembered so that updateObject later lets it write this field instead of
		// calling setValue.
		final FieldHandler handler = getFieldHandler(field);
		if(handler != null) {
			handlers.put(field, handler);
			return handler.createView(field);
		}

		CFieldView fieldView = CViewFactory.createView(field);
		// Factory views are made editable so the user can enter the new value.
		fieldView.setEditable(true);
		return (Component)fieldView;
	}

}
