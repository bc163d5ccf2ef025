/*
 * Paints a toggle button the basic way, then draws a 3-pixel bar along its bottom edge. The bar
 * uses the selected colour when selected, or the rollover colour when only hovered. installUI
 * turns rollover on so that the model reports hovering.
 */
package com.dormetor.ui.look;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class UnderlineToggleButtonUI extends BasicToggleButtonUI {
	private Color selectedColor;
	private Color rolloverColor;
	private boolean underlineTextOnly = false;

	public UnderlineToggleButtonUI(Color selectedColor, Color rolloverColor, boolean underlineTextOnly) {
		this.selectedColor = selectedColor;
		this.rolloverColor = rolloverColor;
		this.underlineTextOnly = underlineTextOnly;
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		((AbstractButton) c).setRolloverEnabled(true);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		super.paint(g, c);

		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();

		Insets ins = c.getInsets();
		Rectangle underRect = c.getBounds();
	
		// Only the size from getBounds is used. With width 100 and insets 5/5, text-only mode
		// gives x=5 and width 90; otherwise it gives x=1 and width 98.
		underRect.x = underlineTextOnly ? ins.left : 1;
		underRect.y = underRect.height - 3;
		underRect.height = 3;
		underRect.width = underlineTextOnly ? underRect.width - c.getInsets().left - c.getInsets().right : underRect.width - 2;

		if (model.isSelected() || model.isRollover()) {		
			g.setColor(model.isSelected() ? selectedColor : rolloverColor);			
			g.fillRect(underRect.x, underRect.y, underRect.width, underRect.height);
		}
	}	
}
