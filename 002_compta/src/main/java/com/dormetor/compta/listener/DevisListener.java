/*
 * Validates quotes: a quote needs at least one element, and its intitulé must avoid the forbidden
 * characters inherited from FactureListener.
 */
package com.dormetor.compta.listener;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.util.Utilities;

public class DevisListener extends FactureListener{

	@Override
	public void checkValues(CObject object, CErrorContext error) {
		CObjectSet produits = (CObjectSet)object.getCurrentValue("elements");
		// This error is added without a field, so it applies to the quote as a whole.
		if(produits.size() == 0)
			error.addError("Un devis doit comporter au moins un produit");
		
		String nom = (String) object.getCurrentValue("intitule");
		if(nom != null && Utilities.contains(nom, INVALID_CHARS)){
			error.addError(object.getCClass().getField("intitule"), "L'intitulé de la facture ne peut pas contenir les caractères suivants : " + INVALID_CHARS);
			return;
		}
	}

	/**
	 * Replaces the inherited post-update handling with nothing, so saving a quote runs none of it.
	 */
	@Override
	public void postUpdate(CClass c, CObject object) throws CException {
		
	}
	
}
