/*
 * Writes a fixed-width Ciel XIMPORT file in windows-1252 with five rows that make two entries, and
 * imports it through CielImportHandler into a company opened by Societe. It then checks that both
 * entries balance. It also checks that the invoice entry carries the expected lines, due date and
 * label, and that the account balances come out as expected.
 */
package com.dormetor.compta.misc;

import static com.dormetor.compta.Societe.compte;
import static com.dormetor.compta.Societe.exercice;
import static com.dormetor.compta.Societe.journal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dormetor.compta.Societe;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Ciel XIMPORT file imports as balanced entries.
 */
class CielImportHandlerTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		Societe.close();
	}

	/** One XIMPORT row, at the widths of Ciel's fixed columns. */
	private static String row(String mouvement, String journal, String date, String echeance, String piece, String compte,
			String libelle, String montant, String sens, String libelleCompte) {
		// Column widths are 5, 2, 8, 8, 12, 11, 25, 13, 1, 12, 6, 34 and 1. The amount is
		// right-aligned in its 13 columns, the two fields after the sens stay blank and the last
		// column is always "E". A longer value is not cut, so it would shift every column after
		// it.
		return String.format("%-5s%-2s%-8s%-8s%-12s%-11s%-25s%13s%-1s%-12s%-6s%-34s%-1s", mouvement, journal, date, echeance, piece,
				compte, libelle, montant, sens, "", "", libelleCompte, "E");
	}

	@Test
	void importDEcrituresEquilibrees() throws Exception {
		Societe.open(dir);
		exercice("01/01/2023", "31/12/2023");
		// Before the import only the VT journal and 411000 are created; the test creates neither
		// 706000 nor 445710.
		journal("VT");
		compte("411000");
		Path file = dir.resolve("XIMPORT.TXT");
		// windows-1252 keeps each accented letter to one byte. F001 debits 1200 against credits of
		// 1000 and 200, with the VAT amount written with a comma decimal where the others use a
		// dot.
		Files.write(file, Arrays.asList(
				row("1", "VT", "15032023", "15042023", "F001", "411000", "Facture Dupré", "1200.00", "D", ""),
				row("1", "VT", "15032023", "", "F001", "706000", "Facture Dupré", "1000.00", "C", "Prestations de services"),
				row("1", "VT", "15032023", "", "F001", "445710", "Facture Dupré", "200,00", "C", "TVA collectée"),
				row("2", "VT", "16032023", "", "F002", "411000", "Avoir", "50.00", "C", ""),
				row("2", "VT", "16032023", "", "F002", "706000", "Avoir", "50.00", "D", "")),
				Charset.forName("windows-1252"));

		CielImportHandler handler = new CielImportHandler();
		handler.getCustomConfigView();
		handler.importFile(file.toFile(), new ProgressHandler(-1));

		CObjectSet ecritures = CSession.getInstance().query("Ecriture");
		// Rows sharing a mouvement number and piece form one entry: three rows for F001 and two
		// for F002.
		assertEquals(2, ecritures.size());
		for (CObject ecriture : ecritures) {
			assertNull(ComptaUtils.isEcritureEquilibree(ecriture));
		}
		// Query order is not relied on; the invoice is picked by its piece.
		CObject facture = ecritures.get(0).getString("piece").equals("F001") ? ecritures.get(0) : ecritures.get(1);
		assertEquals(3, facture.getCObjectSet("lignes").size());
		// The due date comes from the only F001 row that has one.
		assertEquals(Utilities.parse("15/04/2023"), facture.getDate("echeance"));
		assertEquals("Facture Dupré", facture.getString("libelle"));
		CObject tva = ComptaUtils.getCompte("445710");
		assertNotNull(tva);
		// The VAT account takes its intitulé from the account label of its row.
		assertEquals("TVA collectée", tva.getString("intitule"));
		// The VAT account is only credited, so it ends at -200, which shows "200,00" was read as
		// 200.
		assertEquals(-200, Societe.solde(tva, "01/01/2023", "31/12/2023"));
		// 411000 gets 1200 from the invoice less 50 from the credit note: 1200 - 50 = 1150.
		assertEquals(1150, Societe.solde(ComptaUtils.getCompte("411000"), "01/01/2023", "31/12/2023"));
	}
}
