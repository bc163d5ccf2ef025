/*
 * Orders analytic accounts by numero. Each value is padded to 20 characters with '0' through
 * Utilities.alignLeft, and the padded strings are compared lexicographically, so no numeric
 * parsing is needed.
 */
package com.dormetor.compta.misc;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.util.Utilities;

import java.util.Comparator;

public class ComptesAnalytiquesSorter extends CObjectSet.SortCriteria implements Comparator<CObject>
{
    public ComptesAnalytiquesSorter()
	{
		super(CClass.get("CompteAnalytique").getField("numero"));
	}

    @Override
    public int compare(CObject c1, CObject c2) 
	{
		String str1 = c1.getString("numero");
		String str2 = c2.getString("numero");

		String strt1 = Utilities.alignLeft(str1, 20, '0');
		String strt2 = Utilities.alignLeft(str2, 20, '0');
		
		return strt1.compareTo(strt2);
    }
}
