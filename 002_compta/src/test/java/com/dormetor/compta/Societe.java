package com.dormetor.compta;

import com.dormetor.compta.misc.ComptaSession;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.impl.CSqLiteDataProvider;
import com.dormetor.ui.Dialogs;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Date;

import javax.swing.JInternalFrame;

/**
 * A company on a SQLite file, opened as OmniCompta does (ComptaSession over CSqLiteDataProvider,
 * the model of compta-model.xml with its listeners, every table created), with helpers that save
 * rows through the session after the model's checks.
 */
public final class Societe {

	private static boolean resources;

	private Societe() {
	}

	public static CSession open(Path dir) throws Exception {
		if (!resources) {
			// OmniCompta.initResources
			Resources.addResourceFile("calm");
			Resources.addResourceFile("compta");
			// The toasts show on the main frame's root pane; a frame needs no display.
			Dialogs.setRoot(new JInternalFrame());
			resources = true;
		}
		CModel model = CModel.parse(new File("src/main/resources/compta-model.xml"));
		ComptaSession session = new ComptaSession(null);
		session.setDataProvider(new CSqLiteDataProvider(dir.resolve("societe.db").toString()));
		CSession.setInstance(session);
		// CObjectSet takes the cache of the session open when it loads: in the program, its one company's.
		Field cache = CObjectSet.class.getDeclaredField("cache");
		cache.setAccessible(true);
		cache.set(null, session.getCache());
		session.setModel(model);
		session.createShema();
		resetPeriodes();
		CObject societe = new CObject(CClass.get("Societe"));
		societe.setValue("nom", "Test");
		session.create(societe);
		return session;
	}

	/** Closes the company opened last. */
	public static void close() throws Exception {
		CSession.getInstance().close();
		resetPeriodes();
	}

	/** The open periods are cached for the run of the program, which opens one company. */
	private static void resetPeriodes() throws Exception {
		Field periodes = ComptaUtils.class.getDeclaredField("periodes");
		periodes.setAccessible(true);
		periodes.set(null, null);
	}

	public static Date date(String ddMMyyyy) {
		return Utilities.parse(ddMMyyyy);
	}

	/** Saves the object after its checks, failing on the first error. */
	public static CObject save(CObject object) {
		CErrorContext error = new CErrorContext();
		object.checkValues(error);
		if (error.hasError()) {
			throw new IllegalStateException(error.getMessage());
		}
		CSession.getInstance().create(object);
		return object;
	}

	public static CObject compte(String numero) {
		CObject compte = new CObject(CClass.get("Compte"));
		compte.setValue("numero", numero);
		compte.setValue("intitule", "Compte " + numero);
		if (numero.length() < 4) {
			compte.setValue("type", M.Compte.ENUM_REGROUPEMENT);
		}
		return save(compte);
	}

	public static CObject journal(String numero) {
		CObject journal = new CObject(CClass.get("Journal"));
		journal.setValue("numero", numero);
		journal.setValue("nom", "Journal " + numero);
		return save(journal);
	}

	/** An exercice open for entries over its whole length. */
	public static CObject exercice(String debut, String fin) {
		CObject exercice = new CObject(CClass.get("Exercice"));
		exercice.setValue("dateDebut", date(debut));
		exercice.setValue("dateFin", date(fin));
		exercice.setValue("debutSaisie", date(debut));
		exercice.setValue("finSaisie", date(fin));
		return save(exercice);
	}

	/** An entry of lines given as account, debit, credit (0 for none), not yet saved. */
	public static CObject ecriture(CObject journal, String date, Object... lignes) {
		CObject ecriture = new CObject(CClass.get("Ecriture"));
		ecriture.setValue("journalId", journal);
		ecriture.setValue("date", date(date));
		ecriture.setValue("libelle", "Ecriture du " + date);
		CObjectSet set = new CSimpleObjectSet(CClass.get("LigneEcriture"));
		ecriture.setValue("lignes", set);
		for (int i = 0; i < lignes.length; i += 3) {
			CObject ligne = new CObject(CClass.get("LigneEcriture"));
			ligne.setParent(ecriture);
			ligne.setValue("compteId", lignes[i]);
			ligne.setValue("libelle", ecriture.getString("libelle"));
			double debit = ((Number) lignes[i + 1]).doubleValue();
			double credit = ((Number) lignes[i + 2]).doubleValue();
			ligne.setValue(debit != 0 ? "debit" : "credit", debit != 0 ? debit : credit);
			set.addObject(ligne);
		}
		return ecriture;
	}

	/** Debit minus credit of the account's lines over the dates, result entries included. */
	public static double solde(CObject compte, String debut, String fin) {
		CObjectSet lignes = ComptaUtils.getLignesEcritures(compte, date(debut), date(fin), null);
		return Utilities.round(lignes.sum("debit") - lignes.sum("credit"));
	}

	/** The text of a PDF, page after page, with plain spaces for the no-break ones of the amounts. */
	public static String texte(File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
		}
		reader.close();
		return text.toString().replace('\u00a0', ' ').replace('\u202f', ' ');
	}
}
