/*
 * Reports an error when the string form of a field's current value does not match the regex.
 * Subclasses override getMessage to supply their own text.
 */
package com.dormetor.kit.constraint;

import com.dormetor.kit.model.CBase;
import com.dormetor.kit.model.CConstraint;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;

public class CRegexConstraint
	implements CConstraint
{

	private String regex;

	public CRegexConstraint(String regex)
	{
		this.regex = regex;
	}

	@Override
	public void check(CObject object, CField field, CErrorContext error)
	{
		Object val = object.getCurrentValue(field);
		// A null value is not checked.
		if(val != null) {
			String s = val.toString();
			// matches requires the whole string to fit, so "a@b" passes .+@.+ but "@b" fails.
			if(!s.matches(regex)) {
				error.addError(field, getMessage(field));
			}
		}
	}

	protected String getMessage(CField field)
	{
		return "Le champ " + field.getStringVariant(CBase.CStringVariant.CStringVariantLowerCase) + " ne respecte pas le format attendu";
	}

}
