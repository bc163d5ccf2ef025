/*
 * Produces a bank reconciliation statement as a PDF. The chosen account, the statement balance
 * entered by the user and a date go to EtatRapprochementModel, whose line table and difference
 * figure feed the etat-rapprochement template. The date defaults to today. edit returns the file,
 * or null on cancellation or on any exception, which is shown in an error dialog.
 */
package com.dormetor.compta.etat.generale;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.model.EtatRapprochementModel;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.Date;
import java.util.List;

public class EtatRapprochement extends CBasicReportHelper
{
	public EtatRapprochement()
	{
		super(CClass.get("EtatRapprochement"));
	}
	
	public boolean isAllowed()
	{
		return ComptaUtils.isEditionAllowed(M.Utilisateur.ENUM_ETATDERAPPROCHEMENT);
	}
	
	protected CObject createConfigObject()
	{
		CObject config = super.createConfigObject();
		config.setValue("date", new Date());
		return config;
	}

	/**
	 * The model is built before anything is written. The cancel checks before and after PDF
	 * writing make a cancelled run return null instead of the file.
	 */
	public File edit(CObject config, List<CObject> objects, ProgressHandler progress)
	{
		CObject compte = (CObject)config.getCurrentValue("compteId");
		Double solde = (Double)config.getCurrentValue("solde");
		Date date = (Date)config.getCurrentValue("date");
		try
		{
			File file;
			CPdfWriter pdf;
			CTemplateAdapter helper;			
			
			EtatRapprochementModel model = new EtatRapprochementModel(compte, solde, date, progress);
			
			if (progress.isCancelled()) // canceled
				return null;
			
			file = ComptaUtils.getPdfFile("etat-rapprochement.pdf");
			pdf = new CPdfWriter("Etat de rapprochement bancaire", file);
			helper = new CTemplateAdapter();
			helper.setProperty("societe", ComptaUtils.getSociete());
			// The title carries the formatted date and the subtitle the account name; both are
			// built here and passed to the template as plain strings.
			helper.setProperty("titre", "Etat de rapprochement bancaire au "+Utilities.format(date));
			helper.setProperty("sousTitre", "Compte "+compte.getName());
			helper.setProperty("lignes", model.getLignesTableSource());
			helper.setProperty("ecart", model.getEcart());

			pdf.writeTemplate("templates/pdf/etat-rapprochement.xml", helper, null);
			
			if (progress.isCancelled()) // canceled				
				return null;
			
			return file;
		}
		catch (Exception e)
		{
			UIUtilities.showErrorDialog(getConfigView(), "Erreur lors de l'édition de l'état de rapprochement", e);
			return null;
		}
	}
}
