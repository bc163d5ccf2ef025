package com.dormetor.kit.template.style;

/**
 * A font resolved from a style: family, size, and bold, italic and underline flags. The flags
 * are Boolean and stay null when no style in the chain sets them.
 */
public class CFont
{
	/**
	 * Values of the fontStyle key of a style, parsed from upper-cased text.
	 */
	public static enum CFontStyle
	{
		NORMAL,BOLD,ITALIC,UNDERLINE
	}

	private String family;
	private float size;
	private Boolean bold,italic,underline;

	/**
	 * @param family a font name as FontFactory knows it, e.g. "Helvetica"
	 * @param size the size in points
	 */
	public CFont(String family,float size)
	{
		this.family=family;
		this.size=size;
	}

	public String getFamily()
	{
		return family;
	}

	public float getSize()
	{
		return size;
	}

	public Boolean isBold()
	{
		return bold;
	}

	public void setBold(Boolean bold)
	{
		this.bold=bold;
	}

	public Boolean isItalic()
	{
		return italic;
	}

	public void setItalic(Boolean italic)
	{
		this.italic=italic;
	}

	public Boolean isUnderline()
	{
		return underline;
	}

	public void setUnderline(Boolean underline)
	{
		this.underline=underline;
	}
}
