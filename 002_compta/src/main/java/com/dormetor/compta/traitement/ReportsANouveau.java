/*
 * Generates an exercice's opening balances from the closing balances of the exercice that contains
 * the day before it starts. The config defaults to today's exercice, and checkConfig requires one
 * to be chosen. edit asks before replacing existing reports, and again when income or expense
 * accounts still hold a balance. It then builds the reports in account order and saves them in one
 * transaction by updating the exercice. Each refusal, gap or error ends with a dialog and a null
 * result, and no file is ever produced.
 */
package com.dormetor.compta.traitement;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.model.DebitCredit;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.misc.ComptesSorter;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Writes the opening balances of the chosen exercice: one ReportANouveau per elementary account
 * of classes 1 to 5 whose closing balance in the exercice ending the day before is not zero, on
 * the side of that balance. The reports already stored for the exercice are replaced.
 */
public class ReportsANouveau extends CBasicReportHelper {

	public ReportsANouveau() {
		super(CClass.get("ReportsANouveau"));
	}

	@Override
	public String getActionName() {
		return "Générer les reports";
	}

	public boolean isAllowed() {
		// Only administrators may generate the reports.
		return ComptaUtils.hasDroits(M.Utilisateur.ENUM_ADMINISTATEUR);
	}

	@Override
	protected CObject createConfigObject() {
		CObject config = super.createConfigObject();
		config.setValue("exerciceId", ComptaUtils.getExercice(new Date()));
		return config;
	}

	@Override
	public CErrorContext checkConfig(CObject config, List<CObject> objects) {
		CErrorContext error = super.checkConfig(config, objects);
		// The missing-exercice error is added only when the base checks found nothing.
		if (error == null && config.getCurrentValue("exerciceId") == null) {
			error = new CErrorContext();
			error.addError(config.getCClass().getField("exerciceId"), "Choisissez l'exercice à ouvrir");
		}
		return error;
	}

	public File edit(CObject config, List<CObject> objects, ProgressHandler progress) {
		CObject exercice = (CObject) config.getCurrentValue("exerciceId");
		try {
			// The start date is cloned before addDay, so the exercice's own date object is not the
			// one shifted. A start on the 1st of a month gives the last day of the month before.
			Date veille = Utilities.addDay((Date) exercice.getDate("dateDebut").clone(), -1);
			CObject precedent = ComptaUtils.getExercice(veille);
			if (precedent == null) {
				UIUtilities.showErrorDialog(getConfigView(), "Aucun exercice ne se termine le " + Utilities.format(veille) + ", veille de l'exercice " + exercice.getName());
				return null;
			}
			// The question is asked only when reports already exist. Annuler stops before anything
			// is computed.
			if (exercice.getCObjectSet("reports").size() > 0 && !UIUtilities.showTwoButtonsDialog(getConfigView(),
					"Les reports de l'exercice " + exercice.getName() + " existent déjà, voulez-vous les remplacer ?", "Reports à nouveau", "Remplacer", "Annuler")) {
				return null;
			}

			progress.setText("Calcul des soldes de l'exercice " + precedent.getName());
			HashMap<CObject, DebitCredit> soldes = ResultatExploitation.getSoldes(precedent, true);
			// Cancellation is checked only once, after the balance calculation.
			if (progress.isCancelled()) {
				return null;
			}
			List<CObject> comptes = new ArrayList<CObject>();
			boolean resultatPasse = true;
			for (CObject compte : soldes.keySet()) {
				// The class is the first digit of the account number. Classes 1 to 5 receive
				// reports, a non-zero 6 or 7 means the result entry was not passed, and any other
				// class is ignored.
				char classe = compte.getString("numero").charAt(0);
				if (classe >= '1' && classe <= '5') {
					comptes.add(compte);
				} else if ((classe == '6' || classe == '7') && soldes.get(compte).getSolde() != 0) {
					resultatPasse = false;
				}
			}
			// Without the result entry, classes 6 and 7 are not settled and the reports do not balance.
			if (!resultatPasse && !UIUtilities.showTwoButtonsDialog(getConfigView(), "Les comptes de charges et de produits de l'exercice " + precedent.getName()
					+ " ne sont pas soldés : passez d'abord l'écriture de résultat. Générer quand même les reports ?", "Reports à nouveau", "Générer", "Annuler")) {
				return null;
			}
			CUtilities.sort(comptes, new ComptesSorter());

			CSimpleObjectSet reports = new CSimpleObjectSet(CClass.get("ReportANouveau"));
			for (CObject compte : comptes) {
				// A positive balance becomes a debit report and a negative one a credit report.
				// For example, -1200.5 gives montant 1200.5, sens credit and credit 1200.5.
				// Accounts with a zero balance get no report, so the count can be lower than the
				// number of accounts.
				double solde = soldes.get(compte).getSolde();
				if (solde != 0) {
					CObject report = new CObject(CClass.get("ReportANouveau"));
					report.setParent(exercice);
					report.setValue("compteId", compte);
					report.setValue("montant", Math.abs(solde));
					report.setValue("sens", solde > 0 ? M.ENUM_DEBIT : M.ENUM_CREDIT);
					report.setValue(solde > 0 ? "debit" : "credit", Math.abs(solde));
					reports.addObject(report);
				}
			}
			// Updating the composition deletes the former reports and creates the new ones.
			exercice.setValue("reports", reports);
			CTransaction t = new CTransaction();
			t.addUpdate(exercice);
			// The old reports are removed and the new ones created in this single transaction.
			CSession.getInstance().runTransaction(t);
			Dialogs.toaster(getConfigView(), reports.size() + " reports à nouveau créés pour l'exercice " + exercice.getName());
			return null;
		} catch (Exception e) {
			// Any exception in the steps above is caught here and shown in a dialog, so edit
			// always returns null.
			UIUtilities.showErrorDialog(getConfigView(), "Erreur lors de la génération des reports à nouveau", e);
			return null;
		}
	}
}
