/*
 * List footer totalling the debit and credit fields of LigneEcriture, reached through "lignes",
 * shown with a euro suffix and icons.
 */
package com.dormetor.compta.ui;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.view.CListFooter;

public class EcrituresFooter extends CListFooter
{
    public EcrituresFooter() {
        addField(CClass.get("LigneEcriture").getField("debit"),"lignes","Débit"," €","img/debit.png");
        addField(CClass.get("LigneEcriture").getField("credit"),"lignes","Crédit"," €","img/credit.png");
    }
    
}
