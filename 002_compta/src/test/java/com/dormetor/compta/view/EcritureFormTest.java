package com.dormetor.compta.view;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dormetor.compta.M;
import com.dormetor.compta.Societe;
import com.dormetor.compta.misc.ComptaPrefs;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.ui.EcritureView;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.CObjectView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Ecriture form of Saisie, confirmed in creation (CEditView.confirmEdit writes the form into
 * the object before its checks), keeps the lines typed under the journal chosen, and shows in the
 * list with a line left without account; confirmed in modification, it stores the amounts changed
 * on the lines and on their analytic entries. The Encaissement form keeps the lines picked;
 * continued without any, it stores its entry. The Devis form stores the totals of the lines added
 * to its list, also when an edit of a stored one is cancelled after its list saved lines on their
 * own.
 */
class EcritureFormTest {

	@TempDir
	Path dir;

	/** The running application, for the preferences the lines read (its frame unbuilt). */
	private static void application(DormeTor app) throws Exception {
		Field self = DormeTor.class.getDeclaredField("self");
		self.setAccessible(true);
		self.set(null, app);
		if (app != null) {
			Field prefs = DormeTor.class.getDeclaredField("prefs");
			prefs.setAccessible(true);
			prefs.set(app, new ComptaPrefs("compta"));
		}
	}

	/**
	 * Opens the stored Ecriture in the form as read after a restart, does the edit on each of its
	 * lines and confirms it as CEditView.confirmEdit saves.
	 */
	private static void modifyAndConfirm(CSession session, Consumer<CObject> edit) throws Exception {
		session.clearCache();
		CObject ecriture = session.query("Ecriture").get(0);
		CObjectView form = new CObjectView();
		form.setCClass(CClass.get("Ecriture"));
		form.setValue(ecriture);
		form.setEditable(true);
		((CObjectSet) ecriture.getCurrentValue("lignes")).toList().forEach(edit);
		form.updateValues(CEditView.EditMode.EDIT);
		CTransaction transaction = new CTransaction();
		transaction.addUpdate(ecriture);
		session.runTransaction(transaction);
		session.clearCache();
	}

	@AfterEach
	void close() throws Exception {
		application(null);
		Societe.close();
	}

	@Test
	void confirmingANewEcritureKeepsItsLines() throws Exception {
		Societe.open(dir);
		application(new DormeTor());
		Societe.exercice("01/01/2026", "31/12/2026");
		CObject ecriture = Societe.ecriture(Societe.journal("VT"), "15/12/2026",
				Societe.compte("4110"), 100, 0, Societe.compte("7060"), 0, 100);
		CObjectView form = new CObjectView();
		form.setCClass(CClass.get("Ecriture"));
		form.setValue(ecriture);
		form.setEditable(true);

		form.updateValues(CEditView.EditMode.CREATE);
		assertEquals(2, ((CObjectSet) ecriture.getCurrentValue("lignes")).size());
		assertNull(ComptaUtils.isEcritureEquilibree(ecriture));
	}

	@Test
	void anEcritureWithALineLeftWithoutAccountShowsInTheList() throws Exception {
		Societe.open(dir);
		Societe.exercice("01/01/2026", "31/12/2026");
		CObject ecriture = Societe.save(Societe.ecriture(Societe.journal("VT"), "15/12/2026",
				Societe.compte("4110"), 100, 0, Societe.compte("7060"), 0, 60, null, 0, 40));

		assertDoesNotThrow(() -> new EcritureView().setEcriture(ecriture)); // a row of the Saisie list
	}

	@Test
	void modifyingASavedEcritureStoresItsLines() throws Exception {
		CSession session = Societe.open(dir);
		application(new DormeTor());
		Societe.exercice("01/01/2026", "31/12/2026");
		CObject achats = Societe.compte("6070");
		Societe.save(Societe.ecriture(Societe.journal("AC"), "15/03/2026",
				achats, 100, 0, Societe.compte("4011"), 0, 100));
		// what the amount fields of the lines do on focus lost
		modifyAndConfirm(session, ligne -> ligne.setValue(ligne.getCurrentValue("debit") != null ? "debit" : "credit", 200.0));
		assertEquals(200.0, Societe.solde(achats, "01/01/2026", "31/12/2026"));
	}

