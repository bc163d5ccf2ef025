/*
 * Adapts the generic spreadsheet import to accounting data. The constructor registers relation
 * binders so that columns holding account, journal or analytic account codes or labels resolve to
 * related objects, and the overridden hooks adjust individual values. LigneEcriture rows are not
 * saved one by one: createObjectWithValues collects them in the pending ecriture field, and
 * maybeCreateEcriture saves that entry once it balances, when the 'Id écriture' value changes, or
 * in importDone. importStarted switches analytic handling off and importDone switches it back on.
 * The check box built in getCustomConfigView decides whether entries are validated and
 * balance-checked, so that view must be created before lines are imported.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.M;
import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.misc.CielImportHandler;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.CImportView;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.JLayout;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComptaImportView extends CImportView {

	@Override
	protected String[] getCClasses() {
		// Ecriture is not in the list because entries are built from imported LigneEcriture rows.
		return new String[] {"Compte", "Journal", "LigneEcriture", "CompteAnalytique", "EcritureAnalytique", "Exercice", "ReportANouveau", "Fournisseur"};
	}

	@Override
	protected List<CImportHandler> getCustomImportHandlers() {
		return Arrays.asList(new CielImportHandler());
	}
	
	public ComptaImportView() {
		CClass eaclass = CClass.get("EcritureAnalytique");
		CClass caclass = CClass.get("CompteAnalytique");
		CClass cclass = CClass.get("Compte");
		CClass jclass = CClass.get("Journal");
		
		CRelationField caField = (CRelationField) eaclass.getField("compteAnalytiqueId");
		
		// Each relation field gets two binders, a code field and a label field, so a related
		// object can be matched from either kind of column.
		addRelationBinder(caField, caclass.getField("numero"));
		addRelationBinder(caField, caclass.getField("intitule"));
		
		CRelationField cacField = (CRelationField) eaclass.getField("compteId");
		
		addRelationBinder(cacField, cclass.getField("numero"));
		addRelationBinder(cacField, cclass.getField("intitule"));
		
		CRelationField eajField = (CRelationField) eaclass.getField("journalId");
		
		addRelationBinder(eajField, jclass.getField("numero"));
		addRelationBinder(eajField, jclass.getField("nom"));

		CRelationField cbField = (CRelationField) jclass.getField("compteBanque");
		
		addRelationBinder(cbField, cclass.getField("numero"));
		addRelationBinder(cbField, cclass.getField("intitule"));
		
		CClass eclass = CClass.get("Ecriture");
		
		CRelationField jField = (CRelationField) eclass.getField("journalId");
		
		addRelationBinder(jField, jclass.getField("numero"));
		addRelationBinder(jField, jclass.getField("nom"));
		
		CClass lclass = CClass.get("LigneEcriture");
		
		CRelationField cField = (CRelationField) lclass.getField("compteId");
		
		addRelationBinder(cField, cclass.getField("numero"));
		addRelationBinder(cField, cclass.getField("intitule"));
		
		CClass rclass = CClass.get("ReportANouveau");

		CRelationField ccField = (CRelationField) rclass.getField("compteId");

		addRelationBinder(ccField, cclass.getField("numero"));
		addRelationBinder(ccField, cclass.getField("intitule"));
	
		CClass exclass = CClass.get("Exercice");
		
		CField eField = rclass.getField("exerciceId");
		// exerciceId is read as a plain CField, so this overload is given the target class
		// Exercice explicitly.
		addRelationBinder(eField, exclass, exclass.getField("nom"));
		addRelationBinder(eField, exclass, exclass.getField("exerciceId"));
		
		CClass fclass = CClass.get("Fournisseur");
		
		CRelationField cf = (CRelationField) fclass.getField("compteId");
		addRelationBinder(cf, cclass.getField("numero"));
		addRelationBinder(cf, cclass.getField("intitule"));
		
		CRelationField cfa = (CRelationField) fclass.getField("compteAchatId");
		addRelationBinder(cfa, cclass.getField("numero"));
		addRelationBinder(cfa, cclass.getField("intitule"));

		CRelationField cft = (CRelationField) fclass.getField("compteTvaId");
		addRelationBinder(cft, cclass.getField("numero"));
		addRelationBinder(cft, cclass.getField("intitule"));
	}

	@Override
	protected boolean isReady(File file) {
		boolean ready = super.isReady(file);
		if (ready) { 
			CObject user = OmniCompta.getComptaInstance().getUser();
			if (user != null) {
				// When a user is logged in but lacks the administrator right, any delete mode
				// other than NoDelete stops the import before it starts.
				if (! user.hasEnum("droits", M.Utilisateur.ENUM_ADMINISTATEUR)) {
					if (this.deleteCurrent.getSelectedItem() != DeleteType.NoDelete) {
						Dialogs.toaster("Vous devez être administrateur pour effacer des données");
						return false;
					}
				}
			}
		}
		// Drops any entry left pending by an earlier run so its lines are not mixed into this one;
		// this happens even when the import is refused.
		ecriture = null;
		return ready;
	}

	@Override
	protected CObject createObject(CClass cclass) {
		CObject obj = super.createObject(cclass);
		if (cclass.getId().equals("Compte")) {
			// Clears whatever dateOuverture the base object carries, so imported accounts have an
			// opening date only when a column provides one.
			obj.setValue("dateOuverture", null);
		}
		return obj;
	}

	@Override
	protected Object updateValue(CField field, String value) {
		// Maps yes/no answers for the account type to its codes, ignoring case: "non" becomes "E"
		// and "Oui" becomes "R". Any other value goes to the base conversion unchanged.
		if (field.getId().equals("type") && field.getCClass().getId().equals("Compte")) {
			if ("N".equalsIgnoreCase(value) || "NON".equalsIgnoreCase(value)) {
				return "E";
			}
			if ("O".equalsIgnoreCase(value) || "OUI".equalsIgnoreCase(value)) {
				return "R";
			}
		}
		return super.updateValue(field, value);
	}

	/**
	 * Entry being filled from consecutive LigneEcriture rows, with its lines in the "lignes" set;
	 * null when no entry is pending.
	 */
	private CObject ecriture;
	
	@Override
	protected CErrorContext createObjectWithValues(CClass cclass, HashMap<CField, String> values) {
		boolean createDone = false;
		if (cclass.getId().equals("ReportANouveau")) {
			CClass rclass = CClass.get("ReportANouveau");
			CField dfield = rclass.getField("debit");
			CField cfield = rclass.getField("credit");
			// A zero debit or credit is removed so the field is left unset rather than stored as
			// 0. For example, debit "0" with credit "150" keeps only the credit.
			if (values.containsKey(dfield)) {
				double d = ((Double) dfield.convert(values.get(dfield))).doubleValue();
				if (d == 0) {
					values.remove(dfield);
				}
			}
			if (values.containsKey(cfield)) {
				double d = ((Double) cfield.convert(values.get(cfield))).doubleValue();
				if (d == 0) {
					values.remove(cfield);
				}
			}
			return super.createObjectWithValues(cclass, values);
		}
		if (cclass.getId().equals("LigneEcriture")) {
			CClass eclass = CClass.get("Ecriture");
			CClass leclass = CClass.get("LigneEcriture");

			String idEcriture = values.get(leclass.getField("ecritureId"));
			if (idEcriture != null && ecriture != null) {
				System.out.println("newId="+idEcriture+" ecritureId="+ecriture.getCurrentValueAsString("ecritureId"));
				if (ecriture.getCurrentValueAsString("ecritureId").equals("20636")) {
					System.out.println("beug");
				}
				// A new 'Id écriture' value closes the pending entry, which is saved or rejected
				// as complete. If it is rejected, the error is returned for the current row and
				// that row is not added. createDone stops a second save attempt further down.
				if (! ecriture.getCurrentValueAsString("ecritureId").equals(idEcriture)) {
					CErrorContext error = maybeCreateEcriture(true);
					if (error != null) {
						return error;
					}
					createDone = true;
				}
			}
			// The first row of an entry supplies its header: the journal comes from lienJournal
			// through the relation binder, and date, piece and echeance come from their link
			// columns. The row's own libelle also becomes the entry libelle. Later rows of the
			// same entry do not change the header.
			if (ecriture == null) {
				ecriture = new CObject(CClass.get("Ecriture"));
				CField jfield = eclass.getField("journalId");
				ecriture.setValue(jfield, this.bind((CRelationField) jfield, values.get(leclass.getField("lienJournal"))));
				ecriture.setValue("lignes", new CSimpleObjectSet(CClass.get("LigneEcriture")));
				CField dfield = eclass.getField("date");
				ecriture.setValue(dfield, dfield.convert(updateValue(dfield, values.get(leclass.getField("lienDate")))));
				CField pfield = eclass.getField("piece");
				ecriture.setValue(pfield, pfield.convert(updateValue(pfield, values.get(leclass.getField("lienPiece")))));
				CField lfield = eclass.getField("libelle");
				ecriture.setValue(lfield, lfield.convert(updateValue(lfield, values.get(leclass.getField("libelle")))));
				CField efield = eclass.getField("echeance");
				ecriture.setValue(efield, efield.convert(updateValue(efield, values.get(leclass.getField("lienEcheance")))));
				if (idEcriture != null) {
					// Stored as an int, so a non-numeric 'Id écriture' makes Integer.parseInt
					// throw NumberFormatException.
					ecriture.setValue("ecritureId", Integer.parseInt(idEcriture));
				}
			}
			CObject ligne = new CObject(CClass.get("LigneEcriture"));
			// The link columns describe the entry, not the line, so they are removed before the
			// remaining cells are copied onto the line.
			values.remove(cclass.getField("lienDate"));
			values.remove(cclass.getField("lienJournal"));
			values.remove(cclass.getField("lienPiece"));
			values.remove(cclass.getField("lienEcheance"));
			for (CField field : values.keySet()) {
				String value = values.get(field);
				// Each cell goes through updateValue and then the field's convert, the same path
				// used for the header fields.
				Object val = updateValue(field, value);
				Object converted = field.convert(val);
				ligne.setValue(field, converted);
			}
			((CObjectSet) ecriture.getCurrentValue("lignes")).addObject(ligne);
			if (check.isSelected()) {
				CErrorContext error = this.checkObject(ligne);
				if (error != null) {
					// A failing line discards the whole pending entry, including the lines already
					// added to it.
					ecriture = null;
					return error;
				}
			}
			// Without an 'Id écriture' column, the entry is saved as soon as the ComptaUtils.sum
			// of its lines reaches 0. A first line that leaves a non-zero sum keeps the entry
			// pending, and the line that brings the sum to 0 triggers the save. With an id column,
			// saving waits for the id to change or for importDone.
			if (!createDone && idEcriture == null) {
				CErrorContext error = maybeCreateEcriture(false);
				if (error != null) {
					return error; 
				}
			}
			return null;
		}
		return super.createObjectWithValues(cclass, values);
	}

	@Override
	protected void importStarted() { 
		File f = getFile();
		Utilities.getFileBasename(f);
		// The error report sits next to the source file, named from its base name plus
		// "-errors.xls", and is passed through Utilities.getNextFile before use.
		File errorFile = new File(f.getParent(), Utilities.getFileBasename(f)+"-errors.xls");
		errorFile = Utilities.getNextFile(errorFile, false);
		setErrorsFile(errorFile);
		// Analytic handling stays off for the whole run; importDone turns it back on.
		ComptaUtils.setGestionAnalytiqueEnabled(false);
	}
	
	@Override
	protected void importDone() {
		if (ecriture != null) {
			// No further row follows, so the last pending entry is closed as complete. There is no
			// row to attach an error to, so any failure is shown in a dialog.
			CErrorContext error = maybeCreateEcriture(true);
			if (error != null) {
				Dialogs.error(this, "Erreur import dernière écriture :\n" + error.getMessage());
			}
		}
		ComptaUtils.setGestionAnalytiqueEnabled(true);
	}
	
	/**
	 * complete tells that no more line comes for the entry: unbalanced, it is then dropped and
	 * reported rather than kept for the next lines.
	 */
	private CErrorContext maybeCreateEcriture(boolean complete) {
		CObjectSet lignes = (CObjectSet) ecriture.getCurrentValue("lignes");
		// A sum of exactly 0 is treated as a balanced entry.
		double sum = ComptaUtils.sum(lignes.toList());
		if (check.isSelected()) {
			if (sum == 0) {
				CErrorContext eerror = checkObject(ecriture);
				if (eerror != null) {
					ecriture = null;
					return eerror;
				}
				CSession.getInstance().create(ecriture);
				ecriture = null;
			} else if (complete) {
				ecriture = null;
				return new CErrorContext("Ecriture non équilibrée (écart de " + Utilities.format2(sum) + ")");
			} else if (lignes.size() > 1000) {
				System.out.println("houston on a un problème");
			}
		} else {
			// With validation off, the entry is saved whatever its balance, which is how
			// unbalanced entries can be imported.
			CSession.getInstance().create(ecriture);
			ecriture = null;
		} 
		return null;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (getCClass() != null && "LigneEcriture".equals(getCClass().getId())) {
			if (!check.isSelected()) {
				// Without validation, maybeCreateEcriture(false) saves each row as its own entry
				// unless lines are grouped by 'Id écriture', so that column must be bound.
				if (!isFieldBinded(CClass.get("LigneEcriture").getField("ecritureId"))) {
					Dialogs.toaster(this, "Impossible de faire un import sans vérification sans associer 'Id écriture'");
					return;
				}
			}
		} 
		super.actionPerformed(e);
	}
	
	@Override
	protected void deleteCurrentObjects(CClass cclass, DeleteType deleteType, ProgressHandler progress) {
		if (cclass.getId().equals("LigneEcriture")) {
			// Lines are imported through their entries, so existing Ecriture objects are deleted
			// first with the same delete type, followed by the lines themselves.
			super.deleteCurrentObjects(CClass.get("Ecriture"), deleteType, progress);
		}
		super.deleteCurrentObjects(cclass, deleteType, progress);
	}
	
	private JCheckBox check;
	private JPanel customPanel;
	
	@Override
	protected JComponent getCustomConfigView(CClass cclass) {
		// The panel and check box are built once, on the first call for any class, and the box
		// starts selected. Only LigneEcriture shows the panel.
		if (customPanel == null) {
			customPanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 5));
			customPanel.setOpaque(false);
			check = new JCheckBox("Vérifier les écritures", true);
			check.setToolTipText("<html>Si vous ne sélectionnez pas cette option il faut que la colonne 'Id écriture' soit associée.<br/>Cela autorise l'import d'écriture non équilibrée.</html>");
			customPanel.add(check);
			customPanel.add(new CLabel("<html>Si vous associez le champs 'Id écriture' il permet de regrouper les lignes, sinon les écritures sont créées lorsqu'elles sont équilibrées</html>"));
		}
		return cclass.getId().equals("LigneEcriture") ? customPanel : null;
	}
	
	public void bindColumn(String sourceColumn, String targetField) {
		// Looks up the source column by its header text and the target column by the field's name,
		// then links the two positions.
		Integer src = getColumnsBinder().getSourceColumns().indexOf(sourceColumn);
		CField field = getCClass().getField(targetField);
		Integer target = getColumnsBinder().getTargetColumns().indexOf(field.getName());
		getColumnsBinder().addBinding(src, target);
	}
}
