/*
 * Supports cheque deposit slips. Choosing an account fills the drawer with the account title.
 * Choosing a payment mode builds the label. Changing the amount or the lines recomputes a small
 * difference against the lines' debit total. Validation forbids a zero amount and demands an
 * income or expense account whenever amount and lines differ exactly.
 */
package com.dormetor.compta.listener;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CClassAdapter;

public class RemiseChequeListener extends CClassAdapter {

    /**
     * Largest gap, in currency units, still shown in the difference field. Larger gaps clear it.
     */
    private static final double diffMax = 1;

    public void valueChanged(CObject object, CField field) {
        if (field.getId().equals("compteId")) {
            CObject compte = (CObject) object.getCurrentValue("compteId");
            if (compte != null)
                object.setValue("tireur", compte.getFormattedValue("intitule"));
        }
        else if (field.getId().equals("montant") || field.getId().equals("lignes")) {
            CObjectSet lignes = (CObjectSet) object.getCurrentValue("lignes");
            Double montant = (Double) object.getCurrentValue("montant");
            Double sum = lignes != null ? ComptaUtils.sumDebit(lignes.toList()) : null;
             if (montant != null && sum != null && montant - sum != 0) {
                 if (Math.abs(montant - sum) <= diffMax)
                     object.setValue("difference", montant - sum);
                 else
                     object.setValue("difference", null);
             }
             else {
                 object.setValue("difference", null);
             }
        }
        else if (field.getId().equals("modeReglement")) {
            object.setValue("libelle", "Encaissement " + object.getCurrentDisplayValue("modeReglement").toLowerCase());
        }
    }

    public void checkValues(CObject object, CErrorContext error) {
        CObjectSet lignes = (CObjectSet) object.getCurrentValue("lignes");
        Double montant = (Double) object.getCurrentValue("montant");

        // Checked before the null test, so a zero amount reports only this error.
        if (montant != null && montant == 0) {
            error.addError(object.getCClass().getField("montant"), "Le montant ne peut pas être nul");
            return;
        }

        if (montant == null || lignes == null)
            return;
        double sum = ComptaUtils.sumDebit(lignes.toList());
        // Exact comparison, unlike the tolerance in valueChanged. An amount above the lines needs
        // compteProduitId, below needs compteChargeId.
        if (sum != montant) {
            if (montant - sum > 0) {
                CObject compteProduit = (CObject) object.getCurrentValue("compteProduitId");
                if (compteProduit == null) {
                    error.addError(object.getCClass().getField("compteProduitId"), "Le montant saisi dépasse la somme des montants des lignes, le compte de produit doit être renseigné");
                }
            } else {
                CObject compteCharge = (CObject) object.getCurrentValue("compteChargeId");
                if (compteCharge == null) {
                    error.addError(object.getCClass().getField("compteChargeId"), "Le montant saisi dépasse la somme des montants des lignes, le compte de charge doit être renseigné");
                }
            }
        }

    }
}
