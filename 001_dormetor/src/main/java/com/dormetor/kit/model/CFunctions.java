/*
 * Computes named values from a CObject's field at a given path. MonthFunction reads a 1-based
 * month number and returns its formatted month name; main builds a one-field class and object to
 * print the name for 12.
 */
package com.dormetor.kit.model;

import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.util.Utilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CFunctions
{	
	public interface CFunction
	{
		public String getName();
		
		public Object compute(CObject obj, String paths);
	}

	
	/**
	 * Formats a 1-based month number as the month name
	 */
	public static class MonthFunction implements CFunction
	{
		public MonthFunction()
		{
		}
		
		@Override
		public String getName()
		{
			return "month";
		}

		@Override
		public Object compute(CObject obj, String paths)
		{
			// The cast expects an Integer at the path; a null value returns null instead of
			// failing.
			Integer m = (Integer)obj.getValueAtPath(paths);
			if (m==null) return null;
			Calendar c = GregorianCalendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, 1); // avoid rolling over into the next month on short months
			// Calendar months are 0-based, so 12 becomes 11, which is December.
			c.set(Calendar.MONTH, m-1);
			return Utilities.format(c.getTime(), "MMMM");
		}
	}	


	
	public static void main(String[] args)
	{
		CFunction func = new MonthFunction();
		CClass cclass = new CClass("toto");
		CNumberField f = new CNumberField("f");
		cclass.addField(f);
		CObject o = new CObject(cclass);
		o.setValue(f,12);
		o.updateObjectFromValuesNoCheck();
		System.out.println("12="+func.compute(o, "f"));
	}
}
