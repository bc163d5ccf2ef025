/*
 * Validates users. A login must be unchanged by removing accents and spaces, so "jean dupont" or
 * "élodie" fail. The edited user plus every Utilisateur returned by the session query must include
 * at least one with the administrator right, reported on droits.
 */
package com.dormetor.compta.listener;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.util.Utilities;

import java.util.List;

public class UtilisateurListener extends CClassAdapter {

    public void checkValues(CObject object, CErrorContext error) {
        String login = (String) object.getCurrentValue("login");
        if (login != null) {
            String clean = Utilities.unaccent(login).replace(" ", "");
            if (!clean.equals(login)) {
                error.addError(object.getCClass().getField("login"), "Le login ne doit comporter ni accents ni espaces");
            }
        }
        CObjectSet users = CSession.getInstance().query("Utilisateur");
        boolean hasAdmin = hasAdmin(object);
        hasAdmin |= hasAdmin(users.toList());
        if (!hasAdmin)
            error.addError(object.getCClass().getField("droits"), "Au moins l'un des utilisateurs doit être administrateur");
    }

    private static boolean hasAdmin(CObject user) {
        // A null rights list counts as not administrator.
        List<CEnumValue> droits = (List<CEnumValue>) user.getCurrentValue("droits");
        if (droits != null)
            if (droits.contains(M.Utilisateur.ENUM_ADMINISTATEUR))
                return true;
        return false;
    }

    public static boolean hasAdmin(List<CObject> users) {
        // Returns false for an empty list.
        boolean hasAdmin = false;
        for (CObject user : users)
            hasAdmin |= hasAdmin(user);
        return hasAdmin;
    }
}
