/*
 * Writes the income statement PDF by reusing BalanceModel and the balance template.
 * createConfigObject pre-fills the dates from the fiscal year that contains today. edit builds the
 * model over the whole chart with no root account, with movements on and operating result off. It
 * sets balance false and compteDeResultat true, so the shared template renders the charges,
 * produits and resultat part. Cancellation or an exception returns null.
 */
package com.dormetor.compta.etat.generale;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.model.BalanceModel;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.Date;
import java.util.List;

public class CompteDeResultat extends CBasicReportHelper {

	public CompteDeResultat() {
		super(CClass.get("CompteDeResultat"));
	}

	public boolean isAllowed() {
		return ComptaUtils.isEditionAllowed(M.Utilisateur.ENUM_COMPTEDERESULTAT);
	}

	@Override
	protected CObject createConfigObject() {
		CObject config = super.createConfigObject();

		// Date du jour
		CObject exercice = ComptaUtils.getExercice(new Date());
		// When no fiscal year covers today, the dates stay unset.
		if (exercice != null) {
			config.setValue("dateDebut", exercice.getDate("dateDebut"));
			config.setValue("dateFin", exercice.getDate("dateFin"));
		}

		return config;
	}

	public File edit(final CObject config, List<CObject> objects, ProgressHandler progress) {
		final Date debut = (Date) config.getCurrentValue("dateDebut");
		final Date fin = (Date) config.getCurrentValue("dateFin");

		try {
			// The arguments are, in order: no root account, movements on, operating result off,
			// matching the parameter order used in Balance.
			BalanceModel model = new BalanceModel(debut, fin, null, true, false, progress);
			// Unlike Balance, there is no empty-account check, so the template is written whatever
			// the model contains.
			if (progress.isCancelled()) {
				return null;
			}

			final File file = ComptaUtils.getPdfFile("compte-de-resultat.pdf");
			final CPdfWriter pdf = new CPdfWriter("Compte de résultat", file);
			// A plain adapter with no grouping or cell hooks, so no rows get a coloured
			// background.
			CTemplateAdapter helper = new CTemplateAdapter();

			helper.setProperty("balance", false);
			helper.setProperty("compteDeResultat", true);
			helper.setProperty("comptes", model.getComptes());
			// Uses the first Societe record from the session.
			helper.setProperty("societe", CSession.getInstance().query("Societe").get(0));
			helper.setProperty("titre", "Compte de résultat");
			helper.setProperty("sousTitre", "période du " + Utilities.format(debut) + " au " + Utilities.format(fin));
			helper.setProperty("charges", model.getCharges());
			helper.setProperty("produits", model.getProduits());
			helper.setProperty("resultat", model.getResultat());
			pdf.writeTemplate("templates/pdf/balance.xml", helper, null);

			// A cancellation during writing returns null instead of the file.
			if (!progress.isCancelled()) {
				return file;
			}
			return null;
		} catch (Exception e) {
			UIUtilities.showErrorDialog(getConfigView(), "Erreur lors de l'édition du compte de résultat", e);
			return null;
		}

	}

}
