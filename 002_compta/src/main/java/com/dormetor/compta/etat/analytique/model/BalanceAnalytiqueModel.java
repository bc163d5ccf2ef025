/*
 * Builds an analytic balance. For each analytic account in the requested range, it gathers the
 * entries between the two dates on the selected general accounts, grouped by general account, and
 * adds every fetched entry to one grand total. It then drops analytic accounts whose groups all
 * have zero debit and credit, so getComptesAnalytiques, getRecap and isEmpty see only accounts
 * with movements.
 */
package com.dormetor.compta.etat.analytique.model;

import com.dormetor.compta.etat.analytique.AnalytiqueUtils;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.element.table.CTableSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class BalanceAnalytiqueModel {

    private LinkedHashMap<CObject, RecapCompteAnalytique> recaps;
    /**
     * Sums the debit and credit of every fetched entry, including the entries of analytic accounts
     * that the second loop removes as empty.
     */
    private RecapCompteAnalytique.RecapCompteGeneral total;

    public BalanceAnalytiqueModel(Date debut, Date fin, CObject compteDebut, CObject compteFin, CObject compteAnalytiqueDebut, CObject compteAnalytiqueFin, boolean isBudget) {

        List<CObject> comptesAnalytiques = AnalytiqueUtils.getComptesAnalytiques(compteAnalytiqueDebut, compteAnalytiqueFin);
        List<CObject> comptes = AnalytiqueUtils.getComptes(compteDebut, compteFin);
        total = new RecapCompteAnalytique.RecapCompteGeneral();
        recaps = new LinkedHashMap<>();

        for (CObject compteAnalytique : comptesAnalytiques) {
            RecapCompteAnalytique recap = new RecapCompteAnalytique(compteAnalytique, debut, fin, isBudget);
            List<CObject> ecritures = recap.setComptes(comptes);
            recaps.put(compteAnalytique, recap);
            total.addAll(ecritures);
        }

        // removes empty recaps
        for (CObject compte : comptesAnalytiques) {
            // Walks the original list rather than the map's keys, so entries are removed without
            // iterating the map being changed.
            if (recaps.get(compte).isEmpty()) {
                recaps.remove(compte);
            }
        }
    }

    public CTableSource getTotalTableSource() {
        CBasicTableSource src = new CBasicTableSource();
        RecapCompteAnalytique.addRow(src, "", "TOTAL GENERAL", total, true);
        return src;
    }

    public boolean isEmpty() {
        if (recaps.size() == 0) {
            return true;
        }
        return false;
    }

    public RecapCompteAnalytique getRecap(CObject compte) {
        return recaps.get(compte);
    }

    public List<CObject> getComptesAnalytiques() {
        return new ArrayList<>(recaps.keySet());
    }
}
