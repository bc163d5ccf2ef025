/*
 * Listener for supplier invoices. On creation it records the current société. On validation it
 * requires at least one line, and it checks a newly entered payment date against
 * ComptaUtils.isDateOk once a payment entry exists. On edits it pushes supplier defaults into the
 * invoice and its lines, copies the title into a lone empty line and recomputes the total through
 * ElementFactureFournisseurListener. After each update it asks ComptaUtils to resync the payment
 * entry from dateReglement.
 */
package com.dormetor.compta.listener;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.kit.model.field.CEnumValue;

import java.util.Date;

public class FactureFournisseurListener extends CClassAdapter {

    public void create(CClass cClass, CObject object) throws CException {
        object.setValue("societe", ComptaUtils.getSociete());
    }

    public void checkValues(CObject object, CErrorContext error) {
        CObjectSet produits = (CObjectSet) object.getCurrentValue("elements");
        if (produits.size() == 0) {
            error.addError("Une facture fournisseur doit comporter au moins un produit");
        }
        // Only a date edited in this change and not cleared is checked, so a stored date outside a
        // valid period does not block unrelated edits.
        if (object.hasNewValue("dateReglement") && object.getNewValue("dateReglement") != null) {
            // The period check applies only when a payment entry is already linked; without one
            // there is nothing for the new date to affect.
            CObject er = (CObject) object.getValue("ecritureReglementId");
            if (er != null) {
                Date newDate = (Date) object.getNewValue("dateReglement");
                if (!ComptaUtils.isDateOk(newDate)) {
                    error.addError(object.getCClass().getField("dateReglement"), "La date de règlement doit être dans une période valide");
                }
            }
        }
    }

    public void valueChanged(CObject object, CField field) {
        if (field.getId().equals("fournisseurId")) {
            CObject fournisseur = (CObject) object.getCurrentValue("fournisseurId");
            if (fournisseur != null) {
                // The honoraires enum is copied as is, so choosing a supplier overwrites whatever
                // the invoice held before.
                CEnumValue hono = fournisseur.getEnum("honoraires");
                object.setValue("honoraires", hono);
                CObjectSet produits = (CObjectSet) object.getCurrentValue("elements");
                // Every existing line gets the supplier's purchase and VAT accounts, replacing any
                // account chosen by hand. Lines added later are not touched by this loop.
                for (CObject produit : produits) {
                    produit.setValue("compteId", fournisseur.getValue("compteAchatId"));
                    produit.setValue("compteTvaId", fournisseur.getValue("compteTvaId"));
                }
            }
        } else if (field.getId().equals("intitule")) {
            CObjectSet produits = (CObjectSet) object.getCurrentValue("elements");
            // The title fills the product only when the invoice has exactly one line and its
            // produit is still null. With two lines, or a product already typed, nothing changes.
            if (produits.size() == 1) {
                CObject produit = produits.get(0);
                if (produit.getCurrentValue("produit") == null) {
                    produit.setValue("produit", object.getCurrentValue("intitule"));
                }
            }
        } else if (field.getId().equals("elements")) {
            ElementFactureFournisseurListener.updateTotalFacture(object);
        }
    }

    public void postUpdate(CClass cClass, CObject object) throws CException {
        // The field pair tells ComptaUtils which date drives which linked entry; customer invoices
        // use date and ecritureId instead.
        ComptaUtils.maybeUpdateEcriture(object, "dateReglement", "ecritureReglementId");
    }
}
