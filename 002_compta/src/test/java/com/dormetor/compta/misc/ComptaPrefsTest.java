/*
 * Round-trips ComptaPrefs through a prefs file under a temporary user.home. The first test saves
 * bounds, the last version, a UI state and a company, then loads everything into a fresh instance.
 * The second test writes a prefs file by hand and runs DormeTor's start-up up to the login, then
 * checks that the import bindings, the export fields and the saved search are rebuilt. The prefs
 * file lives under user.home, so that property is swapped for each test and restored in finally.
 */
package com.dormetor.compta.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dormetor.compta.Societe;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.ext.app.DormeTorExtended;
import com.dormetor.ext.app.OmniPrefs;
import com.dormetor.kit.misc.CImportExportSyncer;
import com.dormetor.kit.misc.ConnectionManager;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilterElement;
import com.dormetor.kit.view.CImportView;
import com.dormetor.util.Resources;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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

	/**
	 * The connection manager's syncer is added before load so that it receives the servers section
	 * of the file.
	 */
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
			// The company is created in the manager's own session, which is what puts it in the
			// saved server list.
			cm.getSession().create(societe);
			prefs.setValue("bounds", new Rectangle(10, 20, 800, 600));
			prefs.setValue("lastVersion", 42);
			// The UI state is fed as if parsed from XML: a ui-state start element whose
			// selectedGroup attribute is 3.
			AttributesImpl selected = new AttributesImpl();
			selected.addAttribute("", "", "selectedGroup", "CDATA", "3");
			prefs.getSyncer("ui-state").startElement("", "", "ui-state", selected);
			prefs.save();

			// A new instance that knows only what the saved file holds.
			ComptaPrefs again = new ComptaPrefs("compta");
			ConnectionManager cm2 = load(again);
			assertEquals(new Rectangle(10, 20, 800, 600), again.getValue("bounds"));
			assertEquals(42, again.getLastVersion());
			assertEquals(3, ((OmniPrefs.UISyncer) again.getSyncer("ui-state")).getSelectedGroup());
			CObject back = cm2.getServer("Demo");
			assertNotNull(back, "the company is kept");
			assertEquals("demo", back.getString(ConnectionManager.BASE_FIELD));
			// The type was never set on the company, yet it comes back as L.
			assertEquals("L", back.getValueAsString(ConnectionManager.TYPE_FIELD));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	/** DormeTor.init as it starts OmniCompta, up to the login that opens the company; no window. */
	private static class Start extends DormeTorExtended {
		/**
		 * Filled in by initServerManager, so the test can inspect them after init has stopped.
		 */
		Object importSpec;
		CImportExportSyncer.ExportSpec exportSpec;

		@Override
		protected OmniPrefs createPrefs() {
			return new ComptaPrefs(appId);
		}

		@Override
		protected void initServerManager() {
			// the login: the prefs are loaded, no company is open yet
			CClass compte = CClass.get("Compte");
			// The bindings of the two columns that the file's import-spec for Compte names.
			importSpec = CImportView.getSyncer().getBindings(compte, List.of("Numero", "Intitule"));
			exportSpec = ((CImportExportSyncer) getPrefs().getSyncer(CImportExportSyncer.IMPORT_EXPORT)).getExportSpec(compte);
			// Opens the file's default server, the Test base made by the test, so the saved search
			// can resolve its journal.
			session = connectionManager.createSession(connectionManager.getDefaultServer());
		}

		@Override
		public void postInit() {
			// Thrown to end init once the login is done. The test expects exactly this exception.
			throw new IllegalStateException("no window");
		}
	}

	@Test
	void importsExportsAndSearchesComeBackAtTheNextStart() throws Exception {
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			// The base is created first with one journal, OD, so that journalId 1 in the saved
			// filter points to an existing object.
			Societe.open(home);
			Societe.journal("OD");
			Societe.close();
			Files.createDirectories(home.resolve("compta"));
			// The file holds one import spec, one export of two Compte fields, one search on
			// journal 1, and one local server on the base just made.
			Files.writeString(home.resolve("compta/compta.prefs"), "<prefs application=\"compta\">"
					+ "<imports><import-spec cclass=\"Compte\" columns=\"Numero,Intitule\"><bind field=\"numero\" column=\"Numero\"/></import-spec></imports>"
					+ "<import-export><export cclass=\"Compte\"><field id=\"numero\"/><field id=\"intitule\"/></export></import-export>"
					+ "<filters><filter type=\"AND\" name=\"Journal OD\" cclass=\"Ecriture\"><filter-element class=\"Ecriture\" field=\"journalId\" condition=\"equals\" value1=\"1\"/></filter></filters>"
					+ "<servers showServers=\"false\" defaultServer=\"Test\"><server type=\"L\" base=\"" + home.resolve("societe.db") + "\" name=\"Test\" ssh=\"N\"/></servers>"
					+ "</prefs>");
			// without the classes parsed by the tests before, as at a start
			CClass.clear();

			Start start = new Start();
			// init runs until postInit throws, so reaching that exception means every earlier
			// start-up step has run.
			assertThrows(IllegalStateException.class, () -> start.init("compta.xml", null));
			assertNotNull(start.importSpec);
			assertEquals(List.of("numero", "intitule"), start.exportSpec.getFields());
			// The first element of the first saved search. Its value has been turned from the raw
			// 1 into the journal object.
			CFilterElement journal = (CFilterElement) start.getPrefs().getSearchesManager().getSearches().get(0).getElement(0);
			assertEquals("OD", ((CObject) journal.getValue(0)).getString("numero"));
		} finally {
			System.setProperty("user.home", userHome);
			// the next tests run without a program
			CSession.getInstance().close();
			// DormeTor's self is private and static, so it is reset by reflection.
			Field self = DormeTor.class.getDeclaredField("self");
			self.setAccessible(true);
			self.set(null, null);
		}
	}
}
