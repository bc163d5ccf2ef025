/*
 * Writes an extract of the balance cumuls for one account over one fiscal year. createConfigObject
 * preselects the fiscal year that contains today. edit builds a CumulsCompteModel from the chosen
 * account and fiscal year, then passes its cumuls to the cumuls-compte template. The account name
 * and the fiscal year name are used as subtitles. Cancellation or an exception returns null.
 */
package com.dormetor.compta.etat.generale;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.model.CumulsCompteModel;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.Date;
import java.util.List;

public class CumulsCompte extends CBasicReportHelper {

	public CumulsCompte() {
		super(CClass.get("CumulsCompte"));
	}

	public boolean isAllowed() {
		return ComptaUtils.isEditionAllowed(M.Utilisateur.ENUM_CUMULSMENSUELS);
	}

	@Override
	protected CObject createConfigObject() {
		CObject config = super.createConfigObject();

		// Date du jour
		CObject exercice = ComptaUtils.getExercice(new Date());
		// Set with no null check, so when no fiscal year covers today the value given is null.
		config.setValue("exerciceId", exercice);

		return config;
	}

	public File edit(final CObject config, List<CObject> objects, ProgressHandler progress) {
		CObject compte = (CObject) config.getCurrentValue("compteId");
		CObject exercice = (CObject) config.getCurrentValue("exerciceId");

		try {
			// The model receives the progress handler, so cancellation is checked right after it
			// is built.
			CumulsCompteModel model = new CumulsCompteModel(compte, exercice, progress);
			if (progress.isCancelled()) {
				return null;
			}

			final File file = ComptaUtils.getPdfFile("cumuls-compte.pdf");
			final CPdfWriter pdf = new CPdfWriter("Cumuls compte", file);
			CTemplateAdapter helper = new CTemplateAdapter();

			helper.setProperty("societe", CSession.getInstance().query("Societe").get(0));
			helper.setProperty("titre", "Extrait des cumuls de balance");
			// The account name becomes the first subtitle and the fiscal year name the second.
			helper.setProperty("sousTitre", compte.getName());
			helper.setProperty("sousTitre2", exercice.getName());
			helper.setProperty("cumuls", model.getCumuls());

			pdf.writeTemplate("templates/pdf/cumuls-compte.xml", helper, null);

			// A cancellation during writing returns null instead of the file.
			if (!progress.isCancelled()) {
				return file;
			}
			return null;
		} catch (Exception e) {
			// Errors from model building or writing are shown in a dialog and give null.
			UIUtilities.showErrorDialog(getConfigView(), "Erreur lors de l'édition des cumuls", e);
			return null;
		}
	}

}
