/*
 * Opens the display of the single selected object through CViewFactory. The minimum and maximum
 * argument counts both require exactly one selected object.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.CViewFactory;

public class CEditAction extends CAction {

	public static final String EDIT_ID = "__EDIT";

	public CEditAction() {
		super(EDIT_ID);
		setIcon("img/info.png");
		setName("Modifier");
		setTip("Editer l'objet sélectionné");
		setMinArgs(1);
		setMaxArgs(1);
	}

	@Override
	public void doAction(CActionContext context) throws RuntimeException {
		// Relies on the minimum argument count of 1, so get(0) always has an object.
		CObject obj = context.getContext().get(0);
		CViewFactory.displayObject(obj);

	}

}
