/*
 * Draws a square icon holding one antialiased rounded rectangle of the fill color, inset by the
 * margin on every side; when a darker border size is set, a darker copy fills the whole inset
 * shape first and the normal color is painted smaller inside it, leaving a rim.
 */
package com.dormetor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

public class RoundIcon implements Icon
{
	private static final int SIZE = 20;
	private static final int MARGIN = 6;
	private int size;
	private int darkerBorderSize = 0;
	private int margin;
	
	protected Color color;
	
	public RoundIcon(Color color)
	{
		this(SIZE, MARGIN, color);
	}
	
	public RoundIcon(int size, int margin, Color color)
	{
		this.size = size;
		this.margin = margin;
		this.color = color;
	}

	@Override
	public int getIconHeight()
	{
		return size;
	}

	@Override
	public int getIconWidth()
	{
		return size;
	}
	
	public void setColor(Color c)
	{
		this.color = c;
	}
	
	public void setDarkerBorderSize(int darkerBorderSize)
	{
		this.darkerBorderSize = darkerBorderSize;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		if (color == null)
			return;
		
		((Graphics2D) g).addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
		g.translate(x + margin, y + margin);
		if (darkerBorderSize > 0)
		{
			g.setColor(color.darker());
			g.fillRoundRect(0, 0, size - margin * 2, size - margin * 2, size / 4, size / 4);
		}
		g.setColor(color);
		// With the defaults (size 20, margin 6) the shape is 8x8 at offset 6 with corner arc 5; a
		// border of 2 leaves a 4x4 inner fill at (2,2).
		g.fillRoundRect(darkerBorderSize, darkerBorderSize, size - margin * 2 - darkerBorderSize * 2, size - margin * 2 - darkerBorderSize * 2, size / 4, size / 4);
		g.translate(-x - margin, -y - margin);
	}

}
