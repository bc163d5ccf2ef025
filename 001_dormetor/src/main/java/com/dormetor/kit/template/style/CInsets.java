package com.dormetor.kit.template.style;

import com.dormetor.kit.model.CException;

import java.util.StringTokenizer;

/**
 * Insets represents either pads either margins.
 */
public class CInsets
{
	public int top,left,bottom,right;
	
	/**
	 * Gets a new insets which is the sum of the given insets
	 */
	public static CInsets sum(CInsets...insets)
	{
		CInsets ins=new CInsets(0,0,0,0);
		// Null entries are skipped; no arguments at all gives zero insets.
		for(CInsets inset:insets)
			if(inset!=null)
			{
				ins.top+=inset.top;
				ins.left+=inset.left;
				ins.bottom+=inset.bottom;
				ins.right+=inset.right;
			}
		return ins;
	}
	
	/**
	 * Builds a new CInsets from a string. The text should contain
	 * 4 numbers delimited by commas, spaces or slashes.
	 * @throws CException if the text cannot be converted to CInsets 
	 */
	public static CInsets stringToInsets(String insets) throws CException
	{
		// The order is top, left, bottom, right, e.g. "1,2 3/4" gives top=1, left=2, bottom=3,
		// right=4. A non-numeric token throws NumberFormatException rather than CException.
		StringTokenizer st=new StringTokenizer(insets,", /");
		if(st.countTokens()!=4)
			throw new CException("bad insets : '"+insets+"'");
		CInsets i=new CInsets(
			Integer.parseInt(st.nextToken()),
			Integer.parseInt(st.nextToken()),
			Integer.parseInt(st.nextToken()),
			Integer.parseInt(st.nextToken()));
		return i;
	}
	
	/**
	 * Determines if the insets is zero.
	 * @return true iff all values are equals to 0.
	 */
	public boolean isZero() {
		if(left==0&&right==0&&top==0&&bottom==0)
			return true;
		return false;
	}
	
	public CInsets(int top,int left,int bottom,int right)
	{
		this.top=top;
		this.left=left;
		this.bottom=bottom;
		this.right=right;
	}
	
	@Override
	public String toString() {
		return "[CInsets(top="+top+",left="+left+",bottom="+bottom+",right="+right+"]";
	}
}
