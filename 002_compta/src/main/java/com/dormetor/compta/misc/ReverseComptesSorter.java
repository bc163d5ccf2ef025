/*
 * Orders accounts like ComptesSorter but reverses the comparison between a grouping account and an
 * account whose number extends the grouping's number, unless that prefix is a single character.
 */
package com.dormetor.compta.misc;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CObject;

public class ReverseComptesSorter extends ComptesSorter
{
	public int compare(CObject c1, CObject c2)
	{
		String str1 = c1.getString("numero");
		String str2 = c2.getString("numero");
		// par numero
		int c = super.compare(c1, c2);

		boolean c1r = c1.getEnum("type").equals(M.Compte.ENUM_REGROUPEMENT);
		boolean c2r = c2.getEnum("type").equals(M.Compte.ENUM_REGROUPEMENT);
		
		if (!c1r && !c2r)
			return c;
		
		// Example: grouping 41 against account 411 negates the parent result, while grouping 4
		// against 411 keeps it.
		if (c1r && !c2r)
			c *= (str2.startsWith(str1) && str1.length() != 1) ? -1 : 1;
		else if (!c1r && c2r)
			c *= (str1.startsWith(str2) && str2.length() != 1) ? -1 : 1;
		else if (str1.startsWith(str2))
			c = (str2.length() == 1) ? 1 : c * -1;
		else if (str2.startsWith(str1))
			c = (str1.length() == 1) ? -1 : c * -1;
		return c;
	}
}
