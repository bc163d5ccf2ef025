/*
 * Produces cumulative analytic totals as a two-level table. Entries for the chosen analytic and
 * general account ranges are fetched once, then grouped by general account and then analytic
 * account, or the reverse, depending on TypeCumul. Each inner group keeps a credit-minus-debit
 * balance. getSource walks the groups in insertion order and emits one row per inner group, a bold
 * total per outer group and a final edition total. It also turns each balance into a count by
 * dividing it by a general account's coefficient.
 */
package com.dormetor.compta.etat.analytique.model;

import com.dormetor.compta.etat.analytique.AnalytiqueUtils;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.util.Utilities;

import java.util.LinkedHashMap;
import java.util.List;

public class CumulsAnalytiqueModel {

    public static enum TypeCumul {

        GeneralAnalytique, AnalytiqueGeneral
    };
    private LinkedHashMap<CObject, RecapComptes> recaps;

    public CumulsAnalytiqueModel(CObject compteDebut, CObject compteFin, CObject compteAnalytiqueDebut, CObject compteAnalytiqueFin, TypeCumul type) {
        List<CObject> comptesAnalytiques = AnalytiqueUtils.getComptesAnalytiques(compteAnalytiqueDebut, compteAnalytiqueFin);
        List<CObject> comptes = AnalytiqueUtils.getComptes(compteDebut, compteFin);
        CObjectSet ecritures = AnalytiqueUtils.getEcritures(comptesAnalytiques, comptes, type == TypeCumul.GeneralAnalytique);
        recaps = buildRecaps(ecritures, type);
    }

    static LinkedHashMap<CObject, RecapComptes> buildRecaps(CObjectSet ecritures, TypeCumul type) {
        LinkedHashMap<CObject, RecapComptes> recaps = new LinkedHashMap<>();
        for (CObject e : ecritures) {
            CObject compte = e.getCObject("compteId");
            CObject compteAnalytique = e.getCObject("compteAnalytiqueId");
            // The outer key is the general account for GeneralAnalytique and the analytic account
            // otherwise, and the inner key is the other one; entries lacking either account are
            // skipped.
            CObject cle1 = (type == TypeCumul.GeneralAnalytique) ? compte : compteAnalytique;
            CObject cle2 = (cle1 == compte) ? compteAnalytique : compte;
            if (cle1 == null || cle2 == null) {
                continue;
            }
            RecapComptes recap1 = recaps.get(cle1);
            if (recap1 == null) {
                recap1 = new RecapComptes();
                recaps.put(cle1, recap1);
            }
            RecapCompte recap2 = recap1.recaps.get(cle2);
            if (recap2 == null) {
                recap2 = new RecapCompte();
                recap1.recaps.put(cle2, recap2);
            }
            recap2.addEcriture(e);
        }
        return recaps;
    }

    public boolean isEmpty() {
        if (recaps.size() == 0) {
            return true;
        }
        return false;
    }

    public CBasicTableSource getSource() {
        CBasicTableSource src = new CBasicTableSource();

        // recaps
        double soldeTotal = 0;
        int nbExTotal = 0;
        // Declared outside both loops, so a coefficient read from a Compte key carries over to
        // later rows until another Compte key replaces it. In GeneralAnalytique mode it comes from
        // the outer key, otherwise from each inner key.
        double coef = 0;
        for (CObject cle1 : recaps.keySet()) {
            if (cle1.getCClass().getId().equals("Compte")) {
                coef = cle1.getDoubleNotNull("coefficient");
            }
            RecapComptes recap = recaps.get(cle1);
            boolean first = true;
            double solde = 0;
            int nbEx = 0;
            for (CObject cle2 : recap.recaps.keySet()) {
                if (cle2.getCClass().getId().equals("Compte")) {
                    coef = cle2.getDoubleNotNull("coefficient");
                }

                RecapCompte rc = recap.recaps.get(cle2);
                solde += rc.solde;
                // The count is the balance divided by the coefficient, truncated toward zero by
                // the int cast: balance 250 with coefficient 100 gives 2. A zero coefficient gives
                // 0, shown as an empty cell.
                int nb = (int) ((coef != 0) ? (rc.solde / coef) : 0);
                nbEx += nb;
                // Only the first row of each outer group shows the outer account name, wrapped in
                // bold markup; the following rows leave that cell blank.
                src.addRow(new Object[]{
                    first ? "<b>" + cle1.getName() + "</b>" : "",
                    cle2.getName(),
                    Utilities.format2(rc.solde),
                    Utilities.format2(coef),
                    (nb != 0) ? String.valueOf(nb) : ""
                });
                first = false;
            }
            src.addBoldRow(new Object[]{"", "Total", Utilities.format2(solde), "", String.valueOf(nbEx)});
            soldeTotal += solde;
            nbExTotal += nbEx;
        }
        src.addBoldRow(new Object[]{"", "Total édition", Utilities.format2(soldeTotal), "", String.valueOf(nbExTotal)});

        return src;
    }

    static class RecapComptes {

        LinkedHashMap<CObject, RecapCompte> recaps;

        public RecapComptes() {
            recaps = new LinkedHashMap<>();
        }
    }

    /**
     * Running balance of one inner group: an entry with credit 150 and debit 50 adds 100.
     */
    static class RecapCompte {

        double solde;

        public void addEcriture(CObject e) {
            solde += e.getDoubleNotNull("credit") - e.getDoubleNotNull("debit");
        }
    }
}
