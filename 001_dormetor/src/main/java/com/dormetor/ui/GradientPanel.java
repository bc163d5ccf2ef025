/*
 * Paints a gradient behind its children, but only while the SmartLookAndFeel is installed; under
 * other looks it paints nothing and, being non-opaque, lets its parent show through. Null colors
 * fall back to Graphe.BACKGROUND and Graphe.END_COLOR at paint time.
 */
package com.dormetor.ui;

import com.dormetor.ui.look.SmartLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class GradientPanel extends JPanel {

	private Color startColor, endColor;
	private int gradientType;
	private boolean insetsPainted = true;

	public GradientPanel() {
		this(new BorderLayout());
	}

	public GradientPanel(LayoutManager layout) {
		this(layout, null, null);
	}

	public GradientPanel(LayoutManager layout, Color start, Color end) {
		this(layout, start, end, 2);
	}

	public GradientPanel(LayoutManager layout, Color start, Color end, int gradientType) {
		setLayout(layout);
		setOpaque(false);
		this.gradientType = gradientType;
		this.startColor = start;
		this.endColor = end;
	}

	public void setColors(Color start, Color end) {
		this.startColor = start;
		this.endColor = end;
	}

	public void setInsetsPainted(boolean painted) {
		this.insetsPainted = painted;
	}

	@Override
	public void paintComponent(Graphics g) {
		if(UIManager.getLookAndFeel() instanceof SmartLookAndFeel) {
			Rectangle r = getBounds();
			// getBounds is in parent coordinates, while painting needs the panel's own origin.
			r.y = 0;
			r.x = 0;
			// With insets excluded, a 200x100 panel with 5-pixel insets paints the rectangle (5,
			// 5, 190, 90).
			if(!insetsPainted) {
				Insets insets = getInsets();
				r.x = insets.left;
				r.y = insets.top;
				r.width -= insets.left + insets.right;
				r.height -= insets.top + insets.bottom;
			}
			UIUtilities.paintGradient(g, r, startColor != null ? startColor : Graphe.BACKGROUND, endColor != null ? endColor : Graphe.END_COLOR, gradientType);
		}
	}

}
