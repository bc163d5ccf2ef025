/*
 * Check box delegate that makes boxes transparent and gives them the label font and colour. The
 * box icon comes from the UIManager key "CheckBox.icon", and the label is painted antialiased,
 * using SmartLookAndFeel's disabled colour when the model is disabled.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

public class SmartCheckBoxUI extends BasicCheckBoxUI {
	
	public static javax.swing.plaf.ComponentUI createUI(JComponent c) {
		return new SmartCheckBoxUI();
	}
	
	public void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setOpaque(false);
		b.setFont(Graphe.LABEL_FONT);
		b.setForeground(Graphe.LABEL_COLOR);
	}
	
	 public Icon getDefaultIcon() {
         return UIManager.getIcon("CheckBox.icon");
    }
	
	protected void paintText(Graphics g, AbstractButton b, 
	  Rectangle textRect, String text) {
		// These metrics are used only for the ascent, which turns the top of textRect into the
		// text baseline. The antialiasing hint stays on g after this method returns.
		FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(b
		  .getFont());
		((Graphics2D)g).addRenderingHints(new RenderingHints(RenderingHints
		  .KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
		g.setColor(b.getModel().isEnabled() ? (b.getForeground()) : (SmartLookAndFeel
		  .getDisabledColor()));
		// Both offsets come from getTextShiftOffset, so the label moves with the pressed shift.
		g.drawString(text, textRect.x + getTextShiftOffset(),
		  textRect.y + fm.getAscent() + getTextShiftOffset());
	}

}
