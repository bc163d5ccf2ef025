/*
 * Tests a newly opened company through its model rules. These cover the startup wizard filling
 * Compte from the chart, the checks that decide whether an entry is saved, analytic splits,
 * invoice totals and numbering, quote references, bank defaults, cheque remittances, and the
 * version update run at start. Each test gets a fresh company in its own temporary folder, opened
 * before it and closed after it. Most saves go through the local save helper, which returns the
 * check message instead of creating. A test can therefore assert both that an object was refused
 * and why.
 */
package com.dormetor.compta.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.M;
import com.dormetor.compta.Societe;
import com.dormetor.compta.ui.wizard.ComptaStartupWizard;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CQuery;
import com.dormetor.kit.model.CSession;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A local company as OmniCompta opens it: a ComptaSession on a SQLite base with the compta model
 * and its listeners.
 */
class ComptaCompanyTest {

	@TempDir
	Path dir;

	/**
	 * The company session of the running test, replaced before each test.
	 */
	private CSession session;

	@BeforeEach
	void openCompany() throws Exception {
		session = Societe.open(dir);
	}

	@AfterEach
	void closeCompany() throws Exception {
		Societe.close();
	}

	/**
	 * values alternate field name and value, so they must come in pairs. The object is created
	 * directly, with no check of its values.
	 */
	private CObject create(String cclass, Object... values) {
		CObject object = new CObject(CClass.get(cclass));
		for (int i = 0; i < values.length; i += 2)
			object.setValue((String) values[i], values[i + 1]);
		session.create(object);
		return object;
	}

	/**
	 * Depth-first search for the first button whose text is exactly this one. A match inside an
	 * earlier child wins over a later sibling, and null is returned when none matches.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	void wizardCopiesTheMinimumChartIntoCompte() throws Exception {
		// With no display the test is skipped, not failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the wizard is a window");
		CObject societe = session.query("Societe").get(0);
		ComptaStartupWizard[] wizard = new ComptaStartupWizard[1];
		// The wizard is built on the event thread. It is held in a one-slot array because a lambda
		// can only write through an effectively final reference.
		SwingUtilities.invokeAndWait(() -> wizard[0] = new ComptaStartupWizard(null, societe));
		// invokeLater is used here because setVisible on a modal dialog blocks until the dialog
		// closes, which would hang this thread inside invokeAndWait.
		SwingUtilities.invokeLater(() -> wizard[0].setVisible(true)); // modal, as OmniCompta shows it
		// The test polls until the dialog is showing, so the clicks below find its buttons laid
		// out.
		while (!wizard[0].isShowing())
			Thread.sleep(50);
		// the société page, then the chart page with its default choice, "Plan comptable minimum"
		SwingUtilities.invokeAndWait(() -> button(wizard[0].getContentPane(), "Suivant >").doClick());
		SwingUtilities.invokeAndWait(() -> button(wizard[0].getContentPane(), "Terminé").doClick());
		SwingUtilities.invokeAndWait(() -> wizard[0].dispose());

		// Counts the chart rows outside the general plan. The next assertions require exactly that
		// many Compte rows to exist after the wizard.
		int minimum = 0;
		for (CObject pcg : session.query("ComptePCG"))
			if (!pcg.getEnum("typePlan").equals(M.ComptePCG.ENUM_GENERAL))
				minimum++;
		// Requiring more than 100 stops the test from passing trivially when both counts are zero.
		assertTrue(minimum > 100);
		assertEquals(minimum, session.query("Compte").size());
		boolean clients = false;
		for (CObject compte : session.query("Compte"))
			clients |= "411".equals(compte.getString("numero"));
		assertTrue(clients, "411 Clients is in the minimum chart");
	}

	/** What CEditView.confirmEdit does: check, and create only when the check passes. */
	private String save(CObject object) {
		CErrorContext error = new CErrorContext();
		object.checkValues(error);
		// When the check fails, its message is returned and nothing is written. A null result
		// means the object was created.
		if (error.hasError())
			return error.getMessage();
		session.create(object);
		return null;
	}

