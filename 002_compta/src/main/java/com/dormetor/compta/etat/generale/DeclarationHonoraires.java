/*
 * Writes the fees declaration PDF for one fiscal year, grouped by supplier. edit turns the config
 * options into a detail flag and an optional threshold, then builds a DeclarationHonorairesModel.
 * The supplier list and the grand total are set once on the adapter. For each group, startGroup
 * receives a supplier key and publishes that supplier's invoice table, and in summary mode its
 * total as well. Cancellation or an exception returns null.
 */
package com.dormetor.compta.etat.generale;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.model.DeclarationHonorairesModel;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CPdfGrouper;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.Date;
import java.util.List;

public class DeclarationHonoraires extends CBasicReportHelper {

	public DeclarationHonoraires() {
		super(CClass.get("DeclarationHonoraires"));
	}

	@Override
	protected CObject createConfigObject() {
		CObject config = super.createConfigObject();

		// Date du jour
		CObject exercice = ComptaUtils.getExercice(new Date());
		// The fiscal year that contains today, set even when none is found.
		config.setValue("exerciceId", exercice);

		return config;
	}

	public File edit(final CObject config, List<CObject> objects, ProgressHandler progress) {
		final CObject exercice = (CObject) config.getCurrentValue("exerciceId");
		CEnumValue detail = (CEnumValue) config.getCurrentValue("detail");
		CEnumValue sautDePage = (CEnumValue) config.getCurrentValue("sautDePage");
		CEnumValue exclureSousSeuil = (CEnumValue) config.getCurrentValue("exclureSousSeuil");
		Integer seuil = (Integer) config.getCurrentValue("seuilExclusion");

		// Captured as final so the anonymous adapter below can read it.
		final boolean avecDetail = detail.equals(M.ENUM_OUI);

		// The threshold is dropped only when the option is explicitly NON; a null option keeps the
		// value given, so seuilExclusion 1200 with NON sends null to the model.
		if (exclureSousSeuil != null && exclureSousSeuil.equals(M.ENUM_NON)) {
			seuil = null;
		}

		try {
			// The model receives the raw detail enum, not the boolean.
			final DeclarationHonorairesModel model = new DeclarationHonorairesModel(exercice, detail, seuil, progress);
			if (progress.isCancelled()) {
				return null;
			}

			final File file = ComptaUtils.getPdfFile("declaration-honoraires.pdf");
			final CPdfWriter pdf = new CPdfWriter("Déclaration honoraires", file);
			CTemplateAdapter helper = new CTemplateAdapter() {
				// The group key is cast to the supplier object whose invoices and total are looked
				// up in the model.
				public void startGroup(CWriter writer, CPdfGrouper grouper, Object key) {
					CObject fournisseur = (CObject) key;
					writer.setProperty("fournisseur", fournisseur);
					writer.setProperty("factures", model.getFacturesTableSource(fournisseur));
					// The supplier total is published only in summary mode, formatted to two
					// decimals.
					if (!avecDetail) {
						writer.setProperty("totalFournisseur", Utilities.format2(model.getRecap(fournisseur).getTotal()));
					}
				}
			};

			helper.setProperty("societe", ComptaUtils.getSociete());
			helper.setProperty("titre", "Déclaration des honoraires");
			helper.setProperty("sousTitre", exercice.getName());
			helper.setProperty("fournisseurs", model.getFournisseurs());
			// The grand total is formatted to two decimals with format2.
			helper.setProperty("totalHonoraires", Utilities.format2(model.getTotalHonoraires()));
			helper.setProperty("detail", avecDetail);
			helper.setProperty("pageBreak", sautDePage.equals(M.ENUM_OUI));

			pdf.writeTemplate("templates/pdf/declaration-honoraires.xml", helper, null);

			// A cancellation during writing returns null instead of the file.
			if (!progress.isCancelled()) {
				return file;
			}
			return null;
		} catch (Exception e) {
			UIUtilities.showErrorDialog(getConfigView(), "Erreur lors de l'édition de la déclaration", e);
			return null;
		}

	}

}
