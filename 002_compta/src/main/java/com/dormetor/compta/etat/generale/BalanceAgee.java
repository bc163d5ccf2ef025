/*
 * Writes the aged balance PDF. edit collects up to four optional cut-off dates and builds a
 * BalanceAgeeModel from them, the optional root account and the date type. It then renders the
 * model's table source through the balance-agee template using a plain adapter that holds only
 * properties. An empty model shows a toaster and returns null; cancellation and exceptions also
 * return null.
 */
package com.dormetor.compta.etat.generale;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.model.BalanceAgeeModel;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BalanceAgee extends CBasicReportHelper {

	public BalanceAgee() {
		super(CClass.get("BalanceAgee"));
	}

	public boolean isAllowed() {
		return ComptaUtils.isEditionAllowed(M.Utilisateur.ENUM_BALANCEAGEE);
	}

	public File edit(final CObject config, List<CObject> objects, ProgressHandler progress) {
		final CObject compteRacine = (CObject) config.getCurrentValue("compteId");
		CEnumValue typeDate = (CEnumValue) config.getCurrentValue("typeDate");
		Date date1 = (Date) config.getCurrentValue("date1");
		Date date2 = (Date) config.getCurrentValue("date2");
		Date date3 = (Date) config.getCurrentValue("date3");
		Date date4 = (Date) config.getCurrentValue("date4");

		try {

			// Null dates are skipped and the order is kept, so setting only date1 and date3 gives
			// the list [date1, date3].
			List<Date> dates = new ArrayList<Date>();
			if (date1 != null) {
				dates.add(date1);
			}
			if (date2 != null) {
				dates.add(date2);
			}
			if (date3 != null) {
				dates.add(date3);
			}
			if (date4 != null) {
				dates.add(date4);
			}

			// The flag is true only when the due-date type is selected.
			BalanceAgeeModel model = new BalanceAgeeModel(compteRacine, dates, typeDate.equals(M.BalanceAgee.ENUM_ECHEANCE), progress);

			if (progress.isCancelled()) {
				return null;
			}

			// A non-blocking toaster is used here, not an error dialog, and no file is created.
			if (model.isEmpty()) {
				Dialogs.toaster(getConfigView(), "Aucun mouvement trouvé");
				return null;
			}

			final File file = ComptaUtils.getPdfFile("balance-agee.pdf");

			final CPdfWriter pdf = new CPdfWriter("Balance âgée", file);

			CTemplateAdapter helper = new CTemplateAdapter() {};

			// Uses the first Societe record from the session.
			helper.setProperty("societe", CSession.getInstance().query("Societe").get(0));
			helper.setProperty("titre", "Balance âgée");
			// The subtitle shows date1 only, whatever the other dates are.
			helper.setProperty("sousTitre", "A partir du " + Utilities.format(date1));
			helper.setProperty("model", model.getTableSource());

			pdf.writeTemplate("templates/pdf/balance-agee.xml", helper, null);

			// A cancellation during writing gives null instead of the file.
			if (!progress.isCancelled()) {
				return file;
			}

			return null;

		} catch (Exception e) {
			UIUtilities.showErrorDialog(getConfigView(), "Erreur lors de l'édition de la balance âgée", e);
			return null;
		}

	}

}