	@Test
	void ecritureIsSavedOnlyBalancedAndInAnOpenPeriod() throws Exception {
		Societe.exercice("01/01/2023", "31/12/2023");
		CObject journal = Societe.journal("VT");
		CObject clients = Societe.compte("4110");
		CObject ventes = Societe.compte("7060");

		// 120 debit on 4110 against 120 credit on 7060, dated inside 2023: the entry is balanced
		// and in period, so there is no message.
		assertEquals(null, save(Societe.ecriture(journal, "15/03/2023", clients, 120, 0, ventes, 0, 120)));
		// The cache is cleared so that the counts come from the base, which proves the entry and
		// its two lines were written.
		session.clearCache();
		assertEquals(1, session.query("Ecriture").size());
		assertEquals(2, session.query("LigneEcriture").size());

		// 120 debit against 100 credit leaves a gap of 20, so this entry is refused as unbalanced.
		// The next entry balances but is dated 2024, outside the only exercice.
		String unbalanced = save(Societe.ecriture(journal, "16/03/2023", clients, 120, 0, ventes, 0, 100));
		assertTrue(unbalanced != null && unbalanced.contains("pas équilibrées"), unbalanced);
		String outside = save(Societe.ecriture(journal, "15/03/2024", clients, 120, 0, ventes, 0, 120));
		assertTrue(outside != null && outside.contains("période de saisie"), outside);
		// Neither refused entry was created.
		assertEquals(1, session.query("Ecriture").size());
	}

	@Test
	void analyticSplitIsSavedOnlyWhenItMakesUpItsLine() throws Exception {
		Societe.exercice("01/01/2023", "31/12/2023");
		CObject achats = Societe.compte("6070");
		// Only an account marked for analytics gets an analytic part on its lines.
		achats.setValue("gestionAnalytique", M.ENUM_OUI);
		session.update(achats);
		CObject atelier = create("CompteAnalytique", "numero", "A1");
		CObject ecriture = Societe.ecriture(Societe.journal("AC"), "15/03/2023", achats, 50, 0, Societe.compte("4010"), 0, 50);
		CObject ligne = ((CObjectSet) ecriture.getCurrentValue("lignes")).get(0);
		CObjectSet parts = (CObjectSet) ligne.getCurrentValue("ecrituresAnalytiques"); // one part, made by the line's listener
		assertEquals(M.ENUM_DEBIT, parts.get(0).getCurrentValue("sens")); // as its line, typed after the account
		parts.get(0).setValue("compteAnalytiqueId", atelier);
		parts.get(0).setValue("debit", 30.0);
		// The line is given as the part's parent before the part joins the line's set.
		CObject reste = new CObject(CClass.get("EcritureAnalytique"), ligne);
		reste.setValue("compteAnalytiqueId", atelier);
		reste.setValue("debit", 10.0);
		parts.addObject(reste);

		// The parts add up to 30 + 10 = 40 against a line of 50, so the save is refused. Raising
		// the second part to 20 gives 30 + 20 = 50, and the save passes.
		String split = save(ecriture);
		assertTrue(split != null && split.contains("somme des écritures analytiques"), split);
		reste.setValue("debit", 20.0);
		assertEquals(null, save(ecriture));
	}

	@Test
	void analyticSplitInCentsMakesUpItsLine() throws Exception {
		Societe.exercice("01/01/2023", "31/12/2023");
		CObject achats = Societe.compte("6070");
		achats.setValue("gestionAnalytique", M.ENUM_OUI);
		session.update(achats);
		// 1.20 is split as 0.40 three times. In doubles, 0.4 + 0.4 + 0.4 is 1.2000000000000002, so
		// this save passes only if the check accepts a gap below one cent.
		CObject ecriture = Societe.ecriture(Societe.journal("AC"), "15/03/2023", achats, 1.2, 0, Societe.compte("4010"), 0, 1.2);
		CObject ligne = ((CObjectSet) ecriture.getCurrentValue("lignes")).get(0);
		CObjectSet parts = (CObjectSet) ligne.getCurrentValue("ecrituresAnalytiques");
		parts.get(0).setValue("compteAnalytiqueId", create("CompteAnalytique", "numero", "A1"));
		parts.get(0).setValue("debit", 0.4);
		for (String numero : new String[] { "A2", "A3" }) { // 1.20 in three thirds
			CObject part = new CObject(CClass.get("EcritureAnalytique"), ligne);
			part.setValue("compteAnalytiqueId", create("CompteAnalytique", "numero", numero));
			part.setValue("debit", 0.4);
			parts.addObject(part);
		}
		assertEquals(null, save(ecriture));
	}

