/*
 * Paints an arrow button over a horizontal gradient whose two colors swap places while the button
 * is pressed. It then draws a centred triangle, shifted one pixel down and right while pressed, so
 * the button appears to sink.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.SoftBevelBorder;
import javax.swing.plaf.basic.BasicArrowButton;

public class SmartArrowButton extends BasicArrowButton {

	private static Border loweredBorder = new SoftBevelBorder(
			SoftBevelBorder.LOWERED, SmartLookAndFeel.brighterColor
					, SmartLookAndFeel.darkerColor);

	public SmartArrowButton(int direction) {
		super(direction, SmartLookAndFeel.startColor, SmartLookAndFeel.endColor, SmartLookAndFeel.titleColor,
			SmartLookAndFeel.endColor);
	}

	public void paint(Graphics g) {
		boolean isPressed = getModel().isPressed();
		int w = getSize().width;
		int h =	getSize().height;
		if (isPressed)
			UIUtilities.paintGradient(g, new Rectangle(0,0,w,h), Graphe.START_COLOR, (Graphe.END_COLOR).brighter(), SwingConstants.HORIZONTAL);
		else
			UIUtilities.paintGradient(g, new Rectangle(0,0,w,h), Graphe.END_COLOR.brighter(), Graphe.START_COLOR, SwingConstants.HORIZONTAL);
		paintArrow(g, w, h, isPressed);
	}
	
	protected void paintArrow(Graphics g, int w, int h, boolean isPressed) {
		// The one-pixel translate gives the pressed look, and the matching translate back restores
		// the Graphics origin so later painting on g is not offset.
		if (isPressed) g.translate(1, 1);
		// Worked example for a 20x16 button: (16-4)/3=4 and (20-4)/3=5 give 4, drawn at ((20-4)/2,
		// (16-4)/2) = (8,6). The floor of 2 keeps an arrow visible on tiny buttons.
		int size = Math.min((h - 4) / 3, (w - 4) / 3);
		size = Math.max(size, 2);
		paintTriangle(g, (w - size) / 2, (h - size) / 2, size, direction
		  , true);
		if (isPressed) g.translate(-1, -1);
	}
}
