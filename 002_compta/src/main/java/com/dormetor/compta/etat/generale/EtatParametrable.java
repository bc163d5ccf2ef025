/*
 * Builds a user-defined financial statement over a date range. Each line of the chosen statement
 * carries a formula; EtatParametrableModel evaluates all the formulas together, and the results
 * become rows of a seven-column table. That table is then rendered either into a PDF through the
 * etat-parametrable template or into a spreadsheet saved at the file path held in the
 * configuration. The configuration prepared by createConfigObject supplies the dates, statement,
 * output type and file that edit reads back. Cancellation is checked after the table is built and
 * again after the PDF is written.
 */
package com.dormetor.compta.etat.generale;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.model.EtatParametrableModel;
import com.dormetor.compta.etat.generale.model.RecapCompte;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;
import com.dormetor.util.sheet.AsposeExcelSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EtatParametrable extends CBasicReportHelper
{
	public EtatParametrable()
	{
		super(CClass.get("EtatParametrable"));
	}
	
	public String getName()
	{
		return "Etats paramétrables";
	}
	
	public boolean isAllowed()
	{
		return ComptaUtils.isEditionAllowed(M.Utilisateur.ENUM_ETATSPARAMETRABLES);
	}
	
	/**
	 * Pre-fills the period with the bounds of the fiscal year containing today, when ComptaUtils
	 * finds one; otherwise the dates stay as the base configuration set them. The file field is
	 * hidden from the form.
	 */
	protected CObject createConfigObject()
	{
		CObject config = super.createConfigObject();
		CObject exercice = ComptaUtils.getExercice(new Date());
		if (exercice != null)
		{
			config.setValue("dateDebut", exercice.getDate("dateDebut"));
			config.setValue("dateFin", exercice.getDate("dateFin"));
		}
		config.setFieldVisible("fichier", false);
		return config;
	}

	/**
	 * Returns the generated file, or null when the user cancels or any step throws. Failures are
	 * shown in an error dialog over the configuration view and are not rethrown.
	 */
	public File edit(CObject config, List<CObject> objects, ProgressHandler progress)
	{
		Date debut = (Date)config.getCurrentValue("dateDebut");
		Date fin = (Date)config.getCurrentValue("dateFin");
		CObject etat = (CObject)config.getCurrentValue("etatId");
		CEnumValue type = (CEnumValue)config.getCurrentValue("typeSortie");
		
		try
		{			
			EtatParametrableModel model = new EtatParametrableModel(debut, fin, progress);
			CObjectSet lignes = etat.getCObjectSet("lignes");
			// Orders the lines by numero. Row i of the table is paired with result i below, so
			// this order and the order of the formulas must agree.
			lignes.sort(CClass.get("LigneEtat").getField("numero"));
			List<String> formules = getFormules(etat);
			// eval gives one entry per formula, in formula order; each entry is cast to
			// RecapCompte, and null is allowed.
			List<Object> result = model.eval(formules);
			CBasicTableSource src = new CBasicTableSource();
			for (int i=0; i<lignes.size(); i++)
			{
				CObject ligne = lignes.get(i);
				RecapCompte dc = (RecapCompte)result.get(i);
				// A null result still produces a row: the label followed by six blank amount
				// cells, bold when the line's style is GRAS.
				if (dc == null)
				{
					src.addRowMaybeBold(ligne.getEnum("style").equals(M.LigneEtat.ENUM_GRAS),
						new Object[] {ligne.getString("libelle"), "", "", "", "", "", ""});
					continue;
				}
				boolean bold = ligne.getEnum("style").equals(M.LigneEtat.ENUM_GRAS);
				// Columns are the label, then the debit, credit and balance for the period, then
				// the debit, credit and balance at period end, each formatted with
				// Utilities.format2.
				src.addRowMaybeBold(bold, new Object[] {ligne.getString("libelle"),
										 				Utilities.format2(dc.getDebitCreditPeriode().debit),
										 				Utilities.format2(dc.getDebitCreditPeriode().credit),
										 				Utilities.format2(dc.getDebitCreditPeriode().getSolde()),
										 				Utilities.format2(dc.getDebitCreditFinPeriode().debit),
										 				Utilities.format2(dc.getDebitCreditFinPeriode().credit),
										 				Utilities.format2(dc.getDebitCreditFinPeriode().getSolde())});
			}
			
			if (progress.isCancelled()) // canceled
				return null;
			
			// Any output type other than PDF takes the spreadsheet branch.
			if (type.getId().equals(M.EtatParametrable.ENUM_PDF.getId()))
			{
				File file = ComptaUtils.getPdfFile("etat-parametrable.pdf");
				CPdfWriter pdf = new CPdfWriter(etat.getName(), file);
				CTemplateAdapter helper = new CTemplateAdapter();
				helper.setProperty("lignes", src);
				helper.setProperty("titre", etat.getName());
				helper.setProperty("societe", ComptaUtils.getSociete());
				helper.setProperty("sousTitre", new StringBuilder("du ").append(Utilities.format(debut)).
					 								  append(" au ").append(Utilities.format(fin)).toString());
				pdf.writeTemplate("templates/pdf/etat-parametrable.xml", helper, null);
				
				if (progress.isCancelled()) // canceled
					return null;
				
				return file;
			}
			else
			{
				// The header names the same seven columns as the table rows, so each row from src
				// lines up under it.
				AsposeExcelSheet excel = new AsposeExcelSheet();
				excel.writeRow(new String[] {"Libellé", "Débit période", "Crédit période", "Solde période",
						"Débit", "Crédit", "Solde"});
				for (int i=0; i<src.getRowCount(); i++)
					excel.writeRow(src.getRow(i));
				// The spreadsheet is written to the path stored in the config's fichier value.
				File file = new File((String)config.getCurrentValue("fichier"));
				excel.save(file);
				return file;
			}
		}
		catch (Exception e)
		{
			UIUtilities.showErrorDialog(getConfigView(), "Erreur lors de l'édition de l'état : "+e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Collects the formula string of each line, in the iteration order of the statement's lignes
	 * set, with one entry per line.
	 */
	private List<String> getFormules(CObject etat)
	{
		CObjectSet lignes = etat.getCObjectSet("lignes");
		List<String> formules = new ArrayList<String>();
		for (CObject ligne : lignes)
			formules.add(ligne.getString("formule"));
		return formules;
	}
}
