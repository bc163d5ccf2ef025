/*
 * Produces the analytical balance PDF. It reads the period, entry type and both account ranges
 * from the report configuration, and BalanceAnalytiqueModel gathers the figures for the
 * balance-analytique template. For each group the adapter supplies the analytical account's number
 * and title, plus its balance table taken from the model's recap. Report-wide properties carry the
 * account list, the totals, the company and the titles.
 */
package com.dormetor.compta.etat.analytique;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.analytique.model.BalanceAnalytiqueModel;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CPdfGrouper;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Balance analytique
 */
public class BalanceAnalytique extends CBasicReportHelper {

	public BalanceAnalytique() {
		super(CClass.get("BalanceAnalytique"));
	}

	/**
	 * Defaults the period to the fiscal year that contains today; when no such year is found, the
	 * dates stay as the base configuration set them.
	 */
	@Override
	protected CObject createConfigObject() {
		CObject config = super.createConfigObject();
		CObject exercice = ComptaUtils.getExercice(new Date());
		if ( exercice != null ) {
			config.setValue("dateDebut", exercice.getDate("dateDebut"));
			config.setValue("dateFin", exercice.getDate("dateFin"));
		}
		return config;
	}
	
	public File edit(CObject config, List<CObject> objects, ProgressHandler progress) {
		try {
			Date debut = (Date) config.getCurrentValue("dateDebut");
			Date fin = (Date) config.getCurrentValue("dateFin");
			CEnumValue type = (CEnumValue) config.getCurrentValue("typeEcritures");
			CObject compteDebut = (CObject) config.getCurrentValue("compteDebutId");
			CObject compteFin = (CObject) config.getCurrentValue("compteFinId");
			CObject compteAnalytiqueDebut = (CObject) config.getCurrentValue("compteAnalytiqueDebutId");
			CObject compteAnalytiqueFin = (CObject) config.getCurrentValue("compteAnalytiqueFinId");

			// Budget figures are used only when the entry type equals the budget value; any other
			// value gives actual entries.
			final BalanceAnalytiqueModel model = new BalanceAnalytiqueModel(debut, fin, compteDebut,
					compteFin, compteAnalytiqueDebut, compteAnalytiqueFin, type
							.equals(M.ENUM_BUDGET));
				
			// No PDF is written when the model has nothing to show; the user gets a short notice
			// and null is returned.
			if (model.isEmpty()) {
				Dialogs.toaster(getConfigView(), "Aucun compte mouvementé sur cette période");
				return null;
			}
			
			File file = ComptaUtils.getPdfFile("balance-analytique.pdf");
			CPdfWriter pdf = new CPdfWriter("Balance analytique", file);
			
			String titre2 = AnalytiqueUtils.buildTitle(compteAnalytiqueDebut, compteAnalytiqueFin,
					compteDebut, compteFin);
			
			CTemplateAdapter helper = new CTemplateAdapter() {
				// Called with each group key, cast to an analytical account; the model built above
				// supplies that account's recap for the group's table.
				public void startGroup(CWriter writer, CPdfGrouper grouper, Object key) {
					CObject compteAnalytique = (CObject) key;
					writer.setProperty("numero", compteAnalytique.getString("numero"));
					writer.setProperty("intitule", compteAnalytique.getString("intitule"));
					writer.setProperty("comptes", model.getRecap(compteAnalytique)
							.getBalanceTableSource());
				}
			};

			helper.setProperty("comptesAnalytiques", model.getComptesAnalytiques());
			helper.setProperty("total", model.getTotalTableSource());
			helper.setProperty("societe", ComptaUtils.getSociete());
			helper.setProperty("titre", "Balance analytique");
			helper.setProperty("sousTitre", "période du " + Utilities.format(debut) + " au "
					+ Utilities.format(fin));
			helper.setProperty("sousTitre2", titre2);
			// Groups here never force a new page, unlike the account extract report, where this is
			// a configuration choice.
			helper.setProperty("pageBreak", Boolean.FALSE);
			
			pdf.writeTemplate("templates/pdf/balance-analytique.xml", helper, null);
			
			// Cancellation is checked only after the PDF is written, so a cancelled run still
			// leaves the file but returns null.
			if (!progress.isCancelled()) {
				return file;
			}
			return null;
		} catch (Exception e) {
			UIUtilities.showErrorDialog(getConfigView(),
					"Erreur lors de l'édition de la balance analytique", e);
			return null;
		}
	}

}
