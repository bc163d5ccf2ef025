/*
 * Recomputes a supplier invoice's totals whenever one of its elements changes, using each
 * element's own TVA amount rather than a rate. Validation requires a TVA account on any element
 * that carries TVA.
 */
package com.dormetor.compta.listener;

import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.util.Utilities;

public class ElementFactureFournisseurListener extends CClassAdapter{

	@Override
	public void checkValues(CObject object, CErrorContext error) {
		Double tva = (Double) object.getCurrentValue("tva");
		CObject compteTva = (CObject) object.getCurrentValue("compteTvaId");
		// A zero or empty tva needs no account.
		if(tva != null && tva != 0 && compteTva == null)
			error.addError(object.getCClass().getField("compteTvaId"), "Le compte de tva doit être renseigné");
	}
	
	@Override
	public void valueChanged(CObject object, CField field) {
		if(field.getId().equals("compteId")){
			System.out.println("sdfgfg");
		}
		// Any field change recomputes the parent invoice. An element with no parent changes
		// nothing.
		updateTotalFacture(object.getParent());
	}
	
	public static void updateTotalFacture(CObject facture){
		if(facture == null) return;
		double totalHT = 0.0;
		double totalTVA = 0.0;
		double totalTTC = 0.0;
		CObjectSet elems = (CObjectSet)facture.getCurrentValue("elements");
		// Elements without a prix are skipped even if they have TVA, and a missing tva counts as
		// 0. For example, elements of 100 with 20 TVA and of 50 without TVA give HT 150, TVA 20
		// and TTC 170.
		for(CObject e : elems){
			Double ht = (Double)e.getCurrentValue("prix");
			Double tva = (Double)e.getCurrentValue("tva");
			if(tva == null) tva = 0.0;
			if(ht != null){
				totalHT += ht;
				totalTTC += ht + tva;
				totalTVA += tva;
			}
		}
		
		// Rounding is applied only once, to the final sums.
		facture.setValue("totalHT", Utilities.round(totalHT));
		facture.setValue("tva", Utilities.round(totalTVA));
		facture.setValue("totalTTC", Utilities.round(totalTTC));
	}
}
