/*
 * Produces the cumulative totals PDF by account pair, ordered either general then analytical or
 * analytical then general. The edition type from the configuration picks the order, and
 * CumulsAnalytiqueModel computes the rows over the two account ranges. A plain adapter then passes
 * the rows, the titles and two layout flags to the cumuls-analytiques template. No period is read,
 * so only the account ranges limit the totals.
 */
package com.dormetor.compta.etat.analytique;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.analytique.model.CumulsAnalytiqueModel;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.List;

public class CumulsAnalytique extends CBasicReportHelper {
	
	public CumulsAnalytique() {
		super(CClass.get("CumulsAnalytique"));
	}

	public File edit(CObject config, List<CObject> objects, ProgressHandler progress) {
		try {			
			CEnumValue typeEdition = (CEnumValue) config.getCurrentValue("typeEdition");
			CObject compteDebut = (CObject) config.getCurrentValue("compteDebutId");
			CObject compteFin = (CObject) config.getCurrentValue("compteFinId");
			CObject compteAnalytiqueDebut = (CObject) config.getCurrentValue("compteAnalytiqueDebutId");
			CObject compteAnalytiqueFin = (CObject) config.getCurrentValue("compteAnalytiqueFinId");
			
			// Only the analytical/general edition value gives AnalytiqueGeneral; every other
			// non-null value falls back to GeneralAnalytique.
			CumulsAnalytiqueModel.TypeCumul type = typeEdition.equals(M.CumulsAnalytique.ENUM_ANALYTIQUE_GENERAL) ? 
				CumulsAnalytiqueModel.TypeCumul.AnalytiqueGeneral : 
				CumulsAnalytiqueModel.TypeCumul.GeneralAnalytique;
			
			CumulsAnalytiqueModel model = new CumulsAnalytiqueModel(compteDebut, compteFin, compteAnalytiqueDebut, compteAnalytiqueFin, type);
				
			// An empty model produces no file, only a short notice and a null result.
			if ( model.isEmpty() )
			{
				Dialogs.toaster(getConfigView(),"Aucun compte mouvementé sur cette période");
				return null;
			}
			
			File file = ComptaUtils.getPdfFile("cumuls-analytiques.pdf");
			CPdfWriter pdf = new CPdfWriter("Cumuls analytiques",file);
			
			String titre2 = AnalytiqueUtils.buildTitle(compteAnalytiqueDebut, compteAnalytiqueFin, compteDebut, compteFin);
			
			CTemplateAdapter helper = new CTemplateAdapter() {};
			helper.setProperty("societe",ComptaUtils.getSociete());
			// The title names the chosen order, so it always matches the flags set just below.
			helper.setProperty("titre","Cumuls par comptes "+(type == CumulsAnalytiqueModel.TypeCumul.GeneralAnalytique ? "général/analytique" : "analytique/général"));
			helper.setProperty("sousTitre",titre2);
			// Exactly one of these two flags is true, since both are derived from the same type.
			helper.setProperty("GeneralAnalytique",type == CumulsAnalytiqueModel.TypeCumul.GeneralAnalytique);
			helper.setProperty("AnalytiqueGeneral",type == CumulsAnalytiqueModel.TypeCumul.AnalytiqueGeneral);
			helper.setProperty("lignes", model.getSource());
			
			pdf.writeTemplate("templates/pdf/cumuls-analytiques.xml",helper,null);
			
			// As in the other reports, cancellation is checked only after writing, so the file
			// exists even when null is returned.
			if (! progress.isCancelled() )
				return file;
			return null;
		} catch (Exception e) {
			UIUtilities.showErrorDialog(getConfigView(),"Erreur lors de l'édition des cumuls analytiques",e);
			return null;
		}
	}
	
	
}
