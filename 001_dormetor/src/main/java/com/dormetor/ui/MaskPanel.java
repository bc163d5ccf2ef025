/*
 * A transparent container that can cover its content with a translucent rounded overlay showing a
 * text. The Mask is added first, at index 0, and starts hidden; content added later is index 1,
 * and doLayout stretches both to full size. Since isOptimizedDrawingEnabled returns false, Swing
 * treats the children as overlapping and repaints them all, with index 0, the mask, on top.
 */
package com.dormetor.ui;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;

import javax.swing.JPanel;
import javax.swing.OverlayLayout;

public class MaskPanel extends JPanel {

	private String text;
	private Font font;
	private Mask mask;

	public MaskPanel(String text) {
		this.text = text;
		// The text is drawn in the table header font at 24 points.
		this.font = Graphe.TABLE_HEADER_FONT.deriveFont(24f);
		mask = new Mask();
		
		setOpaque(false);
		setLayout(new OverlayLayout(this));
		add(mask);

		mask.setVisible(false);
	}
	
	public void setText(String text) {
		// No repaint is triggered; the new text appears on the next paint.
		this.text = text;
	}
	
	@Override
	public void doLayout() {
		super.doLayout();
		getComponent(0).setBounds(0, 0, getWidth(), getHeight());
		// Only the mask and the first content component get stretched; any further children keep
		// the bounds set by OverlayLayout.
		if (getComponentCount() > 1) getComponent(1).setBounds(0, 0, getWidth(), getHeight());
	}

	public void setMaskVisible(boolean visible) {
		mask.setVisible(visible);
	}

	@Override
	public boolean isOptimizedDrawingEnabled() {
		return false;
	}

	private class Mask extends JPanel {

		private Mask() {
			// intercepte les clics sous le masque
			addMouseListener(new MouseAdapter() {
				
			});
			setOpaque(false);
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Graphe.START_COLOR);
			g.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);
			UIUtilities.paintShadowText(g, getBounds(), font, Graphe.LABEL_COLOR, Graphe.LABEL_COLOR, 10, text);
		}
	}
}
