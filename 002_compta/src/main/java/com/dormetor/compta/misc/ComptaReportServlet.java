/*
 * Serves the accounting reports and documents through the generic CReportServlet, with
 * getDocHelper resolving a report id to its CReportHelper. init fills a map from those ids to
 * helper instances: general ledger statements, analytic statements, and the quote and invoice edit
 * actions. Each id is an exact, case-sensitive map key.
 */
package com.dormetor.compta.misc;

import com.dormetor.compta.action.DevisActions;
import com.dormetor.compta.action.FactureActions;
import com.dormetor.compta.etat.analytique.BalanceAnalytique;
import com.dormetor.compta.etat.analytique.CumulsAnalytique;
import com.dormetor.compta.etat.analytique.ExtraitDeCompteAnalytique;
import com.dormetor.compta.etat.analytique.SyntheseCumulsAnalytique;
import com.dormetor.compta.etat.generale.Balance;
import com.dormetor.compta.etat.generale.BalanceAgee;
import com.dormetor.compta.etat.generale.CompteDeResultat;
import com.dormetor.compta.etat.generale.CumulsCompte;
import com.dormetor.compta.etat.generale.GrandLivre;
import com.dormetor.compta.etat.generale.JournalDesEcritures;
import com.dormetor.kit.misc.report.CReportHelper;
import com.dormetor.kit.web.CReportServlet;

import java.util.HashMap;

import javax.servlet.ServletException;

public class ComptaReportServlet extends CReportServlet
{
	private HashMap<String,CReportHelper> reports;

    @Override
	public void init() throws ServletException
	{
       super.init();		

		// The null check builds the map only once, so each helper instance is shared by every
		// request this servlet handles.
		if (reports == null)
		{
			reports = new HashMap<String, CReportHelper>();
			
			// Etats Generaux
			reports.put("JournalDesEcritures", new JournalDesEcritures());			
			reports.put("GrandLivre", new GrandLivre());
			reports.put("Balance", new Balance());
			reports.put("CompteDeResultat", new CompteDeResultat());
			reports.put("BalanceAgee", new BalanceAgee());
			reports.put("CumulsCompte", new CumulsCompte());
			
			// Etats Analytiques
			reports.put("ExtraitDeCompteAnalytique", new ExtraitDeCompteAnalytique());
			// Both ids map to a BalanceAnalytique helper, each with its own instance, so requests
			// using either id resolve.
			reports.put("BalanceAnanytique", new BalanceAnalytique());
			reports.put("BalanceAnalytique", new BalanceAnalytique());
			reports.put("CumulsAnalytique", new CumulsAnalytique());
			reports.put("SyntheseCumulsAnalytique", new SyntheseCumulsAnalytique());

			// Docs
			reports.put("Devis", new DevisActions.EditDevisAction());
			reports.put("Facture", new FactureActions.EditFactureAction());
		}
	}

    /**
     * Returns null for any id not registered in init, as HashMap.get does.
     */
    protected CReportHelper getDocHelper(String reportId)
	{
		return this.reports.get(reportId);
	}
}
