/*
 * Button delegate that replaces the basic background with a rounded gradient, then lets
 * BasicButtonUI paint the icon and text through the overridden paintText. The gradient is chosen
 * from the model state (armed or selected, focused, idle) and from the client properties "dark",
 * "rounded", "back" and "JButton.segmentPosition". installUI sets a 3/7 empty border, a
 * transparent background and the title font, plain in flat mode and bold otherwise. Preferred size
 * comes either from the basic UI or from laying out only the icon and text, plus insets.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import sun.swing.SwingUtilities2;

public class SmartButtonUI extends BasicButtonUI {

	/**
	 * When true, getPreferredSize defers to BasicButtonUI; when false, it measures only the icon
	 * and text layout.
	 */
	private boolean prefSizeUseChildren = false;

	public SmartButtonUI(AbstractButton button) {
		this(button, false);
	}

	public SmartButtonUI(AbstractButton button, boolean prefSizeUseChildren) {
		super();
		this.prefSizeUseChildren = prefSizeUseChildren;
		// The focus manager is registered once per constructed delegate, before installUI runs.
		UIUtilities.registerCustomFocusManager(button);
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton button = (AbstractButton)c;
		button.setBorder(new EmptyBorder(3, 7, 3, 7));
		button.setFocusPainted(false);
		button.setOpaque(false);
		// installProperty records opaque=false through the look-and-feel API, which applies it
		// only where the application has not set the property itself.
		LookAndFeel.installProperty(button, "opaque", Boolean.FALSE);
		button.setFont(Graphe.TITLE_FONT.deriveFont(Graphe.FLAT ? Font.PLAIN : Font.BOLD));
	}

	/**
	 * The value goes into defaultTextShiftOffset; the no-argument super call then copies it into
	 * the shift that getTextShiftOffset returns, which paintText uses for the dark shadow.
	 */
	public void setTextShiftOffset(int offset) {
		defaultTextShiftOffset = offset;
		super.setTextShiftOffset();
	}

	public static javax.swing.plaf.ComponentUI createUI(JComponent c) {
		// Each button gets its own delegate because the instance holds per-button state; passing a
		// component that is not a JButton throws ClassCastException.
		return new SmartButtonUI((JButton)c);
	}

	public void paint(Graphics g, JComponent c) {
		if (((AbstractButton)c).isContentAreaFilled()) {
			// getBounds is in parent coordinates, so a copy is taken here and
			// paintButtonRoundBackground zeroes its x and y instead of altering the component's
			// bounds.
			Rectangle rect = new Rectangle(c.getBounds());
			paintButtonRoundBackground((AbstractButton)c, g, rect
			  ,c.getClientProperty("rounded") != null);
		}
		
		// The background is set before super.paint, so the disabled text colours that paintText
		// derives from getBackground follow the menu colour.
		if (c.getClientProperty("dark") != null)
			c.setBackground(Graphe.MENU_COLOR);
			
		super.paint(g, c);
	}
	
	protected void paintButtonRoundBackground(AbstractButton button, Graphics g, Rectangle rect, boolean rounded){
			
		rect.y = 0;
		rect.x = 0;
		
		final boolean dark = button.getClientProperty("dark") != null;

		Color borderColor = dark ? Graphe.MENU_COLOR.darker().darker() : Graphe.BORDER_COLOR;
	    Color startColor = dark ? Graphe.MENU_COLOR : Graphe.START_COLOR;
	    Color endColor = dark ? Graphe.MENU_COLOR : Graphe.END_COLOR;
		
		String style = (String)button.getClientProperty("JButton.segmentPosition");

		boolean roundLeft = rounded;
		boolean roundRight = rounded;
		boolean rightBorder = true;

		// A segment position overrides "rounded". Only "first" rounds the left, and only "last"
		// rounds the right and draws a right border. For "middle", all three flags are false, so
		// neighbouring segments share one divider line.
		if (style != null) {
			roundLeft = style.equals("first");
			roundRight = style.equals("last");
			rightBorder = style.equals("last");
		}

		if (Graphe.FLAT && dark)
			 borderColor = button.getModel().isEnabled() ? Color.white : Graphe.MENU_COLOR
			   .darker();

		int arc = dark ? 8 : 8;

		// The checks run in order, so a focused button that is pressed gets the pressed colours.
		// In flat mode a pressed button gets a solid fill: the brighter menu colour when dark,
		// otherwise startColor at both ends.
		if (button.getModel().isArmed() || button.getModel().isSelected()) {
				paintBackground(button, g, Graphe.FLAT && dark ? Graphe
				  .MENU_COLOR
				  .brighter() : startColor, Graphe.FLAT ? dark ? Graphe
				  .MENU_COLOR.brighter() : startColor : endColor
				  .brighter(), borderColor, roundLeft, roundRight, rightBorder, rect,
				  arc);
		} else if (button.hasFocus()) {
			 paintBackground(button, g, endColor.brighter(), endColor,
			   borderColor, roundLeft, roundRight, rightBorder, rect, arc);
		}
		else if(dark)
		{
			// An idle dark button gets a solid menu-colour fill in flat mode. Otherwise it gets a
			// gradient from a 0.9 brighter tone down to a darker one.
			paintBackground(button, g, Graphe.FLAT ? endColor : UIUtilities
				.brighter(endColor, 0.9), Graphe.FLAT ? endColor : endColor
				.darker(), borderColor, roundLeft, roundRight, rightBorder, rect, arc);
		}
		else {
			paintBackground(button, g, Graphe.FLAT ? endColor : endColor
			  .brighter(), Graphe.FLAT ? endColor : startColor, borderColor,
			  roundLeft, roundRight, rightBorder, rect, arc);
		}
	}

	protected void paintBackground(AbstractButton b, Graphics g, Color
	  startColor, Color endColor, Color borderColor, boolean roundLeft,
	  boolean roundRight, boolean rightBorder, Rectangle rect, int arc) {
	
		// With "back" set, the background is drawn as an arrow-shaped gradient and the segment
		// flags are not passed on.
		final boolean back = b.getClientProperty("back") != null;
		
		if (back) {
			UIUtilities.paintRoundGradientArrow(g, rect, startColor, endColor,
			  borderColor, arc);
		} else {
			UIUtilities.paintRoundGradient(g, startColor, endColor,
			  borderColor, roundLeft, roundRight, rightBorder, rect, arc);
		}
	}

	public Dimension getPreferredSize(JComponent c) {
		AbstractButton b = (AbstractButton)c;
		if (prefSizeUseChildren) {
			return super.getPreferredSize(c);
		}
		return getPreferredButtonSizeNoCheck(b, b.getIconTextGap());
	}

	/**
	 * Layout uses a Short.MAX_VALUE view so nothing is clipped, then takes the union of the icon
	 * and text rectangles and adds the insets. Example: a 16x16 icon beside 40x14 text with a gap
	 * of 4 gives 60x16; the 3/7 border adds 14 and 6, giving 74x22. The gap is 0 when there is no
	 * text, so a lone icon is not padded.
	 */
	public static Dimension getPreferredButtonSizeNoCheck(AbstractButton b, int textIconGap) {
		Icon icon = b.getIcon();
		String text = b.getText();
		Font font = b.getFont();
		FontMetrics fm = b.getFontMetrics(font);

		Rectangle iconR = new Rectangle();
		Rectangle textR = new Rectangle();
		Rectangle viewR = new Rectangle(Short.MAX_VALUE, Short.MAX_VALUE);

		SwingUtilities.layoutCompoundLabel(
			b,
			fm,
			text,
			icon,
			b.getVerticalAlignment(),
			b.getHorizontalAlignment(),
			b.getVerticalTextPosition(),
			b.getHorizontalTextPosition(),
			viewR,
			iconR,
			textR, 
			text == null ? 0 : textIconGap
		);

		Rectangle r = iconR.union(textR);

		Insets insets = b.getInsets();
		r.width += insets.left + insets.right;
		r.height += insets.top + insets.bottom;
		return r.getSize();
	}
	
	protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		FontMetrics fm = SwingUtilities2.getFontMetrics(c, g);
		int mnemonicIndex = b.getDisplayedMnemonicIndex();

		// When enabled in non-flat dark mode, a translucent black copy is drawn at the shift
		// offset as a shadow. The foreground text is then drawn one pixel up and to the left.
		if (model.isEnabled()) {
			if(c.getClientProperty("dark") != null && !Graphe.FLAT)
			{
				g.setColor(UIUtilities.getAlphaColor(Color.black,160));
				SwingUtilities2.drawStringUnderlineCharAt(
						c, g,text, mnemonicIndex, textRect.x + getTextShiftOffset(),
						textRect.y + fm.getAscent() + getTextShiftOffset());
			}
			g.setColor(getForeground(b));
			SwingUtilities2.drawStringUnderlineCharAt(
					c, g,text, mnemonicIndex, textRect.x -1,
					textRect.y + fm.getAscent() - 1);
		} else {
			// Flat mode draws disabled text once, lighter than the background when selected and
			// darker otherwise. Non-flat mode embosses it with a brighter copy and a darker copy
			// one pixel up and to the left.
			if (Graphe.FLAT) {
				g.setColor(model.isSelected() ? b.getBackground().brighter() : b
		                .getBackground().darker());
		        SwingUtilities2.drawStringUnderlineCharAt(c, g, text
			        , mnemonicIndex, textRect.x, textRect.y + fm.getAscent());
			} else {
				g.setColor(b.getBackground().brighter());
		        SwingUtilities2.drawStringUnderlineCharAt(c,g, text,
			        mnemonicIndex, textRect.x, textRect.y + fm.getAscent());
				g.setColor(b.getBackground().darker());
		        SwingUtilities2.drawStringUnderlineCharAt(c,g, text, mnemonicIndex,
		         textRect.x - 1, textRect.y + fm.getAscent() - 1);
			}
		}
    }

    private Color getForeground(AbstractButton b) {
    	// With "highlight" set, the foreground brightens by 0.8 on rollover, selection or focus.
    	boolean highlight = b.getClientProperty("highlight") != null;
    	ButtonModel model = b.getModel();
    	Color color = b.getForeground();
    	if (highlight && (model.isRollover() || model.isSelected() || 
    		b.hasFocus())) {
    		return UIUtilities.brighter(color, 0.8);
    	} else {
    		return color;
    	}
    }

}
