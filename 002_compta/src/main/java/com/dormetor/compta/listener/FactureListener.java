/*
 * Listener for customer invoices. It stamps the société on creation and recomputes the total
 * through ElementFactureListener when the lines change. It rejects an invoice with no lines or a
 * title matched by INVALID_CHARS. After each update it resyncs the entry in ecritureId from date.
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
import com.dormetor.util.Utilities;

public class FactureListener extends CClassAdapter {

    /**
     * Holds slash, asterisk and backslash. It is also echoed verbatim in the error text so the
     * user sees which characters are refused.
     */
    public static final String INVALID_CHARS = "/*\\";

    public void create(CClass cClass, CObject object) throws CException {
        object.setValue("societe", ComptaUtils.getSociete());
    }

    public void valueChanged(CObject object, CField field) {
        if (field.getId().equals("elements")) {
            ElementFactureListener.updateTotalFacture(object);
        }
    }

    public void checkValues(CObject object, CErrorContext error) {
        CObjectSet produits = (CObjectSet) object.getCurrentValue("elements");
        if (produits.size() == 0) {
            error.addError("Une facture doit comporter au moins un produit");
        }
        // A null title skips the character check. Emptiness is left to other validation.
        String nom = (String) object.getCurrentValue("intitule");
        if (nom != null) {
            if (Utilities.contains(nom, INVALID_CHARS)) {
                error.addError(object.getCClass().getField("intitule"), "L'intitulé de la facture ne peut pas contenir les caractères suivants : " + INVALID_CHARS);
            }
        }

    }

    public void postUpdate(CClass cClass, CObject object) throws CException {
        ComptaUtils.maybeUpdateEcriture(object, "date", "ecritureId");
    }
}
