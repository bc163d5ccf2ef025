/*
 * Validates a cash purchase before it is saved. It first checks that the TTC amount equals the
 * rounded sum of HT and TVA, then walks the chosen supplier's settings and reports the first one
 * that is missing. The amount error does not stop the check, but each supplier error returns at
 * once, so at most one supplier error is added per check.
 */
package com.dormetor.compta.listener;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.util.Utilities;

public class AchatComptantListener extends CClassAdapter{

	@Override
	public void checkValues(CObject object, CErrorContext error) {
		// Supplier errors are attached to the field of the AchatComptant class, while the amount
		// error uses the object's own class.
		CClass aclass = CClass.get("AchatComptant");
		Double ht = (Double)object.getCurrentValue("montantHT");
		Double ttc = (Double)object.getCurrentValue("montantTTC");
		Double tva = (Double)object.getCurrentValue("montantTVA");
		
		// Skipped when any of the three amounts is empty. For example, HT 100 and TVA 20 require a
		// TTC of 120.
		if(ht != null && ttc != null && tva != null && ttc!= Utilities.round(ht+tva)) {
			error.addError(object.getCClass().getField("montantTTC"), "Les montants ne correspondent pas");
		}
		
		CObject fournisseur = (CObject)object.getCurrentValue("fournisseurId");
		if(fournisseur != null) {
			// The order of the checks sets which message the user sees: journals first, then the
			// bank journal's account, then the supplier's own accounts.
			CObject journalAchat = fournisseur.getCObject("journalAchatId");
			if(journalAchat == null) {
				error.addError(aclass.getField("fournisseurId"), "Le journal d'achat du fournisseur doit être renseigné");
				return;
			}
			
			CObject journalBanque = fournisseur.getCObject("journalBanqueId");
			if(journalBanque == null) {
				error.addError(aclass.getField("fournisseurId"), "Le journal de banque du fournisseur doit être renseigné");
				return;
			}
			if(journalBanque.getCObject("compteBanque") == null) {
				error.addError(aclass.getField("fournisseurId"), "Le compte de banque du journal de banque du fournisseur doit être renseigné");
				return;
			}
			
			if(fournisseur.getValue("compteId") == null) {
				error.addError(aclass.getField("fournisseurId"), "Le compte du fournisseur doit être renseigné");
				return;
			}
			
			if(fournisseur.getValue("compteAchatId") == null) {
				error.addError(aclass.getField("fournisseurId"), "Le compte d'achat du fournisseur doit être renseigné");
				return;
			}
			
			// The TVA account is only required when TTC is positive, so a zero or empty TTC passes
			// without one.
			if(fournisseur.getValue("compteTvaId") == null && ttc != null && ttc > 0) {
				error.addError(aclass.getField("fournisseurId"), "Le compte de tva du fournisseur doit être renseigné");
				return;
			}
		}
	}

}
