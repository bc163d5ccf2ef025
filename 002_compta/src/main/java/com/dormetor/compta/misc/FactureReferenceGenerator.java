/*
 * Generates invoice identifiers from the company's counter and numbering pattern. getCreateId
 * previews the next identifier without changing the counter, while getNextId increments
 * derniereFacture, copies the number to the invoice's numero and saves the company through the
 * session before formatting; both format with buildId.
 */
package com.dormetor.compta.misc;

import com.dormetor.kit.model.CIdGenerator;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;

import java.text.NumberFormat;

public class FactureReferenceGenerator implements CIdGenerator
	{
	@Override
	public boolean isMutable()
		{
		return false;
		}
	
	@Override
	public Object getCreateId(CObject object)
		{
		CObject societe=ComptaUtils.getSociete();
		Integer count=societe.getInt("derniereFacture");
		count++;
		return buildId(societe.getString("schemaNumeroFacture"), count);
		}

	@Override
	public Object getNextId(CSession session, CObject object)
		{
		CObject societe=ComptaUtils.getSociete();
		Integer count=(Integer)societe.getCurrentValue("derniereFacture");
		count++;
		societe.setValue("derniereFacture", count);
		object.setValue("numero", count);
		session.update(societe);
		return buildId(societe.getString("schemaNumeroFacture"), count);
		}

	/**
	 * A null pattern yields the bare number; otherwise "{numero}" becomes the plain number and
	 * "{numero%N}" the number zero-padded to N digits, with larger numbers never cut.
	 */
	private static String buildId(String pattern,int num)
		{
		if (pattern==null)return String.valueOf(num);
		pattern=ComptaUtils.substitute(pattern,false);
		if (pattern.contains("{numero}"))
			{
			pattern=pattern.replace("{numero}",String.valueOf(num));
			}
		if (pattern.contains("{numero%"))
			{
			int index=pattern.indexOf("{numero%");
			System.out.println("index = " + index + " pattern=" + pattern);
			//  "{numero%".length = 8
			int len=Integer.parseInt(pattern.substring(index+8,index+9));
			NumberFormat f=NumberFormat.getIntegerInstance();
			f.setGroupingUsed(false);
			f.setMinimumIntegerDigits(len);
			f.setMaximumIntegerDigits(Integer.MAX_VALUE);
			f.format(num);
			// With num 3 and "{numero%3}" this gives "003"; num 1234 stays "1234".
			pattern=pattern.replace("{numero%"+len+"}",f.format(num));
			}
		return pattern;
		}
	
	/**
	 * Prints buildId for a sample pattern with number 3, whose padded part becomes "003".
	 */
	public static void main(String[] args)
		{
		String f="F-{annee}-{mois}-{numero%3}";
		System.out.println("format de '"+f+"' = "+buildId(f,3));
		}
	}
