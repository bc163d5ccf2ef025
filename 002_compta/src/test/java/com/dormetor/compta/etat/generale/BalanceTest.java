/*
 * Builds its own ComptaSession on a SQLite file and creates a company, a 2023 exercice, a chart of
 * grouping and elementary accounts, and three entries in one journal. It then prints the balance
 * with the compte de résultat and checks the extracted text line by line.
 */
package com.dormetor.compta.etat.generale;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaSession;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.impl.CSqLiteDataProvider;
import com.dormetor.util.Resources;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The balance of the Etats view (Balance.edit with its config object) is written through
 * templates/pdf/balance.xml: one group per account class with its accounts and total row, the
 * general total, then the compte de résultat.
 */
class BalanceTest {

	@TempDir
	Path dir;

	/**
	 * Assigned at the start of the test; compte and ecriture both create through it, so it must be
	 * set before either is called.
	 */
	private CSession session;

	private CObject compte(String numero, String intitule, boolean elementaire) {
		CObject compte = new CObject(CClass.get("Compte"));
		compte.setValue("numero", numero);
		compte.setValue("intitule", intitule);
		// Only the elementary accounts receive entries here; the grouping ones (4 to 7, 60, 70)
		// appear as the class headings and totals.
		compte.setValue("type", elementaire ? M.Compte.ENUM_ELEMENTAIRE : M.Compte.ENUM_REGROUPEMENT);
		session.create(compte);
		return compte;
	}

	// lignes: compte, sens ("D" or "C"), montant, repeated
	private void ecriture(CObject journal, String date, String libelle, Object... lignes) throws Exception {
		CObject ecriture = new CObject(CClass.get("Ecriture"));
		ecriture.setValue("journalId", journal);
		ecriture.setValue("date", new SimpleDateFormat("dd/MM/yyyy").parse(date));
		ecriture.setValue("libelle", libelle);
		// The line set and each line are parented to the entry, and the set is stored as "lignes"
		// before one create saves the whole entry.
		CSimpleObjectSet set = new CSimpleObjectSet(CClass.get("LigneEcriture"));
		set.setParent(ecriture);
		// Steps by three; an argument count that is not a multiple of three would read past the
		// array.
		for (int i = 0; i < lignes.length; i += 3) {
			CObject ligne = new CObject(CClass.get("LigneEcriture"));
			ligne.setParent(ecriture);
			ligne.setValue("compteId", lignes[i]);
			ligne.setValue("libelle", libelle);
			ligne.setValue("montant", ((Number) lignes[i + 2]).doubleValue());
			// Any sens other than "D" becomes a credit.
			ligne.setValue("sens", lignes[i + 1].equals("D") ? M.ENUM_DEBIT : M.ENUM_CREDIT);
			set.addObject(ligne);
		}
		ecriture.setValue("lignes", set);
		session.create(ecriture);
	}

	@Test
	void balanceGroupsClassesWithTotals() throws Exception {
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		// The model is parsed from compta-model.xml and the schema created before any record is
		// made.
		session = new ComptaSession(new CSqLiteDataProvider(dir.resolve("societe.db").toString()));
		session.setModel(CModel.parse(Resources.getInputStream("compta-model.xml")));
		session.createShema();

		CObject societe = new CObject(CClass.get("Societe"));
		societe.setValue("nom", "Atelier Test");
		session.create(societe);
		CObject exercice = new CObject(CClass.get("Exercice"));
		exercice.setValue("nom", "2023");
		exercice.setValue("dateDebut", df.parse("01/01/2023"));
		exercice.setValue("dateFin", df.parse("31/12/2023"));
		session.create(exercice);
		compte("4", "Comptes de tiers", false);
		CObject clients = compte("411", "Clients", true);
		compte("5", "Comptes financiers", false);
		CObject banque = compte("512", "Banque", true);
		compte("6", "Charges", false);
		compte("60", "Achats", false);
		CObject fournitures = compte("606", "Fournitures", true);
		compte("7", "Produits", false);
		compte("70", "Ventes", false);
		CObject prestations = compte("706", "Prestations", true);
		CObject journal = new CObject(CClass.get("Journal"));
		journal.setValue("numero", "OD");
		journal.setValue("nom", "Opérations diverses");
		session.create(journal);
		// Three balanced entries of 1200, 1000 and 300, so each side of the balance totals 2500.
		ecriture(journal, "10/03/2023", "Facture 1", clients, "D", 1200, prestations, "C", 1200);
		ecriture(journal, "05/04/2023", "Règlement 1", banque, "D", 1000, clients, "C", 1000);
		ecriture(journal, "02/05/2023", "Fournitures", fournitures, "D", 300, banque, "C", 300);
		// Clearing the cache makes Balance read the entries back from the base.
		session.clearCache();

		CObject config = new CObject(CClass.get("Balance"));
		config.setValue("dateDebut", df.parse("01/01/2023"));
		config.setValue("dateFin", df.parse("31/12/2023"));
		config.setValue("compteDeResultat", M.ENUM_OUI);
		File file = new Balance().edit(config, null, new ProgressHandler(-1));

		assertNotNull(file);
		String text;
		try (PDDocument pdf = Loader.loadPDF(file)) {
			// French grouping uses a no-break space, as in "1 200,00"; replacing it with a plain
			// space lets the expected strings use ordinary spaces.
			text = new PDFTextStripper().getText(pdf).replace('\u00a0', ' ');
		}
		file.delete();
		// Worked lines: Clients 1200 - 1000 = 200; Banque 1000 - 300 = 700; charges are the 300 of
		// supplies and produits the 1200 of services, so the result is a profit of 1200 - 300 =
		// 900.
		String[] expected = {
				"Atelier Test", "Balance générale", "période du 01/01/2023 au 31/12/2023",
				"Compte 4 : Comptes de tiers",
				// numéro, intitulé, débit/crédit période, débit/crédit fin de période, solde débiteur
				"411 Clients 1 200,00 1 000,00 1 200,00 1 000,00 200,00",
				"4 Comptes de tiers 1 200,00 1 000,00 1 200,00 1 000,00 200,00",
				"512 Banque 1 000,00 300,00 1 000,00 300,00 700,00",
				"6 Charges 300,00 300,00 300,00",
				"7 Produits 1 200,00 1 200,00 1 200,00",
				"Total 2 500,00 2 500,00 2 500,00 2 500,00",
				"Total charges 300,00 300,00", "Total produits 1 200,00 1 200,00",
				"Résultat : bénéfice de 900,00 €" };
		for (String line : expected) {
			assertTrue(text.contains(line), "missing '" + line + "' in:\n" + text);
		}
	}
}
