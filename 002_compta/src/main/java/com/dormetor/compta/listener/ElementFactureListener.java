/*
 * Recomputes an invoice's HT, TVA and TTC totals from its elements whenever any element field
 * changes. The TVA is derived from the rate of each element's category.
 */
package com.dormetor.compta.listener;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.util.Utilities;

public class ElementFactureListener extends CClassAdapter{

	@Override
	public void valueChanged(CObject object, CField field) {
		updateTotalFacture(object.getParent());
	}
	
	public static void updateTotalFacture(CObject facture){
		if(facture == null) return;
		double totalHT = 0.0;
		double totalTVA = 0.0;
		double totalTTC = 0.0;
		CObjectSet elems = (CObjectSet)facture.getCurrentValue("elements");
		for(CObject e : elems){
			Double ht = (Double)e.getCurrentValue("prix");
			CObject categorie = (CObject)e.getCurrentValue("categorieId");
			// An element with no category, or a category with no rate, is taxed at 0%.
			CObject taux = categorie != null ? categorie.getCObject("tva") : null;
			Double tauxTva = taux != null ? taux.getDouble("taux") : 0.0;
			if(ht != null){
				totalHT += ht;
				// For example, a prix of 100 at rate 20 gives TVA 20 and TTC 120.
				double tva = ht * tauxTva / 100.0;
				totalTTC += ht + tva;
				totalTVA += tva;
			}
		}
		
		facture.setValue("totalHT", Utilities.round(totalHT));
		facture.setValue("tva", Utilities.round(totalTVA));
		facture.setValue("totalTTC", Utilities.round(totalTTC));
	}
	
}
