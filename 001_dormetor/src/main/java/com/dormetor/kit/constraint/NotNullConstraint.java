/*
 * Adds an error when the field's current value is null, naming the field by getName rather than by
 * its lower-case variant.
 */
package com.dormetor.kit.constraint;

import com.dormetor.kit.model.CConstraint;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;

public class NotNullConstraint
	implements CConstraint
{

	@Override
	public void check(CObject object, CField field, CErrorContext error)
	{
		if(object.getCurrentValue(field) == null) {
			error.addError(field, "Le champ " + field.getName() + " doit être renseigné");
		}
	}

}
