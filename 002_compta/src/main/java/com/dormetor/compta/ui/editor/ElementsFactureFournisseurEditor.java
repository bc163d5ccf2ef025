/*
 * Editor for a supplier invoice's list of items. Each new item is prefilled with the purchase
 * account and VAT account of the supplier currently selected on the parent invoice. When no
 * supplier is chosen, the item keeps its defaults.
 */
package com.dormetor.compta.ui.editor;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.field.CMultipleCompositionFieldView;

public class ElementsFactureFournisseurEditor extends CMultipleCompositionFieldView
{

public ElementsFactureFournisseurEditor(CField field)
  {
  super(field);
  }
 
@Override
protected CObject createObject()
	{
	CObject obj = super.createObject();
	
	CObject facture = obj.getParent();
	CObject fournisseur = (CObject)facture.getCurrentValue("fournisseurId");
	
	if(fournisseur!=null)
		{
		CObject compteAchat = fournisseur.getCObject("compteAchatId");
		CObject compteTva = fournisseur.getCObject("compteTvaId");
		
		obj.setValue("compteId", compteAchat);
		obj.setValue("compteTvaId", compteTva);
		}
	
	return obj;
	}
}
