/*
 * Icon that paints a text badge as a rounded pill, filled with a vertical gradient and white 10 pt
 * text. The text set through setBadge is measured with the host component's font on each call, so
 * the width follows the current badge while the height stays at baseSize.
 */
package com.dormetor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * A Badge icon
 * 
 *
 */
public class BadgeIcon implements Icon
{
	String								badge;

	private Component					component;

	private Color						startColor, endColor;

	private int							baseSize	= 20;

	public BadgeIcon(Component component, Color startColor, Color endColor)
	{
		this.component = component;
		this.startColor = startColor;
		this.endColor = endColor;
	}

	public void setBaseSize(int baseSize)
	{
		this.baseSize = baseSize;
	}

	public void setBadge(String badge)
	{
		this.badge = badge;
	}

	@Override
	public int getIconWidth()
	{
		// Width is the larger of baseSize and the text width at 10 pt plus 10 px of padding: with
		// baseSize 20, text 6 px wide gives 20 and text 25 px wide gives 35.
		return Math.max(baseSize, SwingUtilities.computeStringWidth(component.getFontMetrics(component.getFont().deriveFont(10f)), badge) + 10);
	}

	@Override
	public int getIconHeight()
	{
		return baseSize;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// A null badge paints nothing, although a size is still reported.
		if (badge == null)
			return;
		Font savedFont = g.getFont();
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.translate(x, y);
		// An arc size equal to baseSize, which is also the height, rounds the two ends into
		// semicircles.
		RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, getIconWidth() - 1, getIconHeight() - 1, baseSize, baseSize);
		GradientPaint paint = new GradientPaint(new Point2D.Double(0, 0), startColor, new Point2D.Double(0, getIconHeight()), endColor);
		((Graphics2D) g).setPaint(paint);
		((Graphics2D) g).fill(rect);
		Font font = component.getFont().deriveFont(10f);
		FontMetrics fm = component.getFontMetrics(font);
		int strw = fm.stringWidth(badge);
		g.setFont(font);
		g.setColor(Color.white);
		// The baseline centres the text box vertically: height 20, ascent 10 and descent 3 give
		// (20 - 13) / 2 + 10 = 13.
		g.drawString(badge, (getIconWidth() - strw) / 2 - 1, (getIconHeight() - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());

		// Undoing the translation and restoring the font leaves the caller's Graphics origin and
		// font as they were.
		g.translate(-x, -y);
		g.setFont(savedFont);
	}
}
