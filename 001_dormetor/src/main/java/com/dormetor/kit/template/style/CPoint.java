/*
 * Holds an x,y point given as text, either two values such as "10mm,2cm" or a bracketed property
 * name such as "[pos]". Direct text is parsed once in the constructor. A reference is looked up
 * through the CPropertyHelper and re-parsed on every getX or getY call, so it follows the
 * property's current value.
 */
package com.dormetor.kit.template.style;

import com.dormetor.kit.model.CPropertyHelper;
import com.dormetor.util.Utilities;

import java.util.StringTokenizer;

public class CPoint
{
	private String rep;
	private double x,y;
	
	public CPoint(String rep)
	{
		this.rep=rep;
		if(!rep.startsWith("["))
			parse(rep);
	}
	
	public CPoint(double x,double y)
	{
		this.x=x;
		this.y=y;
	}
	
	@Override
	public String toString() {
		return x+","+y;
	}

	public double getX(CPropertyHelper helper)
	{
		if(rep!=null&&rep.startsWith("["))
			parse((String)helper.getProperty(rep.substring(1,rep.length()-1)));
		return x;
	}
	
	public double getY(CPropertyHelper helper)
	{
		if(rep!=null&&rep.startsWith("["))
			parse((String)helper.getProperty(rep.substring(1,rep.length()-1)));
		return y;
	}
	
	private void parse(String text)
	{
		if(text==null)
			throw new NullPointerException("CPoint cannot parse null value");
		StringTokenizer st=new StringTokenizer(text,", /");
		x=parseValue(st.nextToken());
		y=parseValue(st.nextToken());
	}
	
	/**
	 * mm and cm go through millimetersToPoints, cm after multiplying by ten, so "2cm" becomes
	 * millimetersToPoints(20); px and pt suffixes are only stripped, and bare numbers are used as
	 * they are.
	 */
	private double parseValue(String value)
	{
		if(value.endsWith("mm"))
			return Utilities.millimetersToPoints(Double.parseDouble(value.substring(0,value.length()-2)));
		else
		if(value.endsWith("cm"))
			return Utilities.millimetersToPoints(Double.parseDouble(value.substring(0,value.length()-2))*10d);
		else
		if(value.endsWith("px")||value.endsWith("pt"))
			return Double.parseDouble(value.substring(0,value.length()-2));
		else
			return Double.parseDouble(value);
	}
}
