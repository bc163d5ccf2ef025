/*
 * Splits one analytic account's entries into a report part, dated before the period start, and a
 * period part. It keeps debit and credit totals for both parts and their sum. The public
 * constructor fetches entries from the report start to the end date and sorts them by date, or by
 * general account then date when parDate is false. In that second case it also feeds each entry to
 * a child instance per general account, built with the private constructor, and
 * RecapCompteAnalytique reads the totals, the period entries and these children.
 */
package com.dormetor.compta.etat.analytique.model;

import com.dormetor.compta.etat.analytique.AnalytiqueUtils;
import com.dormetor.compta.etat.generale.model.DebitCredit;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class RecapExtraitAnalytique {

    private CObject compteAnalytique;
    /**
     * Package-visible so RecapCompteAnalytique can read a child's totals directly.
     */
    DebitCredit report, periode, cumul;
    private Date debutRecap;
    private Date debut;
    private Date fin;
    private List<CObject> ecritures;
    private List<CObject> ecrituresPeriode;
    /**
     * Created only when parDate is false; getComptes and getRecap depend on it, and its accounts
     * keep the order in which they first appear after sorting.
     */
    private LinkedHashMap<CObject, RecapExtraitAnalytique> recaps;

    public RecapExtraitAnalytique getRecap(CObject compte) {
        return recaps.get(compte);
    }

    /**
     * Child constructor: it sets only the dates and empty totals and does not store either account
     * argument. A child gets no children of its own.
     */
    private RecapExtraitAnalytique(CObject compteAnalytique, Date debutRecap, Date debut, Date fin, CObject compte) {
        report = new DebitCredit();
        periode = new DebitCredit();
        ecrituresPeriode = new ArrayList<>();
        cumul = new DebitCredit();
        this.debutRecap = debutRecap;
        this.debut = debut;
        this.fin = fin;
    }

    public RecapExtraitAnalytique(CObject compteAnalytique, Date debutRecap, Date debut, Date fin, List<CObject> comptes, boolean allComptes, boolean isBudget, boolean parDate) {
        this.debutRecap = debutRecap;
        this.debut = debut;
        this.fin = fin;

        if (!parDate) {
            recaps = new LinkedHashMap<>();
        }

        CClass eclass = CClass.get("EcritureAnalytique");
        // Fetching from debutRecap rather than debut brings in the entries needed for the report;
        // when allComptes is set, null is passed instead of the account list.
        ecritures = AnalytiqueUtils.getEcritures(compteAnalytique, debutRecap, fin, allComptes ? null : comptes, isBudget);
        System.out.println(ecritures.size() + " ecritures pour " + compteAnalytique);
        if (parDate) {
            CUtilities.sort(ecritures, new CObjectSet.SortCriteria[]{
                new CObjectSet.SortCriteria(eclass.getField("dateEcriture"), false)
            });
        } else {
            CUtilities.sort(ecritures, new CObjectSet.SortCriteria[]{
                new CObjectSet.SortCriteria(eclass.getField("compteId"), false),
                new CObjectSet.SortCriteria(eclass.getField("dateEcriture"), false)
            });
        }
        report = new DebitCredit();
        periode = new DebitCredit();
        ecrituresPeriode = new ArrayList<>();
        cumul = new DebitCredit();

        for (CObject ecriture : ecritures) {
            addEcriture(ecriture);
            if (!parDate) {
                CObject compte = ecriture.getCObject("compteId");
                RecapExtraitAnalytique recap = recaps.get(compte);
                if (recap == null) {
                    recap = new RecapExtraitAnalytique(compteAnalytique, debutRecap, debut, fin, compte);
                    recaps.put(compte, recap);
                }
                recap.addEcriture(ecriture);
            }
        }
    }

    /**
     * An entry dated before debut goes to report, and any other entry goes to the period list and
     * totals; cumul is recomputed from both after each entry. Debit 100 on a report date, then
     * debit 40 in the period, give report 100, periode 40 and cumul 140.
     */
    private void addEcriture(CObject ecriture) {
        Date date = ecriture.getDate("dateEcriture");
        if (CUtilities.before(date, debut)) {

            report.debit += ecriture.getDoubleNotNull("debit");
            report.credit += ecriture.getDoubleNotNull("credit");
        } else {
            ecrituresPeriode.add(ecriture);
            periode.debit += ecriture.getDoubleNotNull("debit");
            periode.credit += ecriture.getDoubleNotNull("credit");
        }
        cumul.debit = report.debit + periode.debit;
        cumul.credit = report.credit + periode.credit;
    }

    public DebitCredit getReport() {
        return report;
    }

    public DebitCredit getPeriode() {
        return periode;
    }

    public DebitCredit getCumul() {
        return cumul;
    }

    /**
     * Returns only the period entries, never the report ones.
     */
    public List<CObject> getEcritures() {
        return ecrituresPeriode;
    }

    public Set<CObject> getComptes() {
        return recaps.keySet();
    }
}
