/*
 * Keeps an accounting entry line and its analytic sub-lines in step. Edits to amounts and label
 * flow down into the analytic lines. A new account choice on an in-memory line rebuilds the
 * analytic set, prefilled when the account uses analytic management. Validation rejects grouping
 * accounts, requires analytic lines for analytic accounts and requires their amounts to add up to
 * the line's amount. After load or create, the numeric ecritureId is resolved into the Ecriture
 * object. On creation, each analytic line receives the line's account and the parent's journal.
 */
package com.dormetor.compta.listener;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.kit.model.field.CEnumValue;

public class LigneEcritureListener extends CClassAdapter {

    public void valueChanged(CObject object, CField field) {
        if (field.getId().equals("credit") || field.getId().equals("debit")) {
            CObjectSet analytiques = (CObjectSet) object.getCurrentValue("ecrituresAnalytiques");
            // Amounts are mirrored only when there is exactly one analytic line. With several, the
            // user splits the amount and nothing is overwritten.
            if (analytiques.size() == 1) {
                CObject analytique = analytiques.get(0);
                analytique.setValue("debit", object.getCurrentValue("debit"));
                analytique.setValue("credit", object.getCurrentValue("credit"));
                analytique.setValue("sens", object.getCurrentValue("sens"));

                boolean isDebit = object.getCurrentValue("debit") != null;
                boolean isCredit = object.getCurrentValue("credit") != null;
                // With neither amount set, both fields stay visible. Otherwise only the side that
                // holds a value is shown, e.g. debit set and credit null hides credit.
                analytique.setFieldVisible("debit", !isDebit && !isCredit ? true : isDebit);
                analytique.setFieldVisible("credit", !isDebit && !isCredit ? true : isCredit);
            }
        } else if (field.getId().equals("libelle")) {
            CObjectSet analytiques = (CObjectSet) object.getCurrentValue("ecrituresAnalytiques");
            // The label is copied to every analytic line, not only a single one.
            for (CObject analytique : analytiques) {
                analytique.setValue("libelle", object.getCurrentValue("libelle"));
            }
        } else if (field.getId().equals("compteId") && object.getState() == CObject.CObjectState.MEMORY) {
            CObject compte = (CObject) object.getCurrentValue("compteId");
            // The set is replaced whatever the account. A null or non-analytic account leaves the
            // line with an empty analytic set.
            CObjectSet analytiques = new CSimpleObjectSet(CClass.get("EcritureAnalytique"));
            if (compte != null) {
                if (ComptaUtils.isGestionAnalytique(compte)) {
                    CObject analytique = new CObject(CClass.get("EcritureAnalytique"));
                    analytique.setValue("debit", object.getCurrentValue("debit"));
                    analytique.setValue("credit", object.getCurrentValue("credit"));
                    analytique.setValue("sens", object.getCurrentValue("sens"));
                    analytique.setValue("libelle", object.getCurrentValue("libelle"));
                    // Reads the date from the parent entry, so the line must already be attached
                    // to a parent when its account is chosen.
                    analytique.setValue("dateEcriture", object.getParent().getCurrentValue("date"));
                    analytiques.addObject(analytique);
                    analytique.setParent(object);
                    // Both the analytic line and the set are parented to this line before the set
                    // is stored.
                    analytiques.setParent(object);
                }
            }
            object.setValue("ecrituresAnalytiques", analytiques);
        }
    }

    public void checkValues(CObject object, CErrorContext error) {
        CObject compte = (CObject) object.getCurrentValue("compteId");
        if (compte == null) {
            // No account means nothing to validate yet. Comparison is by enum id.
            return;
        }
        CEnumValue type = (CEnumValue) compte.getCurrentValue("type");
        if (compte != null && type.getId().equals(M.Compte.ENUM_REGROUPEMENT.getId())) {
            error.addError(object.getCClass().getField("compteId"), "Les comptes de regroupement ne peuvent pas être utilisés pour les écritures");
            return;
        }

        CObjectSet analytiques = (CObjectSet) object.getCurrentValue("ecrituresAnalytiques");

        // Returns after this error so the sum check does not run on an empty set.
        if (ComptaUtils.isGestionAnalytique(compte) && analytiques.size() == 0 ) {
            error.addError(object.getCClass().getField("ecrituresAnalytiques"), "Le compte " + compte.getName() + " doit avoir des écritures analytiques");
            return;
        }

        if (analytiques.size() > 0) {
            // Example: lines of 33.33, 33.33 and 33.34 against 100.00 pass when their double sum
            // is within a few ulps of 100. Lines of 33.33 three times, 99.99, fail.
            double sum = analytiques.sumCurrent("montant");
            double montant = object.getCurrentDoubleNotNull("montant");
            // The analytic amounts must add up to the line's montant, within floating-point rounding.
            if (Math.abs(sum - montant) > analytiques.size() * Math.ulp(Math.max(Math.abs(sum), Math.abs(montant)))) {
                error.addError(object.getCClass().getField("ecrituresAnalytiques"), "La somme des écritures analytiques doit être égale au montant de la ligne d'écriture");
            }
        }

    }

    public void postLoad(CClass cClass, CObject object) throws CException {
        updateEcriture(object);
    }

    public void postCreate(CClass cClass, CObject object) {
        updateEcriture(object);
    }

    private void updateEcriture(CObject object) {
        // Reads the integer key, then fetches the Ecriture from the session. The object is written
        // straight into the value store rather than through object.setValue.
        Integer ref = object.getInt("ecritureId");
        object.getValues().setValue(CClass.get("LigneEcriture").getField("ecriture"), CSession.getInstance().get(CClass.get("Ecriture"), ref));
    }

    public void create(CClass cClass, CObject object) throws CException {
        CObjectSet analytiques = (CObjectSet) object.getCurrentValue("ecrituresAnalytiques");
        // Runs on creation, so analytic lines built earlier take the line's final account. The
        // journal comes from the parent entry, which must be set.
        for (CObject e : analytiques) {
            e.setValue("compteId", object.getCurrentValue("compteId"));
            e.setValue("journalId", object.getParent().getCurrentValue("journalId"));
        }
    }
}
