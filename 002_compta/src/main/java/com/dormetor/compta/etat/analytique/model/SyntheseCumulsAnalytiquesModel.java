/*
 * Builds a table that crosses analytic accounts, one per row, with general accounts, one per
 * column, where each cell is a balance and a bold footer row holds the column totals. The
 * constructor fetches the entries for both account lists and groups them with
 * CumulsAnalytiqueModel.buildRecaps in AnalytiqueGeneral mode. getSource only reads those recaps,
 * so it can be called more than once. Row order follows comptesAnalytiques and column order
 * follows comptes.
 */
package com.dormetor.compta.etat.analytique.model;

import com.dormetor.compta.etat.analytique.AnalytiqueUtils;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.template.element.table.CBasicTableProvider;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SyntheseCumulsAnalytiquesModel {

	private List<CObject> comptes;

	private List<CObject> comptesAnalytiques;

	/**
	 * Keyed by analytic account, and each value holds a solde per general account; filled once by
	 * the constructor.
	 */
	private LinkedHashMap<CObject, CumulsAnalytiqueModel.RecapComptes> recaps;

	public SyntheseCumulsAnalytiquesModel(List<CObject> comptes, List<CObject> comptesAnalytiques) {
		this.comptes = comptes;
		this.comptesAnalytiques = comptesAnalytiques;

		// The raw entries are not kept: only the recaps built from them are stored.
		CObjectSet ecritures = AnalytiqueUtils.getEcritures(comptesAnalytiques, comptes, true);

		recaps = CumulsAnalytiqueModel.buildRecaps(ecritures, CumulsAnalytiqueModel.TypeCumul.AnalytiqueGeneral);
	}

	public CBasicTableProvider getSource() {
		List<String> cols = new ArrayList<String>();
		List<CAlign> aligns = new ArrayList<CAlign>();

		// The first column has an empty header, holds the analytic account names and is left
		// aligned; one right-aligned column per general account follows.
		cols.add("");
		aligns.add(CAlign.LEFT);

		for (CObject compte : comptes) {
			cols.add(compte.getFormattedValue("numero"));
			aligns.add(CAlign.RIGHT);
		}

		// Every general account starts at zero, so the addition below never reads a missing total.
		HashMap<CObject, Double> totaux = new HashMap<CObject, Double>();
		for (CObject compte : comptes) {
			totaux.put(compte, 0d);
		}

		CBasicTableProvider src = new CBasicTableProvider(cols.toArray(new String[cols.size()]), null, aligns.toArray(new CAlign[aligns.size()]));
		// Reserves one footer row for the single totals row added last.
		src.setFooterRowCount(1);

		for (CObject ca : comptesAnalytiques) {
			List<String> row = new ArrayList<String>();
			row.add(ca.getName());
			for (CObject cg : comptes) {
				double solde = 0d;
				// A general account with no recap entry for this analytic account shows 0.
				if(recaps.get(ca) != null && recaps.get(ca).recaps.containsKey(cg)){
					solde = recaps.get(ca).recaps.get(cg).solde;
				}
				// For example, soldes of 100.5 and -20 in one column give a footer total of 80.5.
				totaux.put(cg, totaux.get(cg) + solde);
				row.add(Utilities.format2(solde));
			}
			src.addRow(row.toArray());
		}

		List<String> row = new ArrayList<String>();
		row.add("Totaux");
		for (CObject compte : comptes) {
			row.add(Utilities.format2(totaux.get(compte)));
		}
		src.addBoldRow(row.toArray(new String[row.size()]));

		return src;
	}

}
