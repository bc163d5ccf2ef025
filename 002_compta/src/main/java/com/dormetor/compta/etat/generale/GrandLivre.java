/*
 * Produces the general ledger, an auxiliary ledger or an account extract as a PDF over a date
 * range. GrandLivreModel gathers the accounts between the start and end account. The template
 * groups its output by account, and the anonymous adapter's startGroup supplies each account's
 * number, title and line table from that model. The sansSoldes flag, set through setSansSoldes
 * before edit runs, builds the per-account tables without balances and cuts the footer from three
 * rows to one.
 */
package com.dormetor.compta.etat.generale;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.model.GrandLivreModel;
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
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.Image;
import java.io.File;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;

public class GrandLivre extends CBasicReportHelper
{
	/**
	 * When true, per-account tables are built without balances and footerRowCount is 1. It is read
	 * while the PDF is written, so it must be set before edit.
	 */
	private boolean sansSoldes = false;
	
	public GrandLivre()
	{
		super(CClass.get("GrandLivre"));
	}
	
	public Image getPreview()
	{
		return Resources.getImage("img/grand-livre-report-thumb.png");
	}
	
	public boolean isAllowed()
	{
		return ComptaUtils.isEditionAllowed(M.Utilisateur.ENUM_GRANDLIVRE);
	}
	
	public File edit(CObject config, List<CObject> objects, ProgressHandler progress)
	{
		final JComponent configView = getConfigView();
		Date debut = (Date)config.getCurrentValue("dateDebut");
		Date fin = (Date)config.getCurrentValue("dateFin");
		CEnumValue saut = (CEnumValue)config.getCurrentValue("sautDePage");
		CEnumValue pointage = (CEnumValue)config.getCurrentValue("pointage");
		CObject compte = (CObject)config.getCurrentValue("compteDebut");
		CObject compteFin = (CObject)config.getCurrentValue("compteFin");
		// The choice is compared by id, so only OUI turns on page breaks between accounts; any
		// other value leaves them off.
		boolean sautDePage = saut.getId().equals(M.ENUM_OUI.getId());
		
		try
		{
			File file;
			CPdfWriter pdf;
			CTemplateAdapter helper;
			// No start account, or an end account other than the start, gives the general ledger
			// (of the accounts between them). Otherwise an elementary account gives an extract, and
			// any other account gives its auxiliary ledger.
			boolean plage = compteFin != null && !compteFin.equals(compte);
			// Example: start 401 and end 401 is not a range, so if 401 is elementary the report is
			// an extract and the grand totals are withheld below.
			boolean extrait = !plage && compte != null && ComptaUtils.isCompteElementaire(compte);
			String titre = compte == null || plage ? "Grand livre général" :
						   ComptaUtils.isCompteElementaire(compte) ? "Extrait de compte "+compte.getName() :
						   "Grand livre auxiliaire "+compte.getString("numero")+" - "+compte.getString("intitule");
		
			final GrandLivreModel recap = new GrandLivreModel(compte, compteFin, debut, fin, pointage, progress);
	
			if (progress.isCancelled()) // canceled
				return null;
			
			// An empty account list ends the run with a message instead of writing an empty PDF.
			if (recap.getComptes().size() == 0)
			{
				UIUtilities.showErrorDialog(configView, "Aucun compte n'est mouvementé");
				return null;
			}
			
			// The file name uses the same test as the title: a range or no start account gives
			// grand-livre.pdf; otherwise the start account's number goes into the name.
			String filename = compte == null || plage ? "grand-livre.pdf" : "extrait-compte-"+compte.getString("numero")+".pdf";
			file = ComptaUtils.getPdfFile(filename);
			pdf = new CPdfWriter(titre, file);
			helper = new CTemplateAdapter()
			{
				// Called for each object; the null object is the template root, where the PDF
				// writer gets its common setup.
				public void prepareObject(CWriter writer, CObject object)
				{
					super.prepareObject(writer, object);
					if (object == null) // root
					{
						ComptaUtils.preparePdfWriter(pdf);
					}
				}
				
				public void startGroup(CWriter writer, CPdfGrouper grouper, Object key)
				{
					// Group keys are the account objects from recap.getComptes().
					CObject compte = (CObject)key;
					writer.setProperty("numero", compte.getString("numero"));
					writer.setProperty("intitule", compte.getString("intitule"));
					writer.setProperty("lignes", recap.getRecapTableSource(compte, sansSoldes));
				}
			};
			helper.setProperty("comptes", recap.getComptes());
			helper.setProperty("pageBreak", sautDePage);
			helper.setProperty("societe", ComptaUtils.getSociete());
			helper.setProperty("titre", titre);
			helper.setProperty("sousTitre", new StringBuilder("du ").append(Utilities.format(debut)).
			 								  append(" au ").append(Utilities.format(fin)).toString());
			// An extract carries no grand totals; the template receives null there.
			helper.setProperty("totaux", extrait ? null : recap.getTotaux());
			helper.setProperty("footerRowCount", sansSoldes ? 1 : 3);

			pdf.writeTemplate("templates/pdf/grand-livre.xml", helper, null);
			
			if (progress.isCancelled()) // canceled				
				return null;
			
			return file;
		}
		catch (Exception e)
		{
			UIUtilities.showErrorDialog(configView, "Erreur lors de l'édition du grand livre", e);
			return null;
		}
	}

	public void setSansSoldes(boolean sansSoldes)
	{
		this.sansSoldes = sansSoldes;
	}
}
