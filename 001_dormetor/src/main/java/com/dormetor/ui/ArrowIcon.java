/*
 * Paints a filled triangle through UIUtilities.paintTriangle, passing its direction and color
 * unchanged, as a square icon whose side is width (10 px black by default).
 */
package com.dormetor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * ArrowIcon : An Icon painting a triangular arrow in a given direction.
 *
 */
public class ArrowIcon implements Icon {
	
	private int direction;
	private int width;
	private Color color;

	public ArrowIcon(int direction) {
		this(direction, 10, Color.black);
	}
	
	public ArrowIcon(int direction, int width, Color color) {
		this.direction = direction;
		this.width = width;
		this.color = color;
	}

	public void setArrowColor(Color color) {
		this.color = color;
	}

	public Color getArrowColor() {
		return color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		UIUtilities.paintTriangle(g, x, y,
				width, direction, getArrowColor());
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	/**
	 * Height returns width, so the icon always takes a width-by-width square.
	 */
	@Override
	public int getIconHeight() {
		return width;
	}
	
}
