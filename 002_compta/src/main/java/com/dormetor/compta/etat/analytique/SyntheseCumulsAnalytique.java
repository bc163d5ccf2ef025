/*
 * Produces the summary of cumulative analytical totals for accounts that are picked one by one
 * rather than by range. The configuration holds two sets of selection records, and the general or
 * analytical account that each record references is collected into a list. The two lists feed
 * SyntheseCumulsAnalytiquesModel, whose table source fills the synthese template.
 */
package com.dormetor.compta.etat.analytique;

import com.dormetor.compta.etat.analytique.model.SyntheseCumulsAnalytiquesModel;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SyntheseCumulsAnalytique extends CBasicReportHelper 
{
	public SyntheseCumulsAnalytique() {
		super(CClass.get("SyntheseCumulsAnalytique"));
	}

	public File edit(CObject config, List<CObject> objects, ProgressHandler progress) {
		try {			
			CObjectSet comptesSyntheseAnalytique = (CObjectSet) config.getCurrentValue("comptesAnalytiques");
			CObjectSet comptesSynthese = (CObjectSet) config.getCurrentValue("comptes");
			// The lists keep the order of the configuration sets, and each element is the
			// referenced account, not the selection record itself.
			List<CObject> comptes = new ArrayList<CObject>();
			for ( CObject cs : comptesSynthese )
				comptes.add((CObject) cs.getCurrentValue("compteId"));
			List<CObject> comptesAnalytiques = new ArrayList<CObject>();
			for ( CObject cs : comptesSyntheseAnalytique )
				comptesAnalytiques.add((CObject) cs.getCurrentValue("compteAnalytiqueId"));
			
			// Unlike the other analytical reports, there is no empty-model check before writing.
			SyntheseCumulsAnalytiquesModel model = new SyntheseCumulsAnalytiquesModel(comptes, comptesAnalytiques);
			
			File file = ComptaUtils.getPdfFile("synthese-cumuls-analytiques.pdf");
			CPdfWriter pdf = new CPdfWriter("Cumuls analytiques",file);
			
			CTemplateAdapter helper = new CTemplateAdapter() {};
			helper.setProperty("societe",ComptaUtils.getSociete());
			helper.setProperty("titre","Synthèse des cumuls analytiques");
			helper.setProperty("table",model.getSource());
			
			pdf.writeTemplate("templates/pdf/synthese-cumuls-analytiques.xml",helper,null);
			
			// Cancellation is tested after writing; a cancelled run returns null even though the
			// file was produced.
			if ( progress.isCancelled() )
				return null;
			return file;
		} catch (Throwable e) {
			UIUtilities.showErrorDialog(getConfigView(),"Erreur lors de l'édition des cumuls analytiques",e);
			return null;
		}
	}
	
	
}
