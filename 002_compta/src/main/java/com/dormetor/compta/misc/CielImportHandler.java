package com.dormetor.compta.misc;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.view.CImportView;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.JLayout;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Imports the entries of a Ciel Compta export in the XIMPORT format (XIMPORT.TXT, Windows text,
 * one row per entry line). The columns below, in this order, are read at fixed widths, or split
 * on tabs when the row holds a tab:
 * <pre>
 *  column               width  positions
 *  N° de mouvement          5      1-5
 *  Code journal             2      6-7
 *  Date d'écriture          8      8-15    DDMMYYYY
 *  Date d'échéance          8     16-23    DDMMYYYY, or blank
 *  N° de pièce             12     24-35
 *  N° de compte            11     36-46
 *  Libellé                 25     47-71
 *  Montant                 13     72-84    positive, decimal point or comma
 *  Sens                     1     85       D debit, C credit
 *  N° de pointage          12     86-97    ignored
 *  Code analytique          6     98-103   or blank
 *  Libellé du compte       34    104-137   title of an account created here
 *  Euro                     1    138       ignored
 * </pre>
 * Consecutive rows with the same mouvement number make one Ecriture, which takes the journal,
 * date, échéance, pièce and libellé of its first row. Every entry must balance and pass its
 * checks (date in an open entry period). Journals, accounts and analytic accounts are looked up
 * by number; a missing one is created when the option is checked, otherwise the import stops.
 * Nothing is saved when an error is found.
 */
public class CielImportHandler implements CImportView.CImportHandler {

	private static final int[] WIDTHS = {5, 2, 8, 8, 12, 11, 25, 13, 1, 12, 6, 34, 1};

	private JPanel panel;
	private JCheckBox create;
	private HashMap<String, CObject> cache;
	private CTransaction transaction;

	public String getName() {
		return "Ciel Compta (écritures)";
	}

	public String getIcon() {
		return null;
	}

