/*
 * Checks that a second reset of CMultipleUpdateAction on another class rebuilds its dialog. After
 * the rebuild, the field chooser must offer the fields of that new class.
 */
package com.dormetor.kit.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.KitTestModel;
import com.dormetor.kit.view.filter.CFieldChooser;
import com.dormetor.kit.view.filter.FieldDesc;
import com.dormetor.util.Resources;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dialog of the bulk edit, as the action prepares it for the selected objects.
 */
class CMultipleUpdateActionTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void resources() {
		Resources.addResourceFile("calm");
	}

	/**
	 * Depth-first search of the component tree. It returns the first CFieldChooser found at or
	 * below c, or null when there is none.
	 */
	private static CFieldChooser chooser(Component c) {
		if (c instanceof CFieldChooser)
			return (CFieldChooser) c;
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			CFieldChooser found = chooser(child);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	void aSecondRunOffersTheFieldsOfItsOwnClass() {
		// The shared test model, opened on a SQLite file in the temporary directory.
		CSession session = KitTestModel.sqlite(dir.resolve("kit.db"));
		CMultipleUpdateAction action = new CMultipleUpdateAction();
		action.reset(session.getModel().getCClass("Client"));
		CClass factures = session.getModel().getCClass("Facture");

		action.reset(factures);

		// The selected field must belong to the class given to the last reset, not to the first
		// one.
		assertEquals(factures, ((FieldDesc) chooser(action.getView()).getSelectedItem()).getField().getCClass());
		session.close();
	}
}
