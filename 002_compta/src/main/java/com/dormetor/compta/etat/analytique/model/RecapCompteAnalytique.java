/*
 * Holds the figures of one analytic account in one of two modes, chosen by the constructor. The
 * four-argument constructor serves the balance: setComptes fetches the period's entries and groups
 * their debit and credit per general account, and getBalanceTableSource and isEmpty read them
 * back. The eight-argument constructor serves the extract: it hands fetching and totals to a
 * RecapExtraitAnalytique, and getExtraitTableSource turns that into rows while recording each
 * row's general account so isOdd can stripe rows by account. Each mode leaves the other mode's
 * fields null.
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

public class RecapCompteAnalytique {

    private CObject compteAnalytique;
    private Date debutRecap;
    private Date debut;
    private Date fin;
    private boolean isBudget;
    /**
     * Extract mode only: holds one element per row added by the non-parDate extract table, namely
     * the general account that row belongs to.
     */
    private List<CObject> indexes;
    /**
     * Balance mode only: debit and credit per general account, kept in the order in which each
     * account's first entry was fetched.
     */
    private LinkedHashMap<CObject, RecapCompteGeneral> recaps;
    private RecapExtraitAnalytique recapExtrait;

    public RecapCompteAnalytique(CObject compteAnalytique, Date debut, Date fin, boolean isBudget) {
        this.compteAnalytique = compteAnalytique;
        this.debut = debut;
        this.fin = fin;
        this.isBudget = isBudget;
        recaps = new LinkedHashMap<>();
    }

    public RecapCompteAnalytique(CObject compteAnalytique, Date debutRecap, Date debut, Date fin, List<CObject> comptes, boolean allComptes, boolean isBudget, boolean parDate) {

        this.compteAnalytique = compteAnalytique;
        this.debutRecap = debutRecap;
        this.debut = debut;
        this.fin = fin;
        this.isBudget = isBudget;
        recapExtrait = new RecapExtraitAnalytique(compteAnalytique, debutRecap, debut, fin, comptes, allComptes, isBudget, parDate);
        indexes = new ArrayList<>();
    }

    /**
     * Fetches this analytic account's entries between debut and fin on the given general accounts
     * and adds each one to the group of its compteId, creating the group on first sight. The full
     * list is returned so the caller can feed it into a grand total.
     */
    public List<CObject> setComptes(List<CObject> comptes) {
        List<CObject> ecritures = AnalytiqueUtils.getEcritures(compteAnalytique, debut, fin, comptes, isBudget);
        for (CObject ecriture : ecritures) {
            CObject compte = ecriture.getCObject("compteId");
            if (!recaps.containsKey(compte)) {
                recaps.put(compte, new RecapCompteGeneral());
            }
            recaps.get(compte).add(ecriture);
        }
        return ecritures;
    }

    /**
     * Sums only the period totals of every group into a fresh object used for the Total row.
     */
    private RecapCompteGeneral getTotal() {
        RecapCompteGeneral total = new RecapCompteGeneral();
        for (RecapCompteGeneral recap : recaps.values()) {
            total.periode.add(recap.periode);
        }
        return total;
    }

    public static class RecapCompteGeneral {

        private DebitCredit periode;

        public RecapCompteGeneral() {
            periode = new DebitCredit();
        }

        public void add(CObject ecriture) {
            periode.debit += ecriture.getDoubleNotNull("debit");
            periode.credit += ecriture.getDoubleNotNull("credit");
        }

        public void addAll(List<CObject> ecritures) {
            for (CObject ecriture : ecritures) {
                add(ecriture);
            }
        }
    }

    public CTableSource getBalanceTableSource() {
        CBasicTableSource src = new CBasicTableSource();
        for (CObject compte : recaps.keySet()) {
            RecapCompteGeneral recap = recaps.get(compte);
            addRow(src, compte.getString("numero"), compte.getString("intitule"), recap, false);
        }
        RecapCompteGeneral total = getTotal();
        addRow(src, "", "Total", total, true);
        return src;
    }

    /**
     * Writes one balance row: bold flag, number, name, then debit and credit, each left blank when
     * zero. The debit-minus-credit balance goes in the debit-balance cell when positive, or as a
     * positive number in the credit-balance cell when negative. Debit 300 and credit 120 give 180
     * in the debit-balance cell, and equal sums leave both balance cells blank.
     */
    public static void addRow(CBasicTableSource src, String numero, String compte, RecapCompteGeneral recap, boolean bold) {
        double solde = recap.periode.debit - recap.periode.credit;
        src.addRow(new Object[]{
            bold,
            numero,
            compte,
            (recap.periode.debit == 0) ? "" : Utilities.format2(recap.periode.debit),
            (recap.periode.credit == 0) ? "" : Utilities.format2(recap.periode.credit),
            (solde > 0) ? Utilities.format2(solde) : "",
            (solde < 0) ? Utilities.format2(solde * -1) : ""
        });
    }

    /**
     * Looks only at entries dated from the period start on, so an account whose movements all fall
     * before debut counts as empty.
     */
    public boolean isExtraitEmpty() {
        if (recapExtrait.getEcritures().size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * True when every group has zero debit and zero credit, and also when there are no groups at
     * all.
     */
    public boolean isEmpty() {
        for (RecapCompteGeneral r : recaps.values()) {
            if (r.periode.debit != 0 || r.periode.credit != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * With parDate, the table is a Report row, the period's entries in date order, then the
     * Période and Cumul rows. Without parDate, each general account gets a block of a Récap row,
     * its period entries, Période, Cumul and a blank spacer, followed by the overall Report,
     * Période and Cumul rows.
     */
    public CBasicTableSource getExtraitTableSource(boolean parDate) {
        CBasicTableSource src = new CBasicTableSource();
        DebitCredit report, periode, cumul;
        report = recapExtrait.getReport();
        periode = recapExtrait.getPeriode();
        cumul = recapExtrait.getCumul();

        // recaps
        if (parDate) {
            addTotalRow(src, "Report", debutRecap, Utilities.addDay((Date) debut.clone(), -1), report, parDate);
        }

        if (parDate) {
            // add ecritures
            for (CObject r : recapExtrait.getEcritures()) {
                Double debit = (Double) r.getValue("debit");
                Double credit = (Double) r.getValue("credit");
                if (parDate) {
                    src.addRow(new Object[]{
                        r.getFormattedValue("dateEcriture"),
                        r.getFormattedValue("libelle"),
                        r.getFormattedValue("debit"),
                        r.getFormattedValue("credit"),
                        (debit != null) ? Utilities.format2(debit) : "",
                        (credit != null) ? Utilities.format2(credit) : "",
                        isBudget ? "B" : "R",
                        r.getCObject("compteId").getString("numero"),
                        r.getCObject("journalId").getString("numero")
                    });
                }
            }
        } else {

            for (CObject compte : recapExtrait.getComptes()) {
                RecapExtraitAnalytique recap = recapExtrait.getRecap(compte);
                // The account's récap range ends the day before debut, but when the report start
                // falls on that same day it stays on debut, so the range never ends before it
                // starts.
                Date finRecap = (Date) debut.clone();
                if (!Utilities.isSameDay(debutRecap, finRecap)) {
                    finRecap = Utilities.addDay(finRecap, -1);
                }
                addTotalRow(src, compte.getName(), "Récap", debutRecap, finRecap, recap.report, parDate);
                // Each indexes.add in this block matches exactly one row just added, which keeps
                // row numbers and indexes aligned. The closing overall totals add none, so isOdd
                // returns false for them.
                indexes.add(compte);

                // add ecritures
                for (CObject r : recap.getEcritures()) {
                    Double debit = (Double) r.getValue("debit");
                    Double credit = (Double) r.getValue("credit");
                    src.addRow(new Object[]{
                        "",
                        r.getFormattedValue("libelle"),
                        r.getFormattedValue("dateEcriture"),
                        r.getFormattedValue("debit"),
                        r.getFormattedValue("credit"),
                        (debit != null) ? Utilities.format2(debit) : "",
                        (credit != null) ? Utilities.format2(credit) : "",
                        isBudget ? "B" : "R",
                        r.getCObject("journalId").getString("numero")});
                    indexes.add(compte);
                }

                addTotalRow(src, "Période", debut, fin, recap.periode, parDate);
                indexes.add(compte);
                addTotalRow(src, "Cumul", debutRecap, fin, recap.cumul, parDate);
                indexes.add(compte);
                src.addRow(new Object[]{" ", "", "", ""});
                indexes.add(compte);
            }
        }

        // add totals
        if (parDate) {
            addTotalRow(src, "Période", debut, fin, periode, parDate);
            addTotalRow(src, "Cumul", debutRecap, fin, cumul, parDate);
        } else {
            addTotalRow(src, "Report", debutRecap, Utilities.addDay((Date) debut.clone(), -1), report, parDate);
            addTotalRow(src, "Période", debut, fin, periode, parDate);
            addTotalRow(src, "Cumul", debutRecap, fin, cumul, parDate);
        }
        return src;
    }

    public static void addTotalRow(CBasicTableSource src, String nom, Date d, Date f, DebitCredit totaux, boolean parDate) {
        addTotalRow(src, "", nom, d, f, totaux, parDate);
    }

    /**
     * Builds a bold total row titled "nom du d au f". A positive getSolde goes to the
     * debit-balance cell, and a negative one, made positive, to the credit-balance cell. Without
     * parDate, an extra blank third cell keeps the amounts under the same columns as entry rows,
     * whose third cell holds the date.
     */
    public static void addTotalRow(CBasicTableSource src, String titre, String nom, Date d, Date f, DebitCredit totaux, boolean parDate) {
        String title = nom + " du " + Utilities.format(d) + " au " + Utilities.format(f);
        String debit = Utilities.format2(totaux.debit);
        String credit = Utilities.format2(totaux.credit);
        String soldeDebit = (totaux.getSolde() > 0) ? Utilities.format2(totaux.getSolde()) : "";
        String soldeCredit = (totaux.getSolde() < 0) ? Utilities.format2(Math.abs(totaux.getSolde())) : "";

        if (parDate) {
            src.addBoldRow(new Object[]{titre, title, debit, credit, soldeDebit, soldeCredit, "", "", ""});
        } else {
            src.addBoldRow(new Object[]{titre, title, "", debit, credit, soldeDebit, soldeCredit, "", "", ""});
        }
    }

    public RecapExtraitAnalytique getExtrait() {
        return recapExtrait;
    }

    /**
     * Rows beyond the recorded ones, such as the closing totals or any row of a parDate table, are
     * reported as not odd.
     */
    public boolean isOdd(int row) {
        if (row >= indexes.size()) {
            return false;
        }
        CObject compte = indexes.get(row);
        return isOdd(compte);
    }

    // alternates by position of the account among the extract's accounts
    public boolean isOdd(CObject compte) {
        List<CObject> comptes = new ArrayList<>(recapExtrait.getComptes());
        // The first account, at position 0, counts as odd. An account that is not found gives
        // index -1, and -1 % 2 is -1, so the result is false.
        if (comptes.indexOf(compte) % 2 == 0) {
            return true;
        }
        return false;
    }
}
