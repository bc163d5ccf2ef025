/*
 * Adds an error when a text field's current value is shorter than min or longer than max
 * characters. Omitted bounds default to 0 and Integer.MAX_VALUE, and the setters can change them
 * after construction.
 */
package com.dormetor.kit.constraint;

import com.dormetor.kit.model.CBase;
import com.dormetor.kit.model.CConstraint;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CTextField;

public class CLengthConstraint
	implements CConstraint
{

	private int min;
	private int max;

	public CLengthConstraint()
	{
		this(0);
	}

	public CLengthConstraint(int min)
	{
		this(min, Integer.MAX_VALUE);
	}

	public CLengthConstraint(int min, int max)
	{
		this.min = min;
		this.max = max;
	}

	public void setMin(int min)
	{
		this.min = min;
	}

	public void setMax(int max)
	{
		this.max = max;
	}

	@Override
	public void check(CObject object, CField field, CErrorContext error)
	{
		// A field that is not a text field is a configuration error and throws, rather than being
		// reported to the error context.
		if(!(field instanceof CTextField)) {
			throw new CException("CLengthConstraint works only on CTextField (not" + field + ")");
		}
		String val = (String)object.getCurrentValue(field);
		// A null value passes. With min 3, "ab" gets the minimum message; the else-if means at
		// most one message is added.
		if(val != null) {
			if(val.length() < min) {
				error.addError(field, "Le champ " + field.getStringVariant(CBase.CStringVariant.CStringVariantLowerCase) + " doit faire au minimum " + min + " caractères");
			} else if(val.length() > max) {
				error.addError(field, "Le champ " + field.getStringVariant(CBase.CStringVariant.CStringVariantLowerCase) + " doit faire au maximum " + max + " caractères");
			}
		}
	}

}
