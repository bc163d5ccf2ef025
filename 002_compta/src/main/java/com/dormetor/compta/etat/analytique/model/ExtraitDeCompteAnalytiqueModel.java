/*
 * Builds analytic account extracts over a report start, a period start and an end date. For each
 * analytic account in range it creates an extract-mode RecapCompteAnalytique, then drops the
 * accounts that have no entries inside the period. The parDate flag given here decides whether
 * each extract lists entries by date or groups them per general account. Callers then request
 * per-account tables, row striping through isOdd, and an optional combined Report, Période and
 * Cumul table across all kept accounts.
 */
package com.dormetor.compta.etat.analytique.model;

import com.dormetor.compta.etat.analytique.AnalytiqueUtils;
import com.dormetor.compta.etat.generale.model.DebitCredit;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.element.table.CTableSource;
import com.dormetor.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class ExtraitDeCompteAnalytiqueModel {

    private List<CObject> comptesAnalytiques;
    private List<CObject> comptes;
    private LinkedHashMap<CObject, RecapCompteAnalytique> recaps;
    private Date debutRecap;
    private Date debut;
    private Date fin;
    private CObject compteDebut;
    private CObject compteFin;
    private CObject compteAnalytiqueDebut;
    private CObject compteAnalytiqueFin;
    boolean parDate;

    public ExtraitDeCompteAnalytiqueModel(Date debutRecap, Date debut, Date fin, CObject compteDebut, CObject compteFin, CObject compteAnalytiqueDebut, CObject compteAnalytiqueFin, boolean isBudget, boolean parDate) {
        this.debutRecap = debutRecap;
        this.debut = debut;
        this.fin = fin;
        this.compteDebut = compteDebut;
        this.compteFin = compteFin;
        this.compteAnalytiqueDebut = compteAnalytiqueDebut;
        this.compteAnalytiqueFin = compteAnalytiqueFin;
        this.parDate = parDate;

        comptesAnalytiques = AnalytiqueUtils.getComptesAnalytiques(compteAnalytiqueDebut, compteAnalytiqueFin);
        comptes = AnalytiqueUtils.getComptes(compteDebut, compteFin);
        // With no general account bounds at all, the extract is told to query without the resolved
        // account list.
        boolean allComptes = compteDebut == null && compteFin == null;
        recaps = new LinkedHashMap<>();

        for (CObject compteAnalytique : comptesAnalytiques) {
            recaps.put(compteAnalytique, new RecapCompteAnalytique(compteAnalytique, debutRecap, debut, fin, comptes, allComptes, isBudget, parDate));
        }

        // removes empty recaps
        for (CObject compte : comptesAnalytiques) {
            if (recaps.get(compte).isExtraitEmpty()) {
                recaps.remove(compte);
            }
        }
    }

    /**
     * Expects an account that was kept. parDate false relies on the extract having been built with
     * parDate false, since only then does it group entries per general account.
     */
    public CTableSource getSource(CObject compteAnalytique, boolean parDate) {
        RecapCompteAnalytique recap = recaps.get(compteAnalytique);
        return recap.getExtraitTableSource(parDate);
    }

    public RecapCompteAnalytique getRecap(CObject compteAnalytique) {
        return recaps.get(compteAnalytique);
    }

    /**
     * Row striping for the given account's table; it depends on getSource having built that table
     * without parDate, which records the general account behind each row.
     */
    public boolean isOdd(CObject compteAnalytique, int row) {
        RecapCompteAnalytique recap = recaps.get(compteAnalytique);
        return recap.isOdd(row);
    }

    public boolean isEmpty() {
        return recaps.size() == 0;
    }

    public List<CObject> getComptesAnalytiques() {
        return new ArrayList<>(recaps.keySet());
    }

    /**
     * Returns null when a single analytic account is selected, the same object at both bounds.
     * Otherwise it returns a three-row table of Report, Période and Cumul summed over the kept
     * accounts.
     */
    public Object getTotalTableSource() {
        if (compteAnalytiqueDebut != null && compteAnalytiqueFin != null && compteAnalytiqueDebut == compteAnalytiqueFin) {
            return null;
        }
        DebitCredit report, periode, cumul;
        report = new DebitCredit();
        periode = new DebitCredit();
        cumul = new DebitCredit();

        for (CObject compteAnalytique : getComptesAnalytiques()) {
            RecapCompteAnalytique recap = recaps.get(compteAnalytique);
            RecapExtraitAnalytique extrait = recap.getExtrait();
            report.add(extrait.getReport());
            periode.add(extrait.getPeriode());
            cumul.add(extrait.getCumul());
        }

        CBasicTableSource src = new CBasicTableSource();
        // The report range ends the day before the period start; a clone is handed to addDay so
        // the stored debut itself is not passed.
        RecapCompteAnalytique.addTotalRow(src, "Report", debutRecap, Utilities.addDay((Date) debut.clone(), -1), report, parDate);
        RecapCompteAnalytique.addTotalRow(src, "Période", debut, fin, periode, parDate);
        RecapCompteAnalytique.addTotalRow(src, "Cumul", debutRecap, fin, cumul, parDate);
        return src;
    }
}
