/*
 * Drives the generic list-and-edit screen end to end on a SQLite base: it builds the schema from
 * carnet-model.xml and inserts two contacts. It then shows a CListDetailView in a tabbed frame,
 * selects a row, edits a field through the edit and validate actions and reads the row back over
 * JDBC. A second test fires the validate action on a bare edit view. Swing work runs on the event
 * thread through invokeAndWait, which blocks the test until each step ends, and both tests are
 * skipped without a display.
 */
package com.dormetor.kit.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.impl.CSqLiteDataProvider;
import com.dormetor.ui.GradientPanel;
import com.dormetor.ui.look.SmartLookAndFeel;
import com.dormetor.ui.look.SmartTabPane;
import com.dormetor.ui.look.SmartTabView;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generic program: a tab per class lists the records, the selected one is changed in its edit
 * view and saved. Needs a display (CI runs the build under xvfb-run).
 */
class CApplicationTest {

	@Test
	void aRecordChangedInItsEditViewIsSavedInTheBase(@TempDir Path dir) throws Exception {
		// assumeFalse ends the test as skipped, not failed, when no screen is available.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		// as the CApplication constructor does, on a SQLite base instead of its MySQL one
		Resources.addResourceFile("calm");
		// The look and feel is installed before any component is built, since Swing components
		// take their UI delegate from UIManager when they are created.
		UIManager.setLookAndFeel(new SmartLookAndFeel());
		CModel model = CModel.parse(new File(getClass().getResource("/carnet-model.xml").toURI()));
		// The database file lives in the JUnit temporary folder, so every run starts from an empty
		// base.
		File db = dir.resolve("carnet.db").toFile();
		CSession session = new CSession(new CSqLiteDataProvider(db.getAbsolutePath()));
		session.setModel(model);
		// The tables must exist before the two contacts below are created.
		session.createShema();
		CClass contact = model.getCClass("Contact");
		for (String[] c : new String[][] { { "Dupont", "Paris" }, { "Martin", "Lyon" } }) {
			CObject o = new CObject(contact);
			o.setValue("nom", c[0]);
			o.setValue("ville", c[1]);
			session.create(o);
		}

		// One-element arrays let the lambdas run on the event thread hand the view and the frame
		// back to the test thread, because captured locals must be effectively final.
		CListDetailView[] view = new CListDetailView[1];
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			// CApplication.addTab then show
			SmartTabPane tabPane = new SmartTabPane();
			view[0] = new CListDetailView(contact);
			view[0].setSearchEnabled(false);
			view[0].setModel(CSession.getInstance().query(contact));
			tabPane.addView(new SmartTabView("img/defaultTab", Utilities.plurial(contact.getName()), view[0]));
			GradientPanel p = new GradientPanel();
			p.setLayout(new BorderLayout());
			p.add(tabPane, BorderLayout.CENTER);
			frame[0] = new JFrame();
			frame[0].setContentPane(p);
			frame[0].setSize(1024, 700);
			tabPane.switchToView(0);
			frame[0].setVisible(true);
		});
		try {
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(2, view[0].getListView().getTable().getRowCount());
				// Row 1 is expected to hold Martin; the check on the edit view's model confirms
				// that the selection reached the edit view before anything is changed.
				view[0].getListView().getTable().changeSelection(1, 0, false, false); // a click on Martin
				CEditView edit = view[0].getEditView();
				assertEquals("Martin", edit.getModel().getString("nom"));
				// The actions are invoked directly with a null event; edit mode must be entered
				// before the text field is changed, and validating must leave it.
				edit.getEditAction().actionPerformed(null); // "Modifier"
				((JTextField) edit.getObjectView().getView(contact.getField("ville"))).setText("Grenoble");
				edit.getValidateAction().actionPerformed(null); // "Valider"
				assertEquals(false, edit.isEditing());
			});
		} finally {
			// The frame is disposed on the event thread even when an assertion fails, so no window
			// outlives the test.
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
		// A new JDBC connection reads the table back; ordering by nom puts Dupont first, whose
		// city must be unchanged, then Martin with the new city.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
				ResultSet rs = c.createStatement().executeQuery("select nom, ville from " + contact.getTable() + " order by nom")) {
			rs.next();
			assertEquals("Paris", rs.getString(2));
			rs.next();
			assertEquals("Martin Grenoble", rs.getString(1) + " " + rs.getString(2));
		}
	}

	@Test
	void validerWithNoRecordSelectedAndNoEditDoesNothing() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		Resources.addResourceFile("calm");
		UIManager.setLookAndFeel(new SmartLookAndFeel());
		CModel model = CModel.parse(new File(getClass().getResource("/carnet-model.xml").toURI()));
		SwingUtilities.invokeAndWait(() -> {
			CEditView edit = new CEditView(model.getCClass("Contact"));
			// With no record loaded and no edit started, the validate action must neither throw
			// nor switch the view into edit mode.
			edit.getValidateAction().actionPerformed(null); // Ctrl+S, "Valider", out of an edit
			assertEquals(false, edit.isEditing());
		});
	}
}
