/*
 * Starts creating a new object of the class shown by the invoking view, and reacts to the edit
 * view's callbacks. A list-detail view edits the object in its own edit panel, with this action as
 * listener. A table view adds a row and edits it in place. A plain list view opens a separate
 * window whose own adapter closes it. The invoking view is kept in a field so the callbacks can
 * clear the create flag and move the selection.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CBase;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.CClassTableModel;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.CListView;
import com.dormetor.kit.view.event.CEditViewAdapter;
import com.dormetor.kit.view.event.CEditViewListener;
import com.dormetor.kit.view.field.CSingleObjectView;
import com.dormetor.kit.view.field.CTableView;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class CCreateAction extends CAction implements CEditViewListener {

	/**
	 * Default identifier, used by the no-argument constructors.
	 */
	public final static String CREATE_ID = "__CREATE";

	/**
	 * Name returned when no explicit name was given.
	 */
	private String dynName 			= "Création";
	private String dynTip;
	/**
	 * Replaced at each doAction call. The listener callbacks read it to find the view they must
	 * update.
	 */
	protected Component view;

	/**
	 * An explicit name and tip take priority over the text derived from the class.
	 */
	public CCreateAction(final String name, final String tip) {
		this();
		this.name = name;
		this.tip = tip;
	}

	public CCreateAction() {
		this(CREATE_ID);
	}

	protected CCreateAction(final String id) {
		super(id, "img/add.png");
		addShortcutKey("N");
		setLocaleOnly(true);
		min = -1;
		max = -1;	
	}

	@Override
	public String getName() {
		return name != null ? name : dynName;
	}

	@Override
	public String getTip() {
		return tip != null ? tip : getDynTip();
	}

	/**
	 * Built once and cached. The feminine test comes first, so a feminine name starting with a
	 * vowel still gets "une nouvelle". For example: "Créer une nouvelle facture", "Créer un nouvel
	 * article", "Créer un nouveau client".
	 */
	private String getDynTip() {
		if (dynTip == null) {
			String nouveau = "un nouveau"; 
			String cname   = cclass.getStringVariant(CBase.CStringVariant.CStringVariantLowerCase);
			if (cclass.getGender() == CEntity.Gender.FEMININE) {
				nouveau = "une nouvelle";
			} else if (Utilities.startsWithVoyel(cname)) {
				nouveau = "un nouvel"; 
			}
			dynTip = "Créer " + nouveau + " " + cname;
		}		
		return dynTip;
	}
	
	@Override
	public void doAction(CActionContext ac) throws CException {

		view = ac.getView();
		if (view instanceof CListDetailView) {
			CListDetailView ldView = (CListDetailView)view;

			CEditView editPanel = ldView.getEditView();

			// CANCEL CURRENT EDIT
			if (editPanel.isEditing()) {
				// Any edit in progress is cancelled before the panel's model is replaced by the
				// new object.
				editPanel.cancelEdit();
			}

			// VIEW TYPE
			if (ldView.getViewType() == CListDetailView.ViewType.LIST
					|| ldView.getViewType() == CListDetailView.ViewType.COMPOSITE) {
				ldView.setViewType(CListDetailView.ViewType.LIST_DETAIL);
			}

			// NEW OBJECT
			CObject obj = createObject(view, ldView.getCClass());
			// A subclass's createObject can return null to abort the creation silently.
			if (obj == null) {
				return;
			}

			// When the context supplies a parent, it is set on the new object.
			if (ac.getParent() != null) {
				obj.setParent(ac.getParent());
			}

			editPanel.setModel(obj);
			// The flag is cleared again in endCreate, cancelEdit and cancelCreate.
			ldView.setCreateInProgress(true);
			// Registers this action as listener, so the callbacks below drive the list-detail
			// view.
			editPanel.create(this);
		}

		else if (view instanceof CTableView) {
			// Here the object goes straight into the table's model and is edited in place. This
			// action is not registered as listener.
			CObject obj = createObject(view, ((CTableView)view).getCClass());
			((CTableView)view).getModel().addObject(obj);
			((CTableView)view).startEdit(obj);
		} 

		else if (view instanceof CListView) {

			// The list view path uses a new window and an anonymous adapter. This action's own
			// callbacks are not involved.
			final JFrame frame = new JFrame();
			final CListView listView = (CListView)view;
			CClassTableModel model = (CClassTableModel)listView.getModel();
			CClass cclass = model.getCClass();
			CObject obj = createObject(view, cclass);
			final CEditView editView = new CEditView(cclass);
			editView.setModel(obj);

			frame.setLayout(new BorderLayout());
			frame.setTitle("Création : " + cclass.getName());
			((JComponent)frame.getContentPane()).setBorder(new EmptyBorder(5,5,5,5));
			frame.add(editView);
			frame.pack();
			UIUtilities.centerOnScreen(frame);
			frame.setVisible(true);	

			// Deferred to the event queue, so focus and editing start after the window has been
			// made visible.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					editView.requestFocusInWindow();
					editView.create(new CEditViewAdapter() {

						@Override
						public void cancelCreate(CObject obj) {
							frame.setVisible(false);
							frame.dispose();
							listView.requestFocus();
						}

						@Override
						public void endCreate(CObject obj) {
							frame.setVisible(false);
							frame.dispose();
							listView.select(obj);
						}
						
						@Override
						public void cancelEdit(CObject obj) {
							listView.requestFocus();
						}
					});
				}
			});
			frame.requestFocus();
		}
	}

	/**
	 * Hook that does nothing by default. It is called from updateCreate with the view stored by
	 * doAction.
	 */
	protected void updateObject(Component parent, CObject obj) {

	}

	/**
	 * The new object receives the view's current object when the view is a table, list-detail or
	 * single-object view, and is created without one otherwise. The class's pre-create event fires
	 * before the object is returned.
	 */
	protected CObject createObject(Component parent, CClass cclass) {
		CObject obj = null;
		if (parent instanceof CTableView) {
			obj = new CObject(cclass, ((CTableView)parent).getObject());
		} else if (parent instanceof CListDetailView) {
			obj = new CObject(cclass, ((CListDetailView)parent).getObject());
		} else if (parent instanceof CSingleObjectView) {
			obj = new CObject(cclass, ((CSingleObjectView)parent).getObject());
		} else { 
			obj = new CObject(cclass);
		}
		cclass.firePreCreate(obj);
		return obj;
	}

	@Override
	public void updateEdit(CObject obj) {

	}

	@Override
	public void updateCreate(final CObject obj) {
		// Forwards to the updateObject hook with the view stored by the last doAction call.
		updateObject(view, obj);
	}

	@Override
	public void endCreate(CObject obj) {
		if (view instanceof CListDetailView) {
			// A new object whose parent is still in MEMORY state is added to the list model by
			// hand. After that the flag is cleared, and the object is selected, scrolled into view
			// and given focus.
			if (obj.getParent() != null && obj.getParent().getState() == CObject.CObjectState.MEMORY) {
				((CListDetailView)view).getModel().addObject(obj);
			}
			((CListDetailView)view).setCreateInProgress(false);
			((CListDetailView)view).getListView().select(obj);
			((CListDetailView)view).getListView().makeSelectionVisible();
			((CListDetailView)view).getListView().requestFocus();
		}
	}
	
	@Override
	public void endEdit(CObject obj) {

	}

	@Override
	public void cancelEdit(final CObject obj) {
		// A cancelled edit also ends the create state.
		if (view instanceof CListDetailView) {
			((CListDetailView)view).setCreateInProgress(false);
		}
	}	
	
	@Override
	public void cancelCreate(final CObject obj) {
		// Re-applies the view's current context after the new object has been discarded.
		if (view instanceof CListDetailView) {
			((CListDetailView)view).setCreateInProgress(false);
			((CListDetailView)view).setContext(((CListDetailView)view).getContext());
		}
	}

	@Override
	public boolean confirmEdit(final CObject obj) {
		// Every edit is accepted without asking the user.
		return true;
	}
}
