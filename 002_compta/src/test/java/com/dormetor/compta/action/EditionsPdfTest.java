/*
 * Builds one SQLite company in a temporary directory for the whole class, with its Societe. Each
 * test then creates its own records in that shared base and asks an edit action for a PDF through
 * the action's first template. The PDF is read back with PDFBox. Three tests match the extracted
 * text against expected strings, and the cheque test instead captures where one line sits on the
 * page. Records from earlier tests stay in the base, so each test passes the records it prints
 * straight to createPdf.
 */
package com.dormetor.compta.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.impl.CSqLiteDataProvider;
import com.dormetor.util.Resources;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PDF editions of the Clients and Factures views (action "Editer"), written through the actions'
 * templates into a SQLite company, and read back as text.
 */
class EditionsPdfTest {

	/**
	 * Shared by every test and by create, and set once in openCompany, so a test run alone still
	 * gets the schema and the Societe.
	 */
	private static CSession session;

	@BeforeAll
	static void openCompany(@TempDir Path dir) {
		// @TempDir on a static @BeforeAll parameter gives one directory for the whole class, so
		// societe.db lasts until every test has run.
		session = new CSession(new CSqLiteDataProvider(dir.resolve("societe.db").toString()));
		session.setModel(CModel.parse(Resources.getInputStream("compta-model.xml")));
		// The schema must exist before any create; the Societe record gives the company heading
		// that the "ACME Conseil" check looks for.
		session.createShema();
		create("Societe", "nom", "ACME Conseil", "ville", "Paris");
	}

	/**
	 * Takes field name and value pairs, and each name must be a String; an odd number of values
	 * would read past the array. The object is stored before it is returned, so later records can
	 * refer to it.
	 */
	private static CObject create(String cclass, Object... values) {
		CObject object = new CObject(CClass.get(cclass));
		for (int i = 0; i < values.length; i += 2)
			object.setValue((String) values[i], values[i + 1]);
		session.create(object);
		return object;
	}

