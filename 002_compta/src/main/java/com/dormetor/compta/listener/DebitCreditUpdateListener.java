/*
 * Keeps the two forms of an accounting line's amount in step: the separate debit and credit
 * columns, and a single montant with a sens. Editing debit or credit writes montant and sens.
 * Editing montant or sens rewrites the columns. Loading fills the column that matches the stored
 * sens.
 */
package com.dormetor.compta.listener;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.kit.model.field.CEnumValue;

public class DebitCreditUpdateListener extends CClassAdapter{

	@Override
	public void valueChanged(CObject object, CField field) {
		// For example, entering 50 in debit sets montant to 50 and sens to debit.
		if(field.getId().equals("debit")){
			object.setValue("montant", object.getCurrentValue(field));
			object.setValue("sens", M.ENUM_DEBIT);
		}
		else if(field.getId().equals("credit")){
			object.setValue("montant", object.getCurrentValue(field));
			object.setValue("sens", M.ENUM_CREDIT);
		}
		else if(field.getId().equals("montant") || field.getId().equals("sens")){
			Double montant = (Double)object.getCurrentValue("montant");
			CEnumValue sens = (CEnumValue)object.getCurrentValue("sens");
			// Nothing changes until both montant and sens are set. The opposite column is cleared
			// so only one side holds the amount, and any sens other than credit counts as debit.
			if(sens != null && montant != null){
				if(sens.getId().equals(M.ENUM_CREDIT.getId())){
					object.setValueImpl("credit", montant);
					object.setValueImpl("debit", null);
				}
				else{
					object.setValueImpl("debit", montant);
					object.setValueImpl("credit", null);
				}
			}
			
		}
	}
	
	@Override
	public void postLoad(CClass c, CObject object) throws CException {
		Double montant = (Double)object.getCurrentValue("montant");
		CEnumValue sens = (CEnumValue)object.getCurrentValue("sens");
		// Any sens other than credit puts the loaded amount in the debit column.
		if(sens.getId().equals(M.ENUM_CREDIT.getId()))
			object.setValueImpl("credit", montant);
		else
			object.setValueImpl("debit", montant);
	}
}
