package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * One-pixel engraved border: border color on the top and left edges, white on the bottom and right
 * edges. Painted on a 2-pixel strip it gives a groove (separators, scroll thumb markers).
 */
public class ReliefBorder implements Border {

	public Insets getBorderInsets(Component c) {
		return new Insets(1, 1, 1, 1);
	}

	public boolean isBorderOpaque() {
		return true;
	}

	/**
	 * Colors are read on each paint so a theme change is followed.
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color save = g.getColor();
		g.setColor(Graphe.BORDER_COLOR);
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y, x, y + height - 1);
		// Drawn second, so the corner pixels shared with the dark edges end up light.
		g.setColor(Color.white);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		g.setColor(save);
	}
}
