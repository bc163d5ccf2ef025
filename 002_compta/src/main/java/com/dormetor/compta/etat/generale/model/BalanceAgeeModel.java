/*
 * Builds an aged balance. Every ledger line under the root account whose date, or due date, is on
 * or after the first bucket date is queried once. The lines are grouped per account into
 * RecapBalanceAgee objects, each of which sorts its lines into date buckets. A separate
 * RecapBalanceAgee with no account receives the same lines as the grand total. getTableSource
 * turns the per-account recaps, in first-seen order, plus that total into a table whose middle
 * columns are the intervals between consecutive dates. The model and every recap share one dates
 * list, so its order and size fix both the buckets and the columns.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.kit.model.filter.CJoinFilter;
import com.dormetor.kit.template.element.table.CBasicTableProvider;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class BalanceAgeeModel
{
	private CObject compteRacine;
	private List<Date> dates;
	/**
	 * Keyed by account in the order its first line arrives from the query, which is also the
	 * table's row order.
	 */
	LinkedHashMap<CObject, RecapBalanceAgee> recaps;
	RecapBalanceAgee total;

	public BalanceAgeeModel(CObject compteRacine, List<Date> dates, boolean surEcheance, ProgressHandler progress)
	{
		this.compteRacine = compteRacine;
		this.dates = dates;

		recaps = new LinkedHashMap<CObject, RecapBalanceAgee>();
		total = new RecapBalanceAgee(null, dates);

		CClass ligneClass = CClass.get("LigneEcriture");
		CClass ecritureClass = CClass.get("Ecriture");
		CClass compteClass = CClass.get("Compte");
		// where dateEcriture >= dateDebut & numero like numeroComptes
		CFilter filter = new CFilter();
		// surEcheance picks the due-date field for the filter and the matching link for bucketing;
		// otherwise the entry date is used for both.
		String champDate = surEcheance ? "echeance" : "date";
		String lien = surEcheance ? "lienEcheance" : "lienDate";
		filter.add(ecritureClass.getField(champDate),
				CFilterCondition.AFTER_OR_EQUAL, dates.get(0));
		// STARTS_WITH on the root's number keeps the root account and every account numbered under
		// it.
		filter.add(compteClass.getField("numero"),
				CFilterCondition.STARTS_WITH, compteRacine.getString("numero"));
		CJoinFilter jf = new CJoinFilter(ligneClass,
			null, filter);
		// join ligneEcriture -> compte
		jf.addJoinCondition("compteId", new CClass[] {ligneClass, compteClass});
		// join ligneEcriture -> ecriture (ecritureId = id)
		jf.addJoinCondition("ecritureId", new CClass[] {ecritureClass, ligneClass});
		CObjectSet lignes = CSession.getInstance().query(
				ligneClass, jf);
		System.out.println(lignes.size() + " lignes correspondantes");
lignes.dispose();

		for (CObject ligne : lignes)
		{
			CObject compte = ligne.getCObject("compteId");
			// A recap is created the first time an account appears, so accounts with no matching
			// line get no row.
			if (!recaps.containsKey(compte))
				recaps.put(compte, new RecapBalanceAgee(compte, dates));
			
			RecapBalanceAgee recap = recaps.get(compte);
			recap.addLigneEcriture(ligne, lien);

			// The total recap receives exactly the same lines as all the account recaps together.
			total.addLigneEcriture(ligne, lien);
		}
	}

	public boolean isEmpty()
	{
		if (recaps.size() == 0)
			return true;
		for (RecapBalanceAgee recap : recaps.values())
		{
			if (!recap.isEmpty())
				return false;
		}
		return true;
	}

	public CTableProvider getTableSource()
	{
		List<String> cols = new ArrayList<String>();
		cols.add("Nº");
		cols.add("Compte");
		// n dates give n−1 interval columns, and the last date, which has no end, becomes "Au
		// delà". Each interval ends the day before the next date, and the date is cloned before
		// addDay so the shared list is left as it is.
		for (int i = 0; i < dates.size()-1; i++)
		{
			Date debut = dates.get(i);
			Date fin = Utilities.addDay((Date)dates.get(i + 1).clone(), -1);
			cols.add(formatDate(debut, fin));
		}
		cols.add("Au delà");
		cols.add("Total");

		CAlign[] aligns = new CAlign[cols.size()];
		Arrays.fill(aligns, CAlign.RIGHT);
		aligns[0] = CAlign.LEFT;
		aligns[1] = CAlign.LEFT;

		float[] widths = new float[cols.size()];
		// This is integer division: with 4 dates, each of the 7 columns gets 21 before Nº and
		// Compte are set to 5 and 10.
		Arrays.fill(widths, 85 / dates.size());
		widths[0] = 5;
		widths[1] = 10;

		CBasicTableProvider src = new CBasicTableProvider(cols.toArray(new String[cols.size()]),
				widths, aligns);
		// The last row added, the bold total, is marked as the footer.
		src.setFooterRowCount(1);
		for (CObject compte : recaps.keySet())
		{
			src.addRow(recaps.get(compte).getRow().toArray());
		}
		src.addBoldRow(total.getRow());
		return src;
	}

	/**
	 * Returns month and year when debut is the first day and fin the last day of debut's month,
	 * otherwise a "debut au fin" range. Both calendars start from debut, so a range spanning two
	 * months never gets the short form.
	 */
	private String formatDate(Date debut, Date fin)
	{
		Calendar calDebut = Calendar.getInstance();
		calDebut.setTime(debut);
		calDebut.set(Calendar.DAY_OF_MONTH, calDebut.getActualMinimum(Calendar.DAY_OF_MONTH));

		Calendar calFin = Calendar.getInstance();
		calFin.setTime(debut);
		calFin.set(Calendar.DAY_OF_MONTH, calDebut.getActualMaximum(Calendar.DAY_OF_MONTH));

		if (Utilities.isSameDay(debut, calDebut.getTime())
				&& Utilities.isSameDay(fin, calFin.getTime()))
			return Utilities.format(debut, "MMMM yyyy");
		else
			return Utilities.format(debut) + " au " + Utilities.format(fin);
	}

	/**
	 * Holds one account's lines, or all lines for the total when compte is null. They are kept
	 * both as a flat list for the Total column and split into one bucket per date, with the
	 * LinkedHashMap preserving date order.
	 */
	static class RecapBalanceAgee
	{
		private CObject compte;
		private List<Date> dates;
		private LinkedHashMap<Date, List<CObject>> ecrituresParDates;
		private List<CObject> ecritures;

		public RecapBalanceAgee(CObject compte, List<Date> dates)
		{
			this.compte = compte;
			this.dates = dates;

			ecritures = new ArrayList<CObject>();
			ecrituresParDates = new LinkedHashMap<Date, List<CObject>>();
			// Every date gets an empty bucket up front, so getRow emits one cell per date even
			// when a bucket stays empty.
			for (Date date : dates)
				ecrituresParDates.put(date, new ArrayList<CObject>());
		}

		public boolean isEmpty()
		{
			if (ecritures.size() == 0)
				return true;
			return false;
		}

		public void addLigneEcriture(CObject ligne, String lien)
		{
			ecritures.add(ligne);
			// The date the query filters on picks the bucket.
			Date date = (Date) ligne.getValue(lien);

			// une seule date : toutes les lignes vont dans la même colonne
			if (dates.size() == 1)
			{
				ecrituresParDates.get(dates.get(0)).add(ligne);
			// sinon : recherche de l'intervalle contenant la date
			} else
			{
				// Worked case with dates at days 0, 30 and 60: the intervals are days 0–29 and
				// 30–59. A line at day 45 goes to the day-30 bucket; one at day 70 fails the last
				// interval and goes to the day-60 bucket. Any date outside every interval ends up
				// in the last bucket.
				for (int i = 0; i < dates.size()-1; i++)
				{
					Date debut = dates.get(i);
					Date fin = Utilities.addDay((Date) dates.get(i + 1).clone(), -1);
					if (CUtilities.between(date, debut, fin))
					{
						ecrituresParDates.get(debut).add(ligne);
						break;
					} else if (i == dates.size() - 2) // la dernière est la valeur de toutes les dates après
					{
						ecrituresParDates.get(dates.get(i + 1)).add(ligne);
						break;
					}
				}
			}
		}

		public List<String> getRow()
		{
			List<String> row = new ArrayList<String>();

			// A null compte marks the total recap, which gets a blank number and the label Total.
			row.add(compte != null ? compte.getString("numero") : "");
			row.add(compte != null ? compte.getString("intitule") : "Total");

			// Cells follow the bucket keys' insertion order, which is the order of dates and
			// matches the headers built in getTableSource. The final cell sums over all lines.
			for (Date date : ecrituresParDates.keySet())
			{
				List<CObject> list = ecrituresParDates.get(date);
				double sum = ComptaUtils.sumDebit(list);
				row.add(Utilities.format2(sum));
			}
			row.add(Utilities.format2(ComptaUtils.sumDebit(ecritures)));
			return row;
		}
	}
}
