/*
 * Checks e-mail fields against .+@.+ and reports one fixed message.
 */
package com.dormetor.kit.constraint;

import com.dormetor.kit.model.CField;

public class CMailConstraint
	extends CRegexConstraint
{

	public CMailConstraint()
	{
		super(".+@.+");
	}

	@Override
	protected String getMessage(CField field)
	{
		return "L'adresse mail n'est pas valide";
	}

}
