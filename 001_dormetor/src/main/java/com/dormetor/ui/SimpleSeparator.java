package com.dormetor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Trait gris d'un pixel, centré dans la hauteur, avec une marge de 5 pixels de chaque côté ; sert
 * de séparateur dans les listes (BalloonMenu).
 */
public class SimpleSeparator extends JComponent {

	@Override
	public void paintComponent(Graphics g) {
		g.setColor(new Color(153, 153, 153));
		int y = getHeight() / 2;
		g.drawLine(5, y, getWidth() - 6, y);
	}

	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, 5);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(100, 5);
	}
}