	@Test
	void modifyingTheAnalyticSplitOfASavedEcritureStoresIt() throws Exception {
		CSession session = Societe.open(dir);
		application(new DormeTor());
		Societe.exercice("01/01/2026", "31/12/2026");
		CObject achats = Societe.compte("6063");
		achats.setValue("gestionAnalytique", M.ENUM_OUI);
		session.update(achats);
		CObject ecriture = Societe.ecriture(Societe.journal("AC"), "15/03/2026",
				achats, 50, 0, Societe.compte("4011"), 0, 50);
		CObject ligne = ((CObjectSet) ecriture.getCurrentValue("lignes")).get(0);
		CObjectSet parts = (CObjectSet) ligne.getCurrentValue("ecrituresAnalytiques");
		parts.addObject(new CObject(CClass.get("EcritureAnalytique"), ligne));
		for (int i = 0; i < 2; i++) {
			CObject compte = new CObject(CClass.get("CompteAnalytique"));
			compte.setValue("numero", i == 0 ? "A100" : "B200");
			parts.get(i).setValue("compteAnalytiqueId", Societe.save(compte));
			parts.get(i).setValue("debit", i == 0 ? 30.0 : 20.0);
		}
		Societe.save(ecriture);
		// what the amount fields of the lines and of the parts do on focus lost
		modifyAndConfirm(session, l -> {
			l.setValue(l.getCurrentValue("debit") != null ? "debit" : "credit", 60.0);
			for (CObject part : (CObjectSet) l.getCurrentValue("ecrituresAnalytiques")) {
				part.setValue("debit", part.getDouble("debit") == 30.0 ? 35.0 : 25.0);
			}
		});
		assertEquals(60.0, session.query("EcritureAnalytique").sum("montant"));
	}

	@Test
	void encaissementFormKeepsTheLinesPicked() throws Exception {
		Societe.open(dir);
		application(new DormeTor());
		Societe.exercice("01/01/2026", "31/12/2026");
		CObject client = Societe.compte("4111");
		Societe.save(Societe.ecriture(Societe.journal("VT"), "10/03/2026",
				client, 240, 0, Societe.compte("7060"), 0, 240));
		CObject remise = new CObject(CClass.get("RemiseCheque"));
		CObjectView form = new CObjectView();
		form.setCClass(CClass.get("RemiseCheque"));
		form.setValue(remise);
		form.setEditable(true);

		remise.setValue("compteId", client); // its one open line is picked
		form.updateValues(CEditView.EditMode.CREATE);
		CErrorContext error = new CErrorContext();
		remise.checkValues(error);
		assertEquals(1, ((CObjectSet) remise.getCurrentValue("lignes")).size());
		assertEquals(240.0, remise.getCurrentValue("montant"));
	}

	@Test
	void encaissementContinuedWithoutLinesStoresItsEcriture() throws Exception {
		CSession session = Societe.open(dir);
		Societe.exercice("01/01/2026", "31/12/2026");
		CObject banque = Societe.compte("5121");
		CObject journal = Societe.journal("BQ");
		journal.setValue("compteBanque", banque);
		session.update(journal);
		CObject remise = new CObject(CClass.get("RemiseCheque"));
		remise.setValue("journalId", journal);
		remise.setValue("date", Societe.date("20/03/2026"));
		remise.setValue("compteId", Societe.compte("4112"));
		remise.setValue("libelle", "Encaissement chèque");
		remise.setValue("piece", "1234567");
		remise.setValue("montant", 150.0);

		// "Continuer sans rapprocher": no line picked, then endCreate
		Method creerRemise = RemiseChequesView.class.getDeclaredMethod("creerRemise", CObject.class);
		creerRemise.setAccessible(true);
		assertNull(creerRemise.invoke(new RemiseChequesView(), remise));
		assertEquals(150.0, Societe.solde(banque, "01/01/2026", "31/12/2026"));
	}

