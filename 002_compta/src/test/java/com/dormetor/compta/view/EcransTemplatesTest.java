/*
 * Opens a company in a temporary directory and installs a bare application object whose prefs hold
 * the working period. It stores one client, one supplier and one piece of each kind, then builds
 * the Factures, Devis, Factures fournisseurs and Immobilisations screens on the event thread. For
 * each screen it reads the first list row's label texts through the table renderer and the
 * selected object's values from the edit form, and compares them with what was stored. The
 * application reference is set before any screen is built and cleared after each test, before the
 * company closes.
 */
package com.dormetor.compta.view;

import static com.dormetor.compta.Societe.date;
import static com.dormetor.compta.Societe.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.M;
import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.Societe;
import com.dormetor.compta.misc.ComptaPrefs;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.view.CClassCompositeCellRenderer;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.CObjectView;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

/**
 * The screens drawn from templates/ui (Factures, Devis, Factures fournisseurs, Immobilisations)
 * open on a company and show its objects: each row through the list template, the selected
 * object through the form template.
 */
class EcransTemplatesTest {

	/**
	 * JUnit gives each test a fresh directory, which Societe.open uses as the company's storage.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		// The static application references are cleared first, so no later test sees this test's
		// instance.
		setApp(null);
		Societe.close();
	}

	/** The running application (its frame unbuilt), whose prefs hold the working period. */
	private static void setApp(OmniCompta app) throws Exception {
		// Both classes declare a static field named self, so setting each one makes either lookup
		// see the same object, or null when clearing.
		for (Class<?> c : new Class<?>[] { OmniCompta.class, DormeTor.class }) {
			Field self = c.getDeclaredField("self");
			self.setAccessible(true);
			self.set(null, app);
		}
	}

	/**
	 * Values come as name/value pairs, so ("date", d, "intitule", "Site web") sets two fields. A
	 * non-null line class adds one "Maintenance" line priced 1000.0 to a fresh "elements" set,
	 * with the piece as its parent.
	 */
	private static CObject piece(String cclass, String produitClass, Object... values) {
		CObject object = new CObject(CClass.get(cclass));
		for (int i = 0; i < values.length; i += 2)
			object.setValue((String) values[i], values[i + 1]);
		if (produitClass != null) {
			CObjectSet produits = new CSimpleObjectSet(CClass.get(produitClass));
			object.setValue("elements", produits);
			CObject produit = new CObject(CClass.get(produitClass));
			produit.setParent(object);
			produit.setValue("produit", "Maintenance");
			produit.setValue("prix", 1000.0);
			produits.addObject(produit);
		}
		return save(object);
	}

	/** The texts of the list cell of the first row, as the renderer draws it. */
	private static String cellule(CListDetailView view) {
		// The cast holds only if the screen renders CObject cells with a composite template
		// renderer.
		CClassCompositeCellRenderer renderer = (CClassCompositeCellRenderer) view.getListView().getTable().getDefaultRenderer(CObject.class);
		// The returned height is dropped; the call passes the first row's object, and the writer's
		// view read next is expected to hold that row's texts.
		renderer.getRowHeight(view.getModel().get(0));
		return textes(renderer.getTemplateWriter().getView(), new StringBuilder()).toString();
	}

	/**
	 * Walks the component tree depth first and appends each label's text with tags removed,
	 * followed by '|'. A null text is skipped, but an empty or tag-only text still adds a lone
	 * '|'.
	 */
	private static StringBuilder textes(Component c, StringBuilder out) {
		if (c instanceof JLabel && ((JLabel) c).getText() != null)
			out.append(((JLabel) c).getText().replaceAll("<[^>]*>", "")).append('|');
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				textes(child, out);
		return out;
	}

	/**
	 * Looks up the field by name in the class of the form's template and returns the value its
	 * field view holds.
	 */
	private static Object champ(CListDetailView view, String field) {
		CObjectView form = view.getEditView().getObjectView();
		return form.getFieldView(CClass.get(form.getTemplate().getCClass()).getField(field)).getValue();
	}

	@Test
	void ecransMontrentLeursObjets() throws Exception {
		Societe.open(dir);
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		// allocateInstance creates the object without running any constructor, so no frame is
		// built and every field keeps its default until prefs is set below.
		OmniCompta app = (OmniCompta) ((Unsafe) unsafe.get(null)).allocateInstance(OmniCompta.class);
		Field prefs = DormeTor.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(app, new ComptaPrefs("compta"));
		setApp(app);
		CObject client = save(newObject("Client", "nom", "Dupont SARL"));
		CObject fournisseur = save(newObject("Fournisseur", "nom", "Bureau Vallée"));
		// The single 1000.0 line is what the list row shows as "1.000,00".
		piece("Facture", "ElementFacture", "date", date("11/03/2024"), "intitule", "Site web", "client", client);
		piece("Devis", "ElementDevis", "date", date("01/02/2024"), "intitule", "Maintenance", "client", client, "etat", M.Devis.ENUM_ENVOYE);
		piece("FactureFournisseur", "ElementFactureFournisseur", "date", date("01/04/2024"), "intitule", "Papier", "reference", "BV-7781", "fournisseurId", fournisseur);
		CObject immo = piece("Immobilisation", null, "nom", "Serveur", "typeAmortissement", M.Immobilisation.ENUM_DEGRESSIF, "dureeAmortissement", 5);

		// invokeAndWait runs the screens on the event thread and rethrows any failed assertion
		// wrapped, so the test fails.
		SwingUtilities.invokeAndWait(() -> {
			CListDetailView factures = new FacturesView();
			assertEquals("1|11/03/2024|Dupont SARL|1.000,00|Site web|", cellule(factures));
			assertEquals(client, champ(factures, "client"));
			assertEquals(1, ((CObjectSet) champ(factures, "elements")).size());
			assertEquals("1|01/02/2024|Dupont SARL|1.000,00|Maintenance|Envoyé|", cellule(new DevisView()));
			CListDetailView facturesFournisseurs = new FacturesFournisseursView();
			assertEquals("Bureau Vallée|01/04/2024|Papier|1.000,00|BV-7781|||", cellule(facturesFournisseurs));
			assertEquals(fournisseur, champ(facturesFournisseurs, "fournisseurId"));
			CListDetailView immobilisations = new ImmobilisationsView();
			assertEquals(immo, immobilisations.getEditView().getObjectView().getValue());
			// This value is not set by piece; the form derives it from ENUM_DEGRESSIF and
			// dureeAmortissement 5.
			assertEquals(1.75, champ(immobilisations, "coefficient"));
		});
	}

	/**
	 * Sets a single field and leaves the object unsaved; callers save it.
	 */
	private static CObject newObject(String cclass, String field, Object value) {
		CObject object = new CObject(CClass.get(cclass));
		object.setValue(field, value);
		return object;
	}
}