	/**
	 * Extracts the text of every page; try-with-resources closes the document even when extraction
	 * fails.
	 */
	private static String text(File pdf) throws Exception {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

	/**
	 * Locale.FRANCE gives a comma decimal, so 405.5 becomes "405,50 €"; no grouping flag is set,
	 * which the amounts used here, all below a thousand, do not need.
	 */
	private static String euros(double amount) {
		return String.format(Locale.FRANCE, "%.2f €", amount);
	}

	@Test
	void clientListShowsTheSelectedClients() throws Exception {
		CObject categorie = create("CategorieClient", "nom", "Entreprises");
		// The category is passed as the object itself, and the list is expected to print its name
		// right after the client's, as in "Dupont SARL Entreprises".
		CObject dupont = create("Client", "nom", "Dupont SARL", "cp", "69006", "ville", "Lyon", "categorieClientId", categorie);
		CObject martin = create("Client", "nom", "Martin SA", "mail", "compta@martin.test");
		ClientActions.EditClientAction action = new ClientActions.EditClientAction();

		// Both clients form the selection, printed through the action's first template.
		String text = text(action.createPdf(List.of(dupont, martin), action.getTemplates().get(0)));

		assertTrue(text.contains("ACME Conseil"), text);
		assertTrue(text.contains("Liste des clients"), text);
		assertTrue(text.contains("Dupont SARL Entreprises"), text);
		assertTrue(text.contains("69006 Lyon"), text);
		assertTrue(text.contains("Martin SA"), text);
		assertTrue(text.contains("compta@martin.test"), text);
	}

	@Test
	void factureShowsItsTotalsPerVatRate() throws Exception {
		CObject client = create("Client", "nom", "Durand et fils");
		CObject normal = create("CategorieProduit", "nom", "Services", "tva", create("TauxTVA", "nom", "Normal", "taux", 20.0));
		CObject reduit = create("CategorieProduit", "nom", "Livres", "tva", create("TauxTVA", "nom", "Réduit", "taux", 5.5));
		// The invoice is built in memory with its elements and stored by the single create below;
		// each element joins the "elements" relation before its values are set.
		CObject facture = new CObject(CClass.get("Facture"));
		facture.setValue("date", new Date());
		facture.setValue("client", client);
		// Each row holds product, price before tax and product category; the category carries the
		// VAT rate, 20 for Services and 5.5 for Livres.
		Object[][] lignes = {{"Conseil", 200.0, normal}, {"Suivi", 50.0, normal}, {"Guide", 100.0, reduit}};
		for (Object[] ligne : lignes) {
			CObject element = new CObject(CClass.get("ElementFacture"));
			facture.addToRelation("elements", element);
			element.setValue("produit", ligne[0]);
			element.setValue("prix", ligne[1]);
			element.setValue("categorieId", ligne[2]);
		}
		session.create(facture);
		// printed as the Factures list holds it once read from the base
		session.clearCache();
		// Only this test creates a Facture, so the first query result is the invoice just saved.
		facture = session.query("Facture").get(0);
		FactureActions.EditFactureAction action = new FactureActions.EditFactureAction();

		String text = text(action.createPdf(List.of(facture), action.getTemplates().get(0)));

		// Worked totals: HT 200 + 50 + 100 = 350; VAT at 20 % on the 250 of services is 50; VAT at
		// 5.5 % on the 100 of books is 5.5; TTC 350 + 50 + 5.5 = 405.5, printed "405,50 €".
		double ht = 200 + 50 + 100, tva20 = (200 + 50) * 0.20, tva55 = 100 * 0.055;
		assertTrue(text.contains("Durand et fils"), text);
		assertTrue(text.contains("Guide " + euros(100)), text);
		assertTrue(text.contains("Total HT " + euros(ht)), text);
		assertTrue(text.contains("TVA 20,00 % " + euros(tva20)), text);
		assertTrue(text.contains("TVA 5,50 % " + euros(tva55)), text);
		assertTrue(text.contains("Total TTC " + euros(ht + tva20 + tva55)), text);
	}

	@Test
	void lettreChequeSpellsTheAmountInWords() throws Exception {
		// The bank account, its journal and a Banque tied to that account come first, because the
		// supplier invoice refers to an entry of that journal as its payment entry.
		CObject compte = create("Compte", "numero", "512000", "intitule", "Banque");
		CObject journal = create("Journal", "numero", "BQ", "nom", "Banque", "compteBanque", compte);
		create("Banque", "nom", "Banque du test", "compte", compte);
		CObject fournisseur = create("Fournisseur", "nom", "Papeterie Martin");
		CObject ecriture = create("Ecriture", "journalId", journal, "date", new Date(), "libelle", "Règlement");
		CObject facture = create("FactureFournisseur", "intitule", "Fournitures", "fournisseurId", fournisseur, "totalTTC", 100.80,
				"modeReglement", M.ENUM_LETTRECHEQUE, "beneficiaire", fournisseur, "numeroReglement", "1", "ecritureReglementId", ecriture);
		FactureFournisseurActions.EditFactureFournisseurAction action = new FactureFournisseurActions.EditFactureFournisseurAction();

		String text = text(action.createPdf(List.of(facture), action.getTemplates().get(0)));

		// A TTC of 100.80 is written out as a hundred euros and eighty cents, and the words end
		// with an asterisk.
		assertTrue(text.contains("cent euros et quatre-vingts cents*"), text);
	}

	@Test
	void chequeTakesThePositionsOfTheSuppliersBank() throws Exception {
		CObject compte = create("Compte", "numero", "512100", "intitule", "Banque postale");
		CObject journal = create("Journal", "numero", "BP", "nom", "Banque postale", "compteBanque", compte);
		// The bank is built by hand so its position parameter joins the "parametres" relation
		// before the single create that stores both.
		CObject banque = new CObject(CClass.get("Banque"));
		banque.setValue("nom", "Banque postale");
		banque.setValue("compte", compte);
		CObject position = new CObject(CClass.get("ParametreBanque"));
		banque.addToRelation("parametres", position);
		position.setValue("nom", M.ParametreBanque.ENUM_EMPLACEMENT_BENEFICIAIRE);
		// The beneficiary position is stored as a text pair; the test checks the printed line's
		// top against the second value, 300.
		position.setValue("valeur", "100,300");
		session.create(banque);
		// The supplier's bank journal points to the bank account above, which is what ties the
		// payment to this Banque and its positions.
		CObject fournisseur = create("Fournisseur", "nom", "Imprimerie Durand", "journalBanqueId", journal);
		CObject reglement = create("Reglement", "date", new Date(), "fournisseurId", fournisseur, "montant", 80.0,
				"modeReglement", M.ENUM_LETTRECHEQUE);
		ReglementActions.EditReglementAction action = new ReglementActions.EditReglementAction();
		File pdf = action.createPdf(List.of(reglement), action.getTemplates().get(0));

		// the top of the beneficiary's line, in points from the top of the page
		float[] top = new float[1];
		try (PDDocument document = Loader.loadPDF(pdf)) {
			// Overriding writeString sees each line with the positions of its glyphs; getYDirAdj
			// of the first glyph is measured from the top of the page, and if several lines match,
			// the last one wins.
			new PDFTextStripper() {
				@Override
				protected void writeString(String line, List<TextPosition> positions) {
					if (line.contains("*****Imprimerie Durand*****"))
						top[0] = positions.get(0).getYDirAdj();
				}
			}.getText(document);
		}
		// The delta lets any top between 280 and 320 points pass.
		assertEquals(300, top[0], 20);
	}
}