	public JComponent getCustomConfigView() {
		if (panel == null) {
			panel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 5));
			panel.setOpaque(false);
			create = new JCheckBox("Créer les journaux et comptes absents", true);
			panel.add(create);
			panel.add(new CLabel("<html>Fichier XIMPORT.TXT exporté par Ciel Compta : les lignes de même numéro de mouvement forment une écriture, "
					+ "qui doit être équilibrée et datée dans une période de saisie ouverte. Aucune écriture n'est créée si une erreur est trouvée.</html>"));
		}
		return panel;
	}

	public void importFile(File file, ProgressHandler handler) throws Exception {
		List<String> rows = Files.readAllLines(file.toPath(), Charset.forName("windows-1252"));
		cache = new HashMap<String, CObject>();
		transaction = new CTransaction();
		List<CObject> ecritures = new ArrayList<CObject>();
		List<String> mouvements = new ArrayList<String>();
		CObject ecriture = null;
		handler.setMax(rows.size());
		handler.setText("Lecture des écritures");
		for (int i = 0; i < rows.size(); i++) {
			if (handler.isCancelled()) {
				return;
			}
			handler.setProgress(i);
			if (rows.get(i).trim().length() == 0) {
				continue;
			}
			String[] f = split(rows.get(i));
			try {
				if (ecriture == null || !f[0].equals(mouvements.get(mouvements.size() - 1))) {
					ecriture = createEcriture(f);
					ecritures.add(ecriture);
					mouvements.add(f[0]);
				}
				addLigne(ecriture, f);
			} catch (Exception e) {
				throw new Exception("ligne " + (i + 1) + " : " + e.getMessage());
			}
		}
		if (ecritures.size() == 0) {
			throw new Exception("aucune écriture dans le fichier");
		}
		// EcritureListener checks the balance and the entry period.
		for (int i = 0; i < ecritures.size(); i++) {
			CErrorContext error = new CErrorContext();
			ecritures.get(i).checkValues(error);
			if (error.hasError()) {
				throw new Exception("mouvement " + mouvements.get(i) + " : " + error.getMessage());
			}
			transaction.addCreate(ecritures.get(i));
		}
		handler.setText("Création des écritures");
		CSession.getInstance().runTransaction(transaction);
		Dialogs.toaster(ecritures.size() + " écritures importées");
	}

	/**
	 * Trimmed columns; missing trailing columns are empty.
	 */
	private String[] split(String row) {
		String[] f = new String[WIDTHS.length];
		String[] tabs = row.indexOf('\t') >= 0 ? row.split("\t", -1) : null;
		int pos = 0;
		for (int i = 0; i < f.length; i++) {
			if (tabs != null) {
				f[i] = i < tabs.length ? tabs[i] : "";
			} else {
				f[i] = pos < row.length() ? row.substring(pos, Math.min(row.length(), pos + WIDTHS[i])) : "";
				pos += WIDTHS[i];
			}
			f[i] = f[i].trim();
		}
		return f;
	}

	private CObject createEcriture(String[] f) throws Exception {
		Date date = parseDate(f[2]);
		CObject ecriture = new CObject(CClass.get("Ecriture"));
		// The journal sets default lines, so the lines set is replaced afterwards.
		ecriture.setValue("journalId", resolve("Journal", "journal", f[1], "nom", ""));
		ecriture.setValue("date", date);
		ecriture.setValue("echeance", f[3].length() > 0 ? parseDate(f[3]) : null);
		ecriture.setValue("piece", f[4].length() > 0 ? f[4] : null);
		ecriture.setValue("libelle", f[6]);
		ecriture.setValue("lignes", new CSimpleObjectSet(CClass.get("LigneEcriture")));
		return ecriture;
	}

	private void addLigne(CObject ecriture, String[] f) throws Exception {
		double montant;
		try {
			montant = Double.parseDouble(f[7].replace(',', '.'));
		} catch (NumberFormatException e) {
			throw new Exception("montant '" + f[7] + "' incorrect");
		}
		CEnumValue sens = "D".equalsIgnoreCase(f[8]) ? M.ENUM_DEBIT : M.ENUM_CREDIT;
		CObject ligne = new CObject(CClass.get("LigneEcriture"));
		// The parent comes first: setting the account reads the entry for the analytic date.
		ligne.setParent(ecriture);
		ligne.setValue("compteId", resolve("Compte", "compte", f[5], "intitule", f[11]));
		ligne.setValue("libelle", f[6]);
		ligne.setValue("sens", sens);
		ligne.setValue("montant", montant);
		if (f[10].length() > 0) {
			CObject analytique = new CObject(CClass.get("EcritureAnalytique"));
			analytique.setParent(ligne);
			analytique.setValue("montant", montant);
			analytique.setValue("sens", sens);
			analytique.setValue("libelle", f[6]);
			analytique.setValue("compteAnalytiqueId", resolve("CompteAnalytique", "compte analytique", f[10], "intitule", ""));
			analytique.setValue("dateEcriture", ecriture.getCurrentValue("date"));
			analytique.setValue("compteId", ligne.getCurrentValue("compteId"));
			analytique.setValue("journalId", ecriture.getCurrentValue("journalId"));
			CSimpleObjectSet analytiques = new CSimpleObjectSet(analytique);
			analytiques.setParent(ligne);
			ligne.setValue("ecrituresAnalytiques", analytiques);
		}
		((CObjectSet) ecriture.getCurrentValue("lignes")).addObject(ligne);
	}

	/**
	 * Journal, account or analytic account of that number; a missing one is created in the import
	 * transaction when the option is checked.
	 */
	private CObject resolve(String cclass, String label, String numero, String nameField, String name) throws Exception {
		if (numero.length() == 0) {
			throw new Exception("numéro de " + label + " absent");
		}
		CObject object = cache.get(cclass + "/" + numero);
		if (object == null) {
			object = cclass.equals("Journal") ? ComptaUtils.getJournal(numero)
					: cclass.equals("Compte") ? ComptaUtils.getCompte(numero) : ComptaUtils.getCompteAnalytique(numero);
			if (object == null) {
				if (!create.isSelected()) {
					throw new Exception(label + " " + numero + " inconnu");
				}
				object = new CObject(CClass.get(cclass));
				object.setValue("numero", numero);
				object.setValue(nameField, name.length() > 0 ? name : numero);
				if (cclass.equals("Compte")) {
					object.setValue("type", M.Compte.ENUM_ELEMENTAIRE);
				}
				CErrorContext error = new CErrorContext();
				object.checkValues(error);
				if (error.hasError()) {
					throw new Exception(label + " " + numero + " : " + error.getMessage());
				}
				transaction.addCreate(object);
			}
			cache.put(cclass + "/" + numero, object);
		}
		return object;
	}

	private Date parseDate(String s) throws Exception {
		Date date = Utilities.parse(s, "ddMMyyyy");
		if (date == null) {
			throw new Exception("date '" + s + "' incorrecte");
		}
		return date;
	}
}
