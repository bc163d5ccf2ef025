/*
 * Prints the general ledger of the Etats view for a range of accounts and checks which account
 * numbers appear in the text. It also checks that a run started with no config object checks its
 * form on the Swing event thread.
 */
package com.dormetor.compta.etat.generale;

import static com.dormetor.compta.Societe.compte;
import static com.dormetor.compta.Societe.date;
import static com.dormetor.compta.Societe.ecriture;
import static com.dormetor.compta.Societe.exercice;
import static com.dormetor.compta.Societe.journal;
import static com.dormetor.compta.Societe.save;
import static com.dormetor.compta.Societe.texte;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.Societe;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.util.progress.ProgressHandler;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The general ledger of the Etats view, from the start account to the end account.
 */
class GrandLivreTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		Societe.close();
	}

	@Test
	void grandLivreDuCompteAuCompte() throws Exception {
		Societe.open(dir);
		exercice("01/01/2023", "31/12/2023");
		CObject od = journal("OD");
		CObject fournisseurs = compte("401000"), clients = compte("411000"), banque = compte("512000"), ventes = compte("706000");
		// The three entries touch all four accounts, so each one could be printed if the range let
		// it through.
		save(ecriture(od, "10/03/2023", clients, 1200, 0, ventes, 0, 1200));
		save(ecriture(od, "05/04/2023", banque, 1000, 0, clients, 0, 1000));
		save(ecriture(od, "02/05/2023", fournisseurs, 300, 0, banque, 0, 300));

		GrandLivre helper = new GrandLivre();
		CObject config = new CObject(helper.getConfigClass());
		config.setValue("dateDebut", date("01/01/2023"));
		config.setValue("dateFin", date("31/12/2023"));
		// 411000 to 512000 takes in the clients and bank accounts, leaving 401000 below and 706000
		// above.
		config.setValue("compteDebut", clients);
		config.setValue("compteFin", banque);
		String texte = texte(helper.edit(config, null, new ProgressHandler(-1)));

		assertTrue(texte.contains("Grand livre général"), texte);
		assertTrue(texte.contains("411000") && texte.contains("512000"), texte);
		assertFalse(texte.contains("401000") || texte.contains("706000"), texte);
	}

	@Test
	void editStartedFromThePanelChecksItsFormOnTheEventThread() throws Exception {
		Societe.open(dir);
		// A one-element array lets the anonymous subclass record a value that the test reads
		// afterwards.
		boolean[] onEventThread = new boolean[1];
		GrandLivre helper = new GrandLivre() {
			@Override
			public CErrorContext checkConfig(CObject config, List<CObject> objects) {
				onEventThread[0] = SwingUtilities.isEventDispatchThread();
				return super.checkConfig(config, objects);
			}
		};
		// The config view is built and placed in a frame on the event thread, as a panel would
		// hold it.
		SwingUtilities.invokeAndWait(() -> new JFrame().getContentPane().add(helper.getConfigView()));

		// ReportPanel.editDoc runs it on a thread of its own; the empty dates stop it
		helper.edit(null, new ProgressHandler(-1));

		// checkConfig ran on the event dispatch thread even though edit was called from the test
		// thread.
		assertTrue(onEventThread[0]);
	}
}
