package com.dormetor.compta.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dormetor.ext.app.OmniPrefs;
import com.dormetor.kit.misc.ConnectionManager;
import com.dormetor.kit.model.CObject;
import com.dormetor.util.Resources;

import java.awt.Rectangle;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The preferences OmniCompta saves on quit (DormeTor.quit) come back at the next start
 * (DormeTor.loadPrefs), the companies of the connection manager included.
 */
class ComptaPrefsTest {

	@TempDir
	Path home;

	private static ConnectionManager load(ComptaPrefs prefs) throws Exception {
		ConnectionManager cm = new ConnectionManager(prefs);
		prefs.addSyncer(cm.getSyncer());
		prefs.load();
		return cm;
	}

	@Test
	void savedPrefsLoadBack() throws Exception {
		Resources.addResourceFile("calm");
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			ComptaPrefs prefs = new ComptaPrefs("compta");
			ConnectionManager cm = load(prefs);
			CObject societe = new CObject(cm.getCClass());
			societe.setValue(ConnectionManager.NAME_FIELD, "Demo");
			societe.setValue(ConnectionManager.BASE_FIELD, "demo");
			cm.getSession().create(societe);
			prefs.setValue("bounds", new Rectangle(10, 20, 800, 600));
			prefs.setValue("lastVersion", 42);
			AttributesImpl selected = new AttributesImpl();
			selected.addAttribute("", "", "selectedGroup", "CDATA", "3");
			prefs.getSyncer("ui-state").startElement("", "", "ui-state", selected);
			prefs.save();

			ComptaPrefs again = new ComptaPrefs("compta");
			ConnectionManager cm2 = load(again);
			assertEquals(new Rectangle(10, 20, 800, 600), again.getValue("bounds"));
			assertEquals(42, again.getLastVersion());
			assertEquals(3, ((OmniPrefs.UISyncer) again.getSyncer("ui-state")).getSelectedGroup());
			CObject back = cm2.getServer("Demo");
			assertNotNull(back, "the company is kept");
			assertEquals("demo", back.getString(ConnectionManager.BASE_FIELD));
			assertEquals("L", back.getValueAsString(ConnectionManager.TYPE_FIELD));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
