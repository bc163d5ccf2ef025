/*
 * Drives the Import and Export screens without showing them. Sheets of entry lines are written
 * with AsposeExcelSheet, and their columns are bound one by one to LigneEcriture fields. They are
 * then imported through the screen's private importData. The test checks the resulting entries,
 * the sheet the Export screen writes back, and the refusal of unbalanced entries along with their
 * error file. A third test writes the tax-audit XML and parses it back. Each test opens a company
 * in its own folder and closes it afterwards.
 */
package com.dormetor.compta.ui;

import static com.dormetor.compta.Societe.compte;
import static com.dormetor.compta.Societe.journal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.Societe;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.misc.EcrituresXmlWriter;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.view.CExportView;
import com.dormetor.kit.view.CImportView;
import com.dormetor.ui.ColumnsBinder;
import com.dormetor.util.progress.ProgressHandler;
import com.dormetor.util.sheet.AsposeExcelSheet;
import com.dormetor.util.sheet.Sheet;
import com.dormetor.util.sheet.SheetFactory;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Entry lines of a sheet imported by the Import screen make entries that the Export screen writes
 * back; the tax-audit format is one XML document.
 */
class ComptaExportImportTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		Societe.close();
	}

	@Test
	// rows in error end with the modal "Import avec erreurs" message
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void lignesBoundToJournalDateAndAmountsMakeEntriesExportedBack() throws Exception {
		Societe.open(dir);
		Societe.exercice("01/01/2026", "31/12/2026");
		journal("VT");
		journal("AC");
		for (String numero : new String[] { "4111", "7060", "6070", "4011" }) {
			compte(numero);
		}
		// Seven columns that match, in order, the seven fields passed to importLignes.
		String[] header = { "journal", "date", "piece", "compte", "libelle", "debit", "credit" };
		AsposeExcelSheet sheet = new AsposeExcelSheet();
		sheet.writeRow(header);
		// Two rows for each piece: 100 on VT F001 and 50 on AC A001, each debit met by an equal
		// credit.
		sheet.writeRow(new String[] { "VT", "15/03/2026", "F001", "4111", "Facture", "100", "" });
		sheet.writeRow(new String[] { "VT", "15/03/2026", "F001", "7060", "Facture", "", "100" });
		sheet.writeRow(new String[] { "AC", "16/03/2026", "A001", "6070", "Achat", "50", "" });
		sheet.writeRow(new String[] { "AC", "16/03/2026", "A001", "4011", "Achat", "", "50" });
		File file = dir.resolve("lignes.xls").toFile();
		sheet.save(file);

		CClass lclass = CClass.get("LigneEcriture");
		// Journal, date and piece are bound together, and the four rows must come out as two
		// entries of two lines each.
		importLignes(file, header, "lienJournal", "lienDate", "lienPiece", "compteId", "libelle", "debit", "credit");

		CObjectSet ecritures = CSession.getInstance().query("Ecriture");
		assertEquals(2, ecritures.size());
		for (CObject ecriture : ecritures) {
			assertEquals(2, ecriture.getCObjectSet("lignes").size());
			// null means the entry balances.
			assertNull(ComptaUtils.isEcritureEquilibree(ecriture));
		}

		// the export screen on LigneEcriture, with its default columns
		ComptaExportView exportView = new ComptaExportView();
		// classes is a private combo of CExportView. Selecting LigneEcriture in it picks the
		// exported class, as a user would.
		Field classes = CExportView.class.getDeclaredField("classes");
		classes.setAccessible(true);
		((JComboBox<?>) classes.get(exportView)).setSelectedItem(lclass);
		File export = dir.resolve("export.xls").toFile();
		exportView.exportData(export, CSession.getInstance().query(lclass).toList(), new ProgressHandler(-1));
		Sheet back = SheetFactory.getInstance().getSheet("xls");
		back.load(export);
		// Amounts come back with a decimal comma and blank cells. Row 4 is the fourth line, the 50
		// credit on 4011.
		assertEquals("[Journal, Date, Pièce, Compte, Libellé, Débit, Crédit, Lettrage, Pointage]", back.getRow(0).toString());
		assertEquals("[VT, 15/03/2026, F001, 4111, Facture, 100,00, , , Non pointée]", back.getRow(1).toString());
		assertEquals("[AC, 16/03/2026, A001, 4011, Achat, , 50,00, , Non pointée]", back.getRow(4).toString());
	}

	/** Imports the sheet through the Import screen, the file's columns dropped in order on the fields. */
	private static ComptaImportView importLignes(File file, String[] header, String... fields) throws Exception {
		CClass lclass = CClass.get("LigneEcriture");
		ComptaImportView view = new ComptaImportView();
		// in a window, where the screen shows its toasts
		new JFrame().add(view);
		view.setCClass(lclass);
		view.setFile(file);
		// the header row of the file, then each column dropped on its field
		assertFalse(view.getFields().contains(lclass.getField("ligneEcritureId")));
		ColumnsBinder binder = view.getColumnsBinder();
		binder.setSourceColumns(Arrays.asList(header));
		for (int i = 0; i < fields.length; i++) {
			// Each binding maps a field's index in the screen's list to a column index, so the
			// i-th field takes the i-th column.
			binder.getBindings().put(view.getFields().indexOf(lclass.getField(fields[i])), i);
		}
		// importData is private in CImportView, so it is called by reflection.
		Method importData = CImportView.class.getDeclaredMethod("importData", File.class, ProgressHandler.class);
		importData.setAccessible(true);
		importData.invoke(view, file, new ProgressHandler(-1));
		return view;
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void unbalancedEntriesAreReported() throws Exception {
		// the error messages are modal: each is read, then closed
		List<String> messages = new CopyOnWriteArrayList<String>();
		// Runs for every window event. Each dialog that opens has its message recorded and is then
		// disposed, so the import's modal messages do not stop the test thread.
		AWTEventListener closer = event -> {
			if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JDialog dialog) {
				messages.add(String.valueOf(((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage()));
				dialog.dispose();
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(closer, AWTEvent.WINDOW_EVENT_MASK);
		try {
			Societe.open(dir);
			Societe.exercice("01/01/2026", "31/12/2026");
			journal("VT");
			for (String numero : new String[] { "4111", "7060" }) {
				compte(numero);
			}
			String[] header = { "id", "journal", "date", "compte", "debit", "credit" };
			// Entry 1 is 100 against 90, entry 2 is 50 against 50, and entry 3 is 30 against 20,
			// so only entry 2 balances.
			String[][] rows = { { "1", "VT", "15/03/2026", "4111", "100", "" }, { "1", "VT", "15/03/2026", "7060", "", "90" },
					{ "2", "VT", "16/03/2026", "4111", "50", "" }, { "2", "VT", "16/03/2026", "7060", "", "50" },
					{ "3", "VT", "17/03/2026", "4111", "30", "" }, { "3", "VT", "17/03/2026", "7060", "", "20" } };
			// entries 2 and 3, 3 unbalanced when the sheet ends; then 1 and 2, 1 unbalanced when 2 starts
			for (int first : new int[] { 2, 0 }) {
				AsposeExcelSheet sheet = new AsposeExcelSheet();
				sheet.writeRow(header);
				for (String[] line : Arrays.copyOfRange(rows, first, first + 4)) sheet.writeRow(line);
				File file = dir.resolve("lignes-" + first + ".xls").toFile();
				sheet.save(file);
				importLignes(file, header, "ecritureId", "lienJournal", "lienDate", "compteId", "debit", "credit");
			}
		} finally {
			// The listener is global to the toolkit, so it is removed even when the test fails.
			Toolkit.getDefaultToolkit().removeAWTEventListener(closer);
		}
		// A single entry remains, entry 2 from the first sheet.
		assertEquals(1, CSession.getInstance().query("Ecriture").size());
		// The first message caught names the unbalanced entry.
		assertTrue(messages.get(0).contains("Ecriture non équilibrée"), messages.toString());
		Sheet errors = SheetFactory.getInstance().getSheet("xls");
		errors.load(dir.resolve("lignes-0-errors.xls").toFile());
		// The errors file takes the imported file's name plus -errors. Its first row is entry 2's
		// debit line from the second sheet, without the trailing empty credit cell.
		assertEquals("[2, VT, 16/03/2026, 4111, 50]", errors.getRow(0).toString());
	}

	@Test
	void taxAuditFileIsOneDocument() throws Exception {
		Societe.open(dir);
		Societe.exercice("01/01/2026", "31/12/2026");
		CObject client = compte("4111");
		CObject produit = compte("7060");
		Societe.save(Societe.ecriture(journal("VT"), "15/03/2026", client, 100, 0, produit, 0, 100));
		Societe.save(Societe.ecriture(journal("OD"), "16/03/2026", produit, 50, 0, client, 0, 50));

		File file = dir.resolve("controle.xml").toFile();
		// The writer is closed before parsing so that the document is complete.
		EcrituresXmlWriter writer = new EcrituresXmlWriter(file);
		writer.writeEcritures(CSession.getInstance().query("Ecriture").toList(), Societe.date("31/12/2026"), new ProgressHandler(-1));
		writer.close();

		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		assertEquals("comptabilite", root.getTagName());
		// The closing date given as 31/12/2026 is written as 2026-12-31.
		assertEquals("2026-12-31", root.getElementsByTagName("DateCloture").item(0).getTextContent());
		// One journal element for each of the two journals used, VT and OD.
		assertEquals(2, root.getElementsByTagName("journal").getLength());
	}
}
