/*
 * A button UI that paints a flat rounded background under the basic label painting, with its own
 * text colors. installUI removes the border, focus painting and opacity and marks the button
 * rounded. paint adds the background only when the content area is filled: an outline or fill in
 * the configured color, or else a white or selected-color gradient through UIUtilities, before
 * BasicButtonUI draws icon and text. Preferred size is the union of icon and text bounds plus
 * insets.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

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

public class FlatButtonUI extends BasicButtonUI	 {
	
    /**
     * When set, the gradient is replaced by a plain rounded shape in this color, outlined normally
     * and filled while armed or selected.
     */
    private Color color;
    /**
     * Corner arc width and height for every rounded shape, 4 unless given.
     */
    private int arc = 4;
    
	
	public FlatButtonUI() {}
	public FlatButtonUI(Color color) {
		this.color = color;
	}
	public FlatButtonUI(Color color, int arc) {
		this.color = color;
		this.arc = arc;
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		
		UIUtilities.registerCustomFocusManager(c);
		
		AbstractButton button = (AbstractButton) c;
		button.setBorder(new EmptyBorder(3,7,3,7));
		button.setFocusPainted(false);
		button.setOpaque(false);
		// paint tests this property only for presence, so any value makes the background rounded.
		c.putClientProperty("rounded", true);
		LookAndFeel.installProperty(button, "opaque", Boolean.FALSE);
		button.setFont(Graphe.TEXT_FONT);
	}
	
	public static ComponentUI createUI(JComponent c) {
	    // The factory ignores color and arc, so UIs created this way always take the gradient path
	    // with the default arc.
	    return new FlatButtonUI();
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		
		if (((AbstractButton) c).isContentAreaFilled()) {
			// Bounds are in parent coordinates; paintButtonRoundBackground zeroes x and y, so only
			// the size is used.
			Rectangle rect = c.getBounds();
			paintButtonRoundBackground((AbstractButton) c, g, rect, c.getClientProperty("rounded")!=null);
		}

		super.paint(g, c);
	}

	protected void paintButtonRoundBackground(AbstractButton button, Graphics g, Rectangle rect, boolean rounded) {
		
		rect.y = 0;
		rect.x = 0;

		Color borderColor = Color.lightGray;
		Color startColor = Color.white;
		Color endColor = Color.white;
		boolean roundLeft = rounded, roundRight = rounded, rightBorder = true;

		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if(color!=null) {
			
			Color old = g.getColor();
			g.setColor(color);
			
			if (button.getModel().isArmed() || button.getModel().isSelected()) {
				// Both shapes are one pixel smaller than the component so the right and bottom
				// edges stay visible.
				g.fillRoundRect(0,0,rect.width-1,rect.height-1, arc,arc);
			} else {
				g.drawRoundRect(0,0,rect.width-1,rect.height-1, arc,arc);
			}
			
			g.setColor(old);
			
		} else if (!button.getModel().isArmed() && !button.getModel().isSelected()) {
			// Focus selects the end color and no focus the start color; with both set to white the
			// two calls draw the same gradient.
			if(button.hasFocus()) {
				paintBackground(button, g, endColor.brighter(), endColor, borderColor, roundLeft, roundRight, rightBorder, rect, arc);
			} else {
				paintBackground(button, g, endColor.brighter(), startColor, borderColor, roundLeft, roundRight, rightBorder, rect, arc);
			}
		} else {
			// Armed or selected without a custom color paints a solid selected-color background.
			paintBackground(button, g, Graphe.SELECTED_COLOR, Graphe.SELECTED_COLOR, borderColor, roundLeft, roundRight, rightBorder, rect, arc);
		}
	}
	
	protected void paintBackground(AbstractButton b, Graphics g, Color startColor, Color endColor, Color borderColor, 
			boolean roundLeft, boolean roundRight, boolean rightBorder, Rectangle rect, int arc) {
		
		// A back client property, whatever its value, switches to the arrow-shaped background.
		boolean back = b.getClientProperty("back")!=null;
		
		if(back) {
			UIUtilities.paintRoundGradientArrow(g, rect, startColor, endColor, borderColor, arc);
		} else {
			UIUtilities.paintRoundGradient(g, startColor, endColor, borderColor, roundLeft, roundRight,
					rightBorder, rect, arc);
		}
	}
	
	@Override
	public Dimension getPreferredSize(JComponent c) {
		AbstractButton b = (AbstractButton) c;
		return getPreferredButtonSizeNoCheck(b, b.getIconTextGap());
	}

	public static Dimension getPreferredButtonSizeNoCheck(AbstractButton b, int textIconGap) {

		Icon icon = b.getIcon();
		String text = b.getText();
		Font font = b.getFont();
		FontMetrics fm = b.getFontMetrics(font);
		Rectangle iconR = new Rectangle();
		Rectangle textR = new Rectangle();
		// A huge view rectangle lets layoutCompoundLabel place icon and text without clipping
		// them.
		Rectangle viewR = new Rectangle(Short.MAX_VALUE, Short.MAX_VALUE);

		// The gap is dropped when there is no text, so an icon-only button measures exactly icon
		// plus insets.
		SwingUtilities.layoutCompoundLabel(b, fm, text, icon, b.getVerticalAlignment(), b.getHorizontalAlignment(), b
		            .getVerticalTextPosition(), b.getHorizontalTextPosition(), viewR, iconR, textR, text == null ? 0 : textIconGap);

		Rectangle r = iconR.union(textR);

		Insets insets = b.getInsets();
		// Example: a 16x16 icon beside 40x15 text with gap 4 gives a 60x16 union; insets 3,7,3,7
		// turn that into 74x22.
		r.width += insets.left + insets.right;
		r.height += insets.top + insets.bottom;

		return r.getSize();
	}

	@Override
	protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {

		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		FontMetrics fm = SwingUtilities2.getFontMetrics(c, g);
		int mnemonicIndex = b.getDisplayedMnemonicIndex();

		/* Draw the Text */
		if (model.isEnabled()) {
			// For dark buttons a translucent black copy is drawn first at the text position plus
			// the shift offset, then the main text one pixel up and left.
			if(c.getClientProperty("dark")!=null) {
				g.setColor(UIUtilities.getAlphaColor(Color.black, 160));
				SwingUtilities2.drawStringUnderlineCharAt(c, g, text, mnemonicIndex, textRect.x + getTextShiftOffset(), textRect.y + fm.getAscent() + getTextShiftOffset());	
			}
			g.setColor(getTextColor(b));
			SwingUtilities2.drawStringUnderlineCharAt(c, g, text, mnemonicIndex, textRect.x-1, textRect.y + fm.getAscent()-1);	
			
		} else {
			// Disabled text is embossed from the background color: a brighter copy at the text
			// position and a darker one one pixel up and left.
			g.setColor(b.getBackground().brighter());
			SwingUtilities2.drawStringUnderlineCharAt(c, g, text, mnemonicIndex, textRect.x, textRect.y + fm.getAscent());
			g.setColor(b.getBackground().darker());
			SwingUtilities2.drawStringUnderlineCharAt(c, g, text, mnemonicIndex, textRect.x-1, textRect.y + fm.getAscent()-1);
		}
	}
	
	private Color getTextColor(AbstractButton b) {
		// With a custom color, armed or selected buttons get black text over the filled shape; all
		// other cases use the foreground.
		if(color!=null && (b.getModel().isArmed() || b.getModel().isSelected())) {
			return Color.black;
		}
		return b.getForeground();
	}
}
