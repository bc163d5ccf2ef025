package com.dormetor.compta.etat.generale;

import static com.dormetor.compta.Societe.compte;
import static com.dormetor.compta.Societe.date;
import static com.dormetor.compta.Societe.ecriture;
import static com.dormetor.compta.Societe.exercice;
import static com.dormetor.compta.Societe.journal;
import static com.dormetor.compta.Societe.save;
import static com.dormetor.compta.Societe.texte;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.M;
import com.dormetor.compta.Societe;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The etat paramétrable prints one row per line of the etat, its formula evaluated over the
 * period; checked: a title line with no formula, and a sumBetween total over a range of lines
 * that holds it.
 */
class EtatParametrableTest {

	@TempDir
	Path dir;

	// A failed run shows its error in a modal dialog, which would hold the test: it is closed at once.
	private final AWTEventListener fermeDialogues = event -> {
		if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JDialog dialog) {
			dialog.dispose();
		}
	};

	@AfterEach
	void close() throws Exception {
		Toolkit.getDefaultToolkit().removeAWTEventListener(fermeDialogues);
		Societe.close();
	}

	@Test
	void titreEtTotalDesLignesEntreDeux() throws Exception {
		Societe.open(dir);
		exercice("01/01/2023", "31/12/2023");
		CObject ha = journal("HA");
		CObject fournisseur = compte("401000");
		CObject achats = compte("601000"), fournitures = compte("606000"), locations = compte("613000");
		save(ecriture(ha, "10/02/2023", achats, 100, 0, fournisseur, 0, 100));
		save(ecriture(ha, "15/03/2023", fournitures, 30, 0, fournisseur, 0, 30));
		save(ecriture(ha, "20/04/2023", locations, 50, 0, fournisseur, 0, 50));

		CObject etat = new CObject(CClass.get("Etat"));
		etat.setValue("nom", "Achats et charges externes");
		CObjectSet lignes = new CSimpleObjectSet(CClass.get("LigneEtat"));
		etat.setValue("lignes", lignes);
		String[][] definitions = {{"Achats", "compte(601000)"}, {"Charges externes", ""},
				{"Fournitures", "compte(606000)"}, {"Locations", "compte(613000)"},
				{"Total", "core.sumBetween('l1', 'l4')"}};
		for (int i = 0; i < definitions.length; i++) {
			CObject ligne = new CObject(CClass.get("LigneEtat"));
			ligne.setParent(etat);
			ligne.setValue("numero", i + 1);
			ligne.setValue("libelle", definitions[i][0]);
			ligne.setValue("formule", definitions[i][1]);
			ligne.setValue("style", i == 1 ? M.LigneEtat.ENUM_GRAS : M.LigneEtat.ENUM_NORMAL);
			lignes.addObject(ligne);
		}
		save(etat);

		EtatParametrable helper = new EtatParametrable();
		CObject config = new CObject(helper.getConfigClass());
		config.setValue("dateDebut", date("01/01/2023"));
		config.setValue("dateFin", date("31/12/2023"));
		config.setValue("etatId", etat);
		Toolkit.getDefaultToolkit().addAWTEventListener(fermeDialogues, AWTEvent.WINDOW_EVENT_MASK);
		File pdf = helper.edit(config, null, new ProgressHandler(-1));
		assertNotNull(pdf, "l'édition a échoué");
		String texte = texte(pdf);

		// Columns: debit, credit, balance of the period, then at the end of the period.
		assertTrue(texte.contains("\nCharges externes\n"), texte);
		assertTrue(texte.contains("\nTotal 180,00 0,00 180,00 180,00 0,00 180,00\n"), texte);
	}
}
