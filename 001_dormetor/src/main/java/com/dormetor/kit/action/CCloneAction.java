/*
 * Duplicates the selected object. Each copy passes through an overridable hook, and all copies are
 * created in one transaction. In a list-detail view the copy is then selected. A toast reports
 * success, and any exception is shown in an error dialog instead.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.ui.Dialogs;

import java.awt.Component;

public class CCloneAction extends CAction {

	/**
	 * Default identifier, used by the no-argument constructor.
	 */
	public static final String CLONE_ID = "__CLONE";
	
	public CCloneAction() {
		this(CLONE_ID);
	}

	protected CCloneAction(final String id) {
		super(id, "img/clone.png");
		setName("Dupliquer");
		setTip("Dupliquer");
		setPrimary(false);
		// Exactly one selected object is accepted.
		min = 1;
		max = 1;
	}

	@Override
	public void doAction(CActionContext ac) throws RuntimeException {
		CTransaction t = new CTransaction();
		for (CObject object : ac.getContext()) {
			CObject dup = object.clone(null, true);
			// The hook runs before the copy is queued, so any change it makes is included in the
			// creation.
			updateClone(object, dup);
			t.addCreate(dup);
		}
		try {

			CSession.getInstance().runTransaction(t);

			// Transaction unit 0 is the copy of the single source object, so selecting it needs
			// exactly one object in the context.
			boolean one = ac.getContext().size() == 1;
			Component view = ac.getView();
			if (one && view != null && view instanceof CListDetailView) {
				((CListDetailView) view).getListView().select(t.getTransactionUnit(0).getObject());
			}

			// Builds the message from the context size, for example "Les 3 éléments ont été
			// dupliqués" for three objects.
			Dialogs.toaster(ac.getView(), ac.getContext().size() == 1 ? 
					"L'élément a été dupliqué" : 
					"Les " + ac.getContext().size() + " éléments ont été dupliqués");

		} catch (Exception e) {
			// The toast and the selection are skipped when the transaction throws.
			Dialogs.error(ac.getView(), "Erreur lors de la duplication", e);
		}
	}

	/**
	 * Hook that does nothing by default. Subclasses can adjust the copy here using its source
	 * object.
	 */
	protected void updateClone(final CObject object, final CObject clone) {

	}
}
