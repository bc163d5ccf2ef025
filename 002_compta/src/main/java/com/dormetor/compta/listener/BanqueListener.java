/*
 * Fills a new bank's parameter set with the default cheque-layout positions from ComptaUtils, and
 * rejects banks whose parameters repeat a name.
 */
package com.dormetor.compta.listener;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;

import java.util.LinkedHashMap;

public class BanqueListener extends CClassAdapter{

	@Override
	@SuppressWarnings("unchecked")
	public void preCreate(CClass c, CObject banque) {
		CObjectSet params = (CObjectSet)banque.getCurrentValue("parametres");
		
		CEnumField ef = (CEnumField)CClass.get("ParametreBanque").getField("nom");
		LinkedHashMap<String, String> defaultParams = ComptaUtils.getEmplacementsLettreCheque();
		// Each default key becomes a ParametreBanque whose nom is the matching enum value and
		// whose valeur is the default text. It is parented to the bank and added to the existing
		// set, so an empty defaults map adds nothing.
		for (String en : defaultParams .keySet()) {
			CObject p = new CObject(CClass.get("ParametreBanque"));
			CEnumValue env = ef.getValueFromAny(en);
			p.setValue("nom", env);
			p.setValue("valeur", defaultParams.get(en));
			
			p.setParent(banque);
			params.addObject(p);
		}
	}

	@Override
	public void checkValues(CObject object, CErrorContext error) {
		CObjectSet params  = (CObjectSet)object.getCurrentValue("parametres");
		// The count includes the parameter itself, so a count above 1 means another entry shares
		// its nom. Each duplicated entry adds its own error, so two entries with the same name add
		// the message twice.
		for (CObject param : params) {
			int count = 0;
			for (CObject p : params) {
				if(p.getCurrentValue("nom") == param.getCurrentValue("nom")){
					count++;
				}
			}
			if(count > 1) {
					error.addError(object.getCClass().getField("parametres"), "Impossible d'avoir deux fois le même paramètre");
			}
		}
	}

}
