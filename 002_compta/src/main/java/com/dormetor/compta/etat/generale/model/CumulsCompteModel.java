/*
 * Splits one account's exercise into consecutive months and builds a RecapCompte for each.
 * getCumuls lays them out as a table: a carried-forward row, then for each month the period and
 * end-of-period debit and credit plus a running balance split onto the debit or credit side. The
 * running balance starts from the first month's report and adds each month's movements in order.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.element.table.CTableSource;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CumulsCompteModel
{
	List<RecapCompte> recaps;

	public CumulsCompteModel(CObject compte, CObject exercice, ProgressHandler progress)
	{
		this.recaps = new ArrayList<RecapCompte>();

		Date debut = exercice.getDate("dateDebut");
		Date fin = exercice.getDate("dateFin");

		Calendar debutPeriode = Calendar.getInstance();
		debutPeriode.setTime(debut);
		Calendar finPeriode = Calendar.getInstance();

		progress.setMax(12); // TODO calculer le nombre de mois entre debut et fin
		progress.setProgress(0);
		// The do-while adds a month before any check, so recaps is never empty and getCumuls can
		// read index 0. The loop stops only when a month's last day is the same day as fin, so fin
		// must be a month end on or after debut.
		do
		{
			// Each pass, finPeriode is reset to debutPeriode and moved to the last day of that
			// month; for example, a start in a 30-day month ends on day 30.
			finPeriode.setTime(debutPeriode.getTime());
			finPeriode.set(Calendar.DAY_OF_MONTH, finPeriode.getActualMaximum(Calendar.DAY_OF_MONTH));
			RecapCompte recap = new RecapCompte(compte, debutPeriode.getTime(), finPeriode.getTime());
			recaps.add(recap);
			debutPeriode.add(Calendar.MONTH, 1);
			progress.setProgress(progress.getProgress() + 1);
			if (progress.isCancelled())
				return;

			System.out.println("before" + new Date() + " et " +
					finPeriode.getTime() + CUtilities.beforeOrEquals(new Date(), finPeriode.getTime()));
		} while (!Utilities.isSameDay(finPeriode.getTime(), fin));
	}

	public CTableSource getCumuls()
	{
		CBasicTableSource src = new CBasicTableSource();

		DebitCredit solde = new DebitCredit();
		// Premier report
		DebitCredit reports = recaps.get(0).getReport();
		src.addRow(new Object[] { "Reports",
				Utilities.format2(reports.debit),
				Utilities.format2(reports.credit),
				Utilities.format2(reports.debit),
				Utilities.format2(reports.credit),
				reports.getSoldeDebitAsString(),
				reports.getSoldeCreditAsString()
		});
		solde.add(reports);

		for (RecapCompte recap : recaps)
		{
			Date debut = recap.getDateDebut();
			DebitCredit periode = recap.getDebitCreditPeriode();
			DebitCredit finPeriode = recap.getDebitCreditFinPeriode();
			// solde is changed in place, so each row shows the balance after that month. Example:
			// reports of 100 debit followed by a month of 40 credit give a 60 debit cell.
			solde.add(periode);
			src.addRow(new Object[] { Utilities.format(debut, "MMMM yyyy"),
					Utilities.format2(periode.debit),
					Utilities.format2(periode.credit),
					Utilities.format2(finPeriode.debit),
					Utilities.format2(finPeriode.credit),
					solde.getSoldeDebitAsString(),
					solde.getSoldeCreditAsString()
			});
		}

		return src;
	}
}
