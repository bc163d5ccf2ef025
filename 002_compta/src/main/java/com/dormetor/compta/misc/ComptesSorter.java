/*
 * Comparator that also serves as the sort criteria for the Compte numero field.
 */
package com.dormetor.compta.misc;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.util.Utilities;

import java.util.Comparator;

public class ComptesSorter extends CObjectSet.SortCriteria implements Comparator<CObject>
{
    public ComptesSorter()
	{
		super(CClass.get("Compte").getField("numero"));
	}

    @Override
    public int compare(CObject c1, CObject c2) 
	{
		String str1 = c1.getString("numero");
		String str2 = c2.getString("numero");

		String strt1 = Utilities.alignLeft(str1, 6, '0');
		String strt2 = Utilities.alignLeft(str2, 6, '0');
		
		try
		{
			// Numeros padded to 6 with '0' are compared as integers; on a tie the shorter raw
			// numero comes first, and any numero that does not parse falls back to plain string
			// order.
			int diff =  Integer.parseInt(strt1) - Integer.parseInt(strt2);
			return diff == 0 ? str1.length() - str2.length() : diff;
		}
		catch (NumberFormatException nfe)
		{
			return str1.compareTo(str2);
		}
    }
}
