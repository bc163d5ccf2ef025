/*
 * Builds a 2023 exercice and a 2024 exercice, an opening balance for 2023 and three entries. It
 * then runs the ReportsANouveau treatment for 2024 without its screen and checks the carried
 * balances reloaded from the base.
 */
package com.dormetor.compta.traitement;

import static com.dormetor.compta.Societe.compte;
import static com.dormetor.compta.Societe.ecriture;
import static com.dormetor.compta.Societe.exercice;
import static com.dormetor.compta.Societe.journal;
import static com.dormetor.compta.Societe.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dormetor.compta.M;
import com.dormetor.compta.Societe;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.util.progress.ProgressHandler;

import java.nio.file.Path;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The opening balances of an exercice are the closing balances of the one before.
 */
class ReportsANouveauTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		Societe.close();
	}

	@Test
	void reportsDesSoldesDeCloture() throws Exception {
		Societe.open(dir);
		CObject exercice2023 = exercice("01/01/2023", "31/12/2023");
		CObject exercice2024 = exercice("01/01/2024", "31/12/2024");
		CObject od = journal("OD");
		CObject capital = compte("101000"), client = compte("411000"), banque = compte("512000");
		CObject report = new CObject(CClass.get("ReportANouveau"));
		// This 5000 debit on the bank opens 2023, so it is part of 2023's closing balance.
		report.setValue("exerciceId", exercice2023.getInt("exerciceId"));
		report.setValue("compteId", banque);
		report.setValue("debit", 5000.0);
		save(report);
		// 2023's closing balances, computed as debit minus credit, are: 411000 = 1200, 512000 =
		// 5000 − 300.25 = 4699.75, and 101000 = −1200 + 300.25 = −899.75. The 10/01/2024 entry
		// lies inside 2024 and must not count.
		save(ecriture(od, "15/03/2023", client, 1200, 0, capital, 0, 1200));
		save(ecriture(od, "20/06/2023", capital, 300.25, 0, banque, 0, 300.25));
		save(ecriture(od, "10/01/2024", banque, 99, 0, capital, 0, 99));

		ReportsANouveau helper = new ReportsANouveau() {
			@Override
			public JComponent getConfigView() {
				// Outside the main frame, the messages go to its root pane.
				return null;
			}
		};
		CObject config = helper.createConfigObject();
		config.setValue("exerciceId", exercice2024);
		// A null result means the configuration is accepted.
		assertNull(helper.checkConfig(config, null));
		helper.edit(config, null, new ProgressHandler(-1));

		// The cache is cleared so that the exercice and its reports are read back from the base.
		CSession.getInstance().clearCache();
		CObject exercice = CSession.getInstance().get(CClass.get("Exercice"), exercice2024.getId());
		// Three reports, one for each account with a balance.
		assertEquals(3, exercice.getCObjectSet("reports").size());
		assertEquals(1200, ComptaUtils.getReport(exercice, ComptaUtils.getCompte("411000")).getSolde());
		assertEquals(4699.75, ComptaUtils.getReport(exercice, ComptaUtils.getCompte("512000")).getSolde());
		assertEquals(-899.75, ComptaUtils.getReport(exercice, ComptaUtils.getCompte("101000")).getSolde());
		// The negative balance of 101000 is stored in the credit direction.
		assertEquals(M.ENUM_CREDIT, ComptaUtils.getReportElementaire(exercice, ComptaUtils.getCompte("101000")).getEnum("sens"));
	}
}
