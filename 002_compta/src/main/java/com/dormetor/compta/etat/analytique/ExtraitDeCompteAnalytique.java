/*
 * Produces the analytical account extract PDF: the entries of each analytical account over a
 * period, listed either by date or by general account, with a recap from an earlier start date.
 * The configuration gives the dates, both account ranges, budget or actual entries, the listing
 * mode and whether each account starts a new page, and ExtraitDeCompteAnalytiqueModel gathers the
 * data. While the PDF is written, the adapter's group callback fills each account's lines and
 * stores its recap in currentRecap. The cell callback then reads that recap to shade rows in the
 * by-account mode.
 */
package com.dormetor.compta.etat.analytique;

import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.dormetor.compta.M;
import com.dormetor.compta.etat.analytique.model.ExtraitDeCompteAnalytiqueModel;
import com.dormetor.compta.etat.analytique.model.RecapCompteAnalytique;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CPdfGrouper;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExtraitDeCompteAnalytique extends CBasicReportHelper {

	// Sauvegarde du récap sur le compte courant, utilisé dans
	// prepareTableCell pour le calcul de isOdd
	private RecapCompteAnalytique currentRecap;
	
	public ExtraitDeCompteAnalytique() {		
		super(CClass.get("ExtraitDeCompteAnalytique"));
	}

	/**
	 * The recap start defaults to the beginning of the fiscal year that contains today, and the
	 * period defaults to the current month. With today on 14 March, dateDebut becomes 1 March and
	 * dateFin 31 March. Both keep the current time of day, because only the day field is changed.
	 */
	@Override
	protected CObject createConfigObject() {
		CObject config = super.createConfigObject();
		CObject exercice = ComptaUtils.getExercice(new Date());
		if ( exercice != null )
			config.setValue("dateDebutRecap", exercice.getDate("dateDebut"));
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DATE));
		Date debut = cal.getTime();
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
		Date fin = cal.getTime();
		config.setValue("dateDebut", debut);
		config.setValue("dateFin", fin);
		return config;
	}	
	
	public File edit(CObject config, List<CObject> objects, ProgressHandler progress) {
		try {
			Date debutRecap = (Date) config.getCurrentValue("dateDebutRecap");
			Date debut = (Date) config.getCurrentValue("dateDebut");
			Date fin = (Date) config.getCurrentValue("dateFin");
			CEnumValue typeEdition = (CEnumValue) config.getCurrentValue("typeEdition");
			CEnumValue typeEcritures = (CEnumValue) config.getCurrentValue("typeEcritures");
			CObject compteDebut = (CObject) config.getCurrentValue("compteDebutId");
			CObject compteFin = (CObject) config.getCurrentValue("compteFinId");
			CObject compteAnalytiqueDebut = (CObject) config.getCurrentValue("compteAnalytiqueDebutId");
			CObject compteAnalytiqueFin = (CObject) config.getCurrentValue("compteAnalytiqueFinId");
			// Any edition type other than the date one lists entries by account; entries are
			// budget ones only when the budget type is chosen.
			boolean parDate = M.ExtraitDeCompteAnalytique.ENUM_DATE.equals(typeEdition);
			boolean isBudget = M.ENUM_BUDGET.equals(typeEcritures);
			CEnumValue saut = (CEnumValue) config.getCurrentValue("sautDePage");
			// The page-break choice is compared through enum ids, so it is true only for the yes
			// value.
			boolean sautDePage = saut.getId().equals(M.ENUM_OUI.getId());
			
			final ExtraitDeCompteAnalytiqueModel model = new ExtraitDeCompteAnalytiqueModel(debutRecap,debut,fin,
					compteDebut, compteFin, compteAnalytiqueDebut, compteAnalytiqueFin, isBudget, parDate);
			
			if ( model.isEmpty() )
			{
				Dialogs.toaster(getConfigView(),"Aucun compte mouvementé sur cette période");
				return null;
			}
			
			File file = ComptaUtils.getPdfFile("extrait-compte-analytique.pdf");
			CPdfWriter pdf = new CPdfWriter("Extrait de compte analytique",file);
			
			String titre2 = AnalytiqueUtils.buildTitle(compteAnalytiqueDebut, compteAnalytiqueFin, compteDebut, compteFin);
			
			CTemplateAdapter helper = new CTemplateAdapter() {
				// Runs at the start of each analytical account group. It must set currentRecap
				// before that group's table cells are prepared, because prepareTableCell reads it.
				public void startGroup(CWriter writer, CPdfGrouper grouper, Object key) {
					CObject compteAnalytique = (CObject) key;
					writer.setProperty("numero",compteAnalytique.getString("numero"));
					writer.setProperty("intitule",compteAnalytique.getString("intitule"));
					writer.setProperty("lignes", model.getSource(compteAnalytique, parDate));
					currentRecap = model.getRecap(compteAnalytique);
				}
				
				// In the by-account mode the row shade comes from the recap's isOdd for that row:
				// true gives the table style's background colour and false its alternate colour,
				// set on the table's default cell. In the by-date mode the cell is left unchanged.
				public void prepareTableCell(CWriter writer, Object table, CTableProvider provider, int row, int col, CStyle style, CStyle headerStyle) {
					if ( !parDate )
					{
						CStyle tableStyle = writer.getTheme().getStyle("table");
						PdfPCell cell = ((PdfPTable) table).getDefaultCell();
						boolean isOdd = currentRecap.isOdd(row);
						cell.setBackgroundColor(((CPdfWriter) writer).convertColor(isOdd ? tableStyle.getBackgroundColor() : tableStyle.getAlternateBackgroundColor()));						
					}
				}
			};

			helper.setProperty("comptesAnalytiques",model.getComptesAnalytiques());
			helper.setProperty("total", model.getTotalTableSource());
			helper.setProperty("societe",ComptaUtils.getSociete());
			helper.setProperty("titre","Extrait de compte analytique");
			helper.setProperty("parDate",parDate);
			helper.setProperty("sousTitre","période du "+Utilities.format(debut)+" au "+Utilities.format(fin));
			helper.setProperty("sousTitre2",titre2);
			// Unlike the balance report, the page break comes from the configuration, so each
			// account can start on a new page.
			helper.setProperty("pageBreak",sautDePage);

			pdf.writeTemplate("templates/pdf/extrait-compte-analytique.xml",helper,null);
			
			// Cancellation is checked only after the PDF has been written; a cancelled run returns
			// null.
			if ( !progress.isCancelled() )
				return file;
			return null;
		} catch (Exception e) {
			UIUtilities.showErrorDialog(getConfigView(),"Erreur lors de l'édition de l'extrait de compte analytique",e);
			return null;
		}
	}
}