	@Test
	void factureTotalsComeFromItsElements() {
		// The exercice runs from the epoch to now, so an invoice dated today falls inside it.
		create("Exercice", "nom", "2023", "dateDebut", new Date(0), "dateFin", new Date());
		create("Journal", "numero", "VT", "nom", "Ventes");
		CObject client = create("Client", "nom", "Durand");
		// One category, whose tva is a rate of 20.0 created inline.
		CObject services = create("CategorieProduit", "nom", "Services", "tva", create("TauxTVA", "nom", "Normal", "taux", 20.0));
		CObject facture = new CObject(CClass.get("Facture"));
		facture.setValue("date", new Date());
		facture.setValue("client", client);
		// Elements of 200 and 50 give 250 before tax. 20% of 250 is 50, so the total is 300.
		for (double prix : new double[] { 200, 50 }) {
			CObject element = new CObject(CClass.get("ElementFacture"));
			facture.addToRelation("elements", element);
			element.setValue("produit", "Conseil");
			element.setValue("prix", prix);
			element.setValue("categorieId", services);
		}
		assertEquals(null, save(facture));
		session.clearCache();
		CObject stored = session.query("Facture").get(0);
		assertEquals(250.0, stored.getDouble("totalHT"));
		assertEquals(50.0, stored.getDouble("tva"));
		assertEquals(300.0, stored.getDouble("totalTTC"));
		assertFalse(stored.getString("reference") == null, "the reference generator numbered it");
	}

	@Test
	void ecrituresListedByDateComeWithTheirLines() {
		Societe.exercice("01/01/2023", "31/12/2023");
		CObject journal = Societe.journal("VT");
		CObject clients = Societe.compte("4110");
		CObject ventes = Societe.compte("7060");
		Societe.save(Societe.ecriture(journal, "16/03/2023", clients, 120, 0, ventes, 0, 120));
		Societe.save(Societe.ecriture(journal, "15/03/2023", clients, 80, 0, ventes, 0, 80));
		session.clearCache();
		CQuery query = new CQuery(CClass.get("Ecriture"));
		// The entries were saved out of date order, 16th then 15th. Whatever order the sort gives,
		// each entry must still bring its two lines.
		query.setOrderField(CClass.get("Ecriture").getField("date"), false);
		for (CObject ecriture : session.query(query))
			assertEquals(2, ((CObjectSet) ecriture.getCurrentValue("lignes")).size());
	}

	@Test
	void devisReferenceKeepsEveryDigitOfItsNumber() {
		CObject societe = session.query("Societe").get(0);
		// The next quote number is 12344 + 1 = 12345. It has five digits, and all of them must
		// stay in the reference despite the 4 in the schema.
		societe.setValue("schemaNumeroDevis", "D{numero%4}");
		societe.setValue("dernierDevis", 12344);
		session.update(societe);
		assertEquals("D12345", new DevisReferenceGenerator().getCreateId(new CObject(CClass.get("Devis"))));
	}

	@Test
	void aNewBankPlacesTheChequeAmountOnTheCheque() {
		CObject banque = new CObject(CClass.get("Banque"));
		CClass.get("Banque").firePreCreate(banque); // as CCreateAction makes it
		banque.setValue("nom", "Banque Durand");
		assertEquals(null, save(banque));
		session.clearCache();
		// 500pt and 710pt at 72 points per inch: 500 / 72 × 2.54 = 17.6cm and 710 / 72 × 2.54 =
		// 25.0cm.
		CObject montant = session.query("ParametreBanque").get(0);
		assertEquals(M.ParametreBanque.ENUM_EMPLACEMENT_MONTANT, montant.getEnum("nom"));
		assertEquals("17.6cm, 25.0cm", montant.getString("valeur")); // 500pt, 710pt
	}

	@Test
	void encaissementWithItsAmountTypedFirstIsChecked() {
		CObject remise = new CObject(CClass.get("RemiseCheque"));
		remise.setValue("montant", 240.0); // before the tiers, whose lines are then picked
		// The tiers is never set, so the check has to end in a message naming the tiers account.
		String error = save(remise);
		assertTrue(error != null && error.contains("Compte du tiers"), error);
	}

	@Test
	void aBaseOfAnEarlierBuildIsUpdatedToThisBuild() throws Exception {
		CObject societe = session.query("Societe").get(0);
		// A version of 0 marks the base as coming from an earlier build, so the update steps have
		// something to do.
		societe.setValue("version", 0);
		session.update(societe);
		// the start of OmniCompta, once the company is open (DormeTor.init)
		class Start extends DormeTor {
			void start() {
				setHandler(new OmniComptaHandler());
				session = CSession.getInstance();
				runUpdates();
			}
		}
		new Start().start();

		session.clearCache();
		// After the updates, the stored version is the running build's number.
		assertEquals(DormeTor.getVersionNumber(), session.query("Societe").get(0).getValue("version"));
		assertTrue(DormeTor.getVersionNumber() > 493, "a revision OmniComptaHandler.update knows as done");
	}
}