	@Test
	void confirmingANewDevisStoresTheTotalsOfItsLines() throws Exception {
		Societe.open(dir);
		CObject client = new CObject(CClass.get("Client"));
		client.setValue("nom", "Durand");
		Societe.save(client);
		CObject devis = new CObject(CClass.get("Devis"));
		devis.setValue("date", Societe.date("15/12/2026"));
		devis.setValue("client", client);
		CObjectView form = new CObjectView();
		form.setCClass(CClass.get("Devis"));
		form.setValue(devis);
		form.setEditable(true);
		// each line as CCreateAction makes it in the list of the form, then adds it to the list
		CListDetailView produits = (CListDetailView) form.getFieldView(CClass.get("Devis").getField("elements"));
		for (Object[] ligne : new Object[][] { { 300.0, 20.0 }, { 20.0, 5.5 } }) {
			CObject taux = new CObject(CClass.get("TauxTVA"));
			taux.setValue("nom", "TVA " + ligne[1]);
			taux.setValue("taux", ligne[1]);
			CObject categorie = new CObject(CClass.get("CategorieProduit"));
			categorie.setValue("nom", "Produits à " + ligne[1]);
			categorie.setValue("tva", Societe.save(taux));
			CObject element = new CObject(CClass.get("ElementDevis"), devis);
			element.setValue("produit", "Produit à " + ligne[1]);
			element.setValue("prix", ligne[0]);
			element.setValue("categorieId", Societe.save(categorie));
			produits.getModel().addObject(element);
		}

		form.updateValues(CEditView.EditMode.CREATE);
		Societe.save(devis);
		CSession.getInstance().clearCache();
		CObject stored = CSession.getInstance().query("Devis").get(0);
		assertEquals(320.0, stored.getDouble("totalHT"));
		assertEquals(61.1, stored.getDouble("tva"));
		assertEquals(381.1, stored.getDouble("totalTTC"));
	}

	@Test
	void cancellingAStoredDevisStoresTheTotalsOfTheLinesItsListSaved() throws Exception {
		CSession session = Societe.open(dir);
		CObject client = new CObject(CClass.get("Client"));
		client.setValue("nom", "Durand");
		CObject taux = new CObject(CClass.get("TauxTVA"));
		taux.setValue("nom", "TVA 20");
		taux.setValue("taux", 20.0);
		CObject categorie = new CObject(CClass.get("CategorieProduit"));
		categorie.setValue("nom", "Services");
		categorie.setValue("tva", Societe.save(taux));
		Societe.save(categorie);
		CObject devis = new CObject(CClass.get("Devis"));
		devis.setValue("date", Societe.date("15/12/2026"));
		devis.setValue("client", Societe.save(client));
		for (int i = 0; i < 2; i++) {
			CObject ligne = new CObject(CClass.get("ElementDevis"));
			devis.addToRelation("elements", ligne);
			ligne.setValue("prix", 300.0);
			ligne.setValue("categorieId", categorie);
		}
		Societe.save(devis);
		session.clearCache();
		devis = session.query("Devis").get(0);
		CEditView form = new CEditView(CClass.get("Devis"));
		form.setModel(devis);
		form.edit(); // "Modifier"

		// what the Créer and the delete of the list of the form save on their own
		CObject ajout = new CObject(CClass.get("ElementDevis"), devis);
		ajout.setValue("prix", 100.0);
		ajout.setValue("categorieId", categorie);
		Societe.save(ajout);
		session.delete(((CObjectSet) devis.getCurrentValue("elements")).get(0));
		form.cancelEdit(); // "Annuler"
		session.clearCache();
		CObject stored = session.query("Devis").get(0);
		assertEquals(400.0, stored.getDouble("totalHT"));
		assertEquals(80.0, stored.getDouble("tva"));
		assertEquals(480.0, stored.getDouble("totalTTC"));
	}
}
