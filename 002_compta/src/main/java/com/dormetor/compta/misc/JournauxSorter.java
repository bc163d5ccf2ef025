/*
 * Orders Journal objects by numero, numerically when both values are digits and as text otherwise,
 * with an optional reversed order; it works both as a Comparator and as a CObjectSet sort
 * criterion on the Journal numero field.
 */
package com.dormetor.compta.misc;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.util.Utilities;

import java.util.Comparator;

public class JournauxSorter extends CObjectSet.SortCriteria implements Comparator<CObject>
	{
	private boolean reverse=false;
	
	public JournauxSorter()
		{
		super(CClass.get("Journal").getField("numero"));
		}
	
	@Override
	public int compare(CObject c1, CObject c2)
		{
		String numero1=c1.getString("numero");
		String numero2=c2.getString("numero");
		// Reversing swaps the operands, so both the numeric and the text comparison are inverted.
		if (reverse)
			{
			String swap=numero2;
			numero2=numero1;
			numero1=swap;
			}
		// Numeric comparison puts "2" before "10"; with text comparison, as for "J10" against
		// "J2", "J10" comes first.
		if (Utilities.isDigit(numero1)&&Utilities.isDigit(numero2))
			{
			return Integer.valueOf(numero1)-Integer.valueOf(numero2);
			}
		return numero1.compareTo(numero2);
		}
	
	public void setReverse(boolean reverse)
		{
		this.reverse=reverse;
		}
	}
