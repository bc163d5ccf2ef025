/*
 * Validates bank printing parameters. For the seven emplacement parameters, the value must split
 * into exactly two tokens on spaces, slashes or commas. Examples: "10/20" and "3cm/5cm" pass, "10,
 * 20" passes because runs of delimiters count once, while "10" or "1/2/3" fail. Other parameter
 * names, or a null name or value, are not checked.
 */
package com.dormetor.compta.listener;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.kit.model.field.CEnumValue;

import java.util.StringTokenizer;

public class ParametreBanqueListener extends CClassAdapter {
    public void checkValues(CObject object, CErrorContext error) {
        CEnumValue nom = (CEnumValue) object.getCurrentValue("nom");
        String val = (String) object.getCurrentValue("valeur");
        if (nom != null && val != null) {
            if (nom.equals(M.ParametreBanque.ENUM_EMPLACEMENT_MONTANT) ||
                    nom.equals(M.ParametreBanque.ENUM_EMPLACEMENT_MONTANTLETTRES1) ||
                    nom.equals(M.ParametreBanque.ENUM_EMPLACEMENT_MONTANTLETTRES2) ||
                    nom.equals(M.ParametreBanque.ENUM_EMPLACEMENT_MONTANTLETTRES3) ||
                    nom.equals(M.ParametreBanque.ENUM_EMPLACEMENT_BENEFICIAIRE) ||
                    nom.equals(M.ParametreBanque.ENUM_EMPLACEMENT_DATE) ||
                    nom.equals(M.ParametreBanque.ENUM_EMPLACEMENT_VILLE)) {
                StringTokenizer st = new StringTokenizer(val, " /,");
                if (st.countTokens() != 2) {
                    error.addError(object.getCClass().getField("valeur"), "emplacement : X/Y, Xcm/Y/cm, Xmm/Ymm attendu");
                }
            }
        }
    }
}
