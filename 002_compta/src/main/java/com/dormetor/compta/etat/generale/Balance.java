/*
 * Produces the trial balance PDF, either general or auxiliary when a root account is chosen.
 * createConfigObject pre-fills the period with the fiscal year that contains today. edit reads the
 * config, builds a BalanceModel, and stops on cancellation or when there are no accounts. It then
 * writes the balance template through an anonymous adapter. startGroup stores the current account
 * and its recap in adapter fields, which prepareTableCell reads while that group's table is
 * written. On success edit returns the file; on cancellation or any exception it returns null, and
 * exceptions are shown in a dialog.
 */
package com.dormetor.compta.etat.generale;

import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.model.BalanceModel;
import com.dormetor.compta.etat.generale.model.RecapBalance;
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
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.Image;
import java.io.File;
import java.util.Date;
import java.util.List;

public class Balance extends CBasicReportHelper {

	public Balance() {
		super(CClass.get("Balance"));
	}

	/**
	 * Thumbnail image shown for this report.
	 */
	public Image getPreview() {
		return Resources.getImage("img/balance-report-thumb.png");
	}

	/**
	 * Access depends on the user's balance edition right.
	 */
	public boolean isAllowed() {
		return ComptaUtils.isEditionAllowed(M.Utilisateur.ENUM_BALANCE);
	}

	@Override
	protected CObject createConfigObject() {
		CObject config = super.createConfigObject();

		// Date du jour
		CObject exercice = ComptaUtils.getExercice(new Date());
		// When no fiscal year covers today, both dates stay unset.
		if (exercice != null) {
			config.setValue("dateDebut", exercice.getDate("dateDebut"));
			config.setValue("dateFin", exercice.getDate("dateFin"));
		}

		return config;
	}

	public File edit(final CObject config, List<CObject> objects, ProgressHandler progress) {
		// A root account switches the report to auxiliary mode, which changes the file name, title
		// and subtitle, and disables the income statement section.
		final CObject compteRacine = (CObject) config.getCurrentValue("compteId");
		final Date debut = (Date) config.getCurrentValue("dateDebut");
		final Date fin = (Date) config.getCurrentValue("dateFin");
		CEnumValue avecCompteDeResultat = (CEnumValue) config.getCurrentValue("compteDeResultat");
		CEnumValue mouvements = (CEnumValue) config.getCurrentValue("mouvements");
		CEnumValue sautDePage = (CEnumValue) config.getCurrentValue("sautDePage");
		CEnumValue resultatExploitation = (CEnumValue) config.getCurrentValue("resultatExploitation");

		try {
			// The yes/no options become booleans for movements and operating result.
			BalanceModel model = new BalanceModel(debut, fin, compteRacine, mouvements.equals(M.ENUM_OUI), resultatExploitation.equals(M.ENUM_OUI), progress);
			// Checked right after the model is built because building receives the progress
			// handler and can be cancelled partway through.
			if (progress.isCancelled()) {
				return null;
			}

			if (model.getComptes().size() == 0) {
				Dialogs.error(getConfigView(), "Aucune balance à éditer");
				return null;
			}

			String fname = "balance.pdf";
			if (compteRacine != null) {
				// Spaces are removed from the account name, so "411 Clients" gives
				// "balance-auxiliaire-411Clients.pdf".
				fname = "balance-auxiliaire-" + compteRacine.getName().replace(" ", "") + ".pdf";
			}
			final File file = ComptaUtils.getPdfFile(fname);
			final CPdfWriter pdf = new CPdfWriter("Balance", file);

			CTemplateAdapter helper = new CTemplateAdapter() {

				private CObject compte;

				private RecapBalance recap;

				@Override
				public void prepareObject(CWriter writer, CObject object) {
					super.prepareObject(writer, object);
					// With no object, the PDF writer receives the accounting-wide setup from
					// ComptaUtils.preparePdfWriter.
					if (object == null) {
						ComptaUtils.preparePdfWriter(pdf);
					}
				}

				// The group key is an account; titreCompte and lignes are the properties the
				// group's part of the template reads, and they are replaced at every group.
				public void startGroup(CWriter writer, CPdfGrouper grouper, Object key) {
					compte = (CObject) key;
					recap = model.getRecap(compte);
					writer.setProperty("titreCompte", recap.getTitre());
					writer.setProperty("lignes", recap);
				}

				public void prepareTableCell(CWriter writer, Object table, CTableProvider provider, int row, int col, CStyle style, CStyle headerStyle) {
					PdfPCell cell = ((PdfPTable) table).getDefaultCell();
					boolean isElementaire = compte != null ? ComptaUtils.isCompteElementaire(recap.getCompte(row)) : true;
					// Ligne totaux
					if (provider.getValue(row, 0).length() == 9 && provider.getValue(row, 0).startsWith("<b>")) {
						// A row whose first cell is exactly nine characters long and starts with
						// "<b>" gets an RGB 225,195,177 background on the table's default cell.
						CStyle.CColor color = new CStyle.CColor(225, 195, 177);
						cell.setBackgroundColor(((CPdfWriter) writer).convertColor(color));
					}
				}
			};

			String titre = compteRacine == null ? "Balance générale" : "Balance auxiliaire";
			helper.setProperty("balance", true);
			// The income statement part appears only for a general balance with the option set to
			// yes.
			helper.setProperty("compteDeResultat", compteRacine == null && avecCompteDeResultat.equals(M.ENUM_OUI));
			helper.setProperty("comptes", model.getComptes());
			helper.setProperty("societe", ComptaUtils.getSociete());
			helper.setProperty("titre", titre);
			helper.setProperty("sousTitre", compteRacine == null ? null : compteRacine.getName());
			helper.setProperty("sousTitre2", "période du " + Utilities.format(debut) + " au " + Utilities.format(fin));
			helper.setProperty("charges", model.getCharges());
			helper.setProperty("produits", model.getProduits());
			helper.setProperty("resultat", model.getResultat());
			helper.setProperty("pageBreak", sautDePage.equals(M.ENUM_OUI));

			pdf.writeTemplate("templates/pdf/balance.xml", helper, null);

			// If the run is cancelled during writing, the method returns null instead of the file.
			if (!progress.isCancelled()) {
				return file;
			}

			return null;

		} catch (Exception e) {
			// Errors from model building or template writing end here and produce null.
			UIUtilities.showErrorDialog(getConfigView(), "Erreur lors de l'édition de la balance", e);
			return null;
		}

	}

}
