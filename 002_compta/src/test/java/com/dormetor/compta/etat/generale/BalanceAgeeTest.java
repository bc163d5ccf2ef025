/*
 * Creates two client sub-accounts under root 411, posts three sales invoices with due dates and
 * one payment, and prints the aged balance of that root from 01/01/2023. The same config is
 * printed twice, first with the default date type and then with typeDate set to ECRITURE. Each
 * time the PDF text is matched for rows and totals.
 */
package com.dormetor.compta.etat.generale;

import static com.dormetor.compta.Societe.compte;
import static com.dormetor.compta.Societe.date;
import static com.dormetor.compta.Societe.ecriture;
import static com.dormetor.compta.Societe.exercice;
import static com.dormetor.compta.Societe.journal;
import static com.dormetor.compta.Societe.save;
import static com.dormetor.compta.Societe.texte;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.Societe;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.util.progress.ProgressHandler;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The aged balance files each line of the accounts under the root by its due date.
 */
class BalanceAgeeTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		Societe.close();
	}

	/**
	 * Posts one sales entry of the amount between the client and the sales account, and sets its
	 * due date before the save.
	 */
	private static void facture(CObject journal, String date, String echeance, CObject client, CObject ventes, double montant) {
		CObject ecriture = ecriture(journal, date, client, montant, 0, ventes, 0, montant);
		ecriture.setValue("echeance", date(echeance));
		save(ecriture);
	}

	@Test
	void balanceAgeeParEcheance() throws Exception {
		Societe.open(dir);
		exercice("01/01/2023", "31/12/2023");
		CObject vt = journal("VT");
		CObject racine = compte("411"), dupont = compte("411001"), durand = compte("411002");
		CObject ventes = compte("706000"), banque = compte("512000");
		facture(vt, "10/01/2023", "15/02/2023", dupont, ventes, 100);
		facture(vt, "05/01/2023", "20/01/2023", dupont, ventes, 40);
		facture(vt, "20/01/2023", "10/03/2023", durand, ventes, 250);
		// Payment of 40 on 25/01 between the bank and Dupont, with no due date.
		save(ecriture(vt, "25/01/2023", banque, 40, 0, dupont, 0, 40));

		BalanceAgee helper = new BalanceAgee();
		CObject config = new CObject(helper.getConfigClass());
		config.setValue("compteId", racine);
		config.setValue("date1", date("01/01/2023"));
		String texte = texte(helper.edit(config, null, new ProgressHandler(-1)));

		// Columns: January, February, March, after, total.
		assertTrue(texte.contains("\n40,00 100,00 0,00 0,00 140,00\n"), texte);
		// Durand's 250 falls due on 10/03, so it lands in the March column.
		assertTrue(texte.contains("\n0,00 0,00 250,00 0,00 250,00\n"), texte);
		// By due date, 40 + 100 in Dupont's row plus 250 in Durand's gives 390.
		assertTrue(texte.contains("Total 40,00 100,00 250,00 0,00 390,00"), texte);

		// The enum value is looked up on the config's field by its name, ECRITURE.
		config.setValue("typeDate", ((CEnumField) config.getCClass().getField("typeDate")).getValue("ECRITURE"));
		texte = texte(helper.edit(config, null, new ProgressHandler(-1)));
		// By entry date every line falls in January, and the three invoices less the payment give
		// 100 + 40 + 250 - 40 = 350.
		assertTrue(texte.contains("Total 350,00 0,00 0,00 0,00 350,00"), texte);
	}
}
