/*
 * Prints accounting journals as a PDF over a date range in one of three layouts: detailed,
 * centralising or daily centralising, each with its own template and title. The journals are
 * either the one chosen or every stored Journal object. JournalDesEcrituresModel totals them, and
 * the template groups its output by journal. The anonymous adapter's startGroup stores that
 * journal's recap in currentRecap, which prepareTableCell then reads to shade rows in the detailed
 * layout. The two callbacks therefore depend on a group being started before its cells are
 * prepared.
 */
package com.dormetor.compta.etat.generale;

import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.model.JournalDesEcrituresModel;
import com.dormetor.compta.etat.generale.model.RecapJournal;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CPdfGrouper;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JournalDesEcritures extends CBasicReportHelper
{
	/**
	 * Holds the recap of the journal whose group is being written. It is replaced at each
	 * startGroup and read by prepareTableCell for row shading.
	 */
	private RecapJournal currentRecap;

	public JournalDesEcritures()
	{
		super(CClass.get("JournalDesEcritures"));
	}
	
	public Image getPreview()
	{
		return Resources.getImage("img/journal-des-ecritures-report-thumb.png");
	}
	
	public boolean isAllowed()
	{
		return ComptaUtils.isEditionAllowed(M.Utilisateur.ENUM_JOURNALDESECRITURES);
	}

	public File edit(CObject config, List<CObject> objects, final ProgressHandler progress)
	{
		try
		{
			File file;
			CPdfWriter pdf;
			CTemplateAdapter helper;
			Date debut = (Date)config.getCurrentValue("dateDebut");
			Date fin = (Date)config.getCurrentValue("dateFin");
			CObject journal = (CObject)config.getCurrentValue("journalId");
			CEnumValue type = (CEnumValue)config.getCurrentValue("type");
			CEnumValue saut = (CEnumValue)config.getCurrentValue("sautDePage");
			boolean sautDePage = saut.getId().equals(M.ENUM_OUI.getId());
	
			// The layout name picks both the template and the output file. For the detailed type
			// these are templates/pdf/journal.xml and journal.pdf.
			String maquette = null;
			String titre = null;
			
			if (type.getId().equals(M.JournalDesEcritures.ENUM_DETAILLEE.getId()))
			{
				maquette = "journal";
				titre = "Journaux détaillés";
			}
			else if (type.getId().equals(M.JournalDesEcritures.ENUM_CENTRALISATEUR.getId()))
			{
				maquette = "journal-centralisateur";
				titre = "Journal centralisateur";
			}
			else
			{
				maquette = "journal-periodique";
				titre = "Journal centralisateur journalier"; 
			}
			
			List<CObject> journaux = new ArrayList<CObject>();
			// When no journal is chosen, every Journal in the session is used.
			if (journal == null)
				journaux = CSession.getInstance().query("Journal").toList();
			else
				journaux.add(journal);
			
			final JournalDesEcrituresModel recap = new JournalDesEcrituresModel(journaux, debut, fin, type, progress);
	
			if (progress.isCancelled()) // canceled
				return null;
			
			// An empty journal list from the model ends the run with a message instead of writing
			// a PDF.
			if (recap.getJournaux().size() == 0)
			{
				UIUtilities.showErrorDialog(getConfigView(), "Aucun journal n'est mouvementé");
				return null;
			}
			
			file = ComptaUtils.getPdfFile(maquette+".pdf");
			pdf = ComptaUtils.createPdfWriter("Journal", file);
			helper = new CTemplateAdapter()
			{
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
					CObject journal = (CObject)key;
					currentRecap = recap.getRecap(journal);
					writer.setProperty("lignes", currentRecap);
					writer.setProperty("numero", journal.getFormattedValue("numero"));
					writer.setProperty("nom", journal.getFormattedValue("nom"));
				}
				
				// Only the detailed layout changes cells. The table's default cell gets the
				// theme's background color when currentRecap.isOdd(row) is true and the alternate
				// color otherwise, so the color choice comes from the recap for that row index.
				public void prepareTableCell(CWriter writer, Object table, CTableProvider provider,
						 					 int row, int col, CStyle style, CStyle headerStyle)
				{
					if (type.getId().equals(M.JournalDesEcritures.ENUM_DETAILLEE.getId()))
					{
						CStyle tableStyle = writer.getTheme().getStyle("table");
						PdfPCell cell = ((PdfPTable)table).getDefaultCell();
						System.out.println("provider row count="+provider.getRowCount());
						boolean isOdd = currentRecap.isOdd(row);
						cell.setBackgroundColor(((CPdfWriter)writer).convertColor(isOdd ? tableStyle.getBackgroundColor() : tableStyle.getAlternateBackgroundColor()));
					}
				}
			};
			helper.setProperty("journaux", recap.getJournaux());
			// The company is the first Societe in the session.
			helper.setProperty("societe", CSession.getInstance().query("Societe").get(0));
			helper.setProperty("titre", titre);
			helper.setProperty("pageBreak", sautDePage);
			helper.setProperty("sousTitre", new StringBuilder("du ").append(Utilities.format(debut)).
			 								  append(" au ").append(Utilities.format(fin)).toString());
			// dateDebut and dateFin also give the template each formatted bound on its own,
			// besides the combined subtitle.
			helper.setProperty("dateDebut", Utilities.format(debut));
			helper.setProperty("dateFin", Utilities.format(fin));
			helper.setProperty("totaux", recap.getTotalTableSource());
			
			pdf.writeTemplate("templates/pdf/"+maquette+".xml", helper, null);
			
			return file;
		}
		catch (Exception e)
		{
			UIUtilities.showErrorDialog(getConfigView(), "Erreur lors de l'édition du journal", e);
			return null;
		}
	}
}
