/*
 * A slim scroll bar UI with zero-size arrow buttons, a rounded thumb in translucent variants of
 * one color, and the track left unpainted unless its color has alpha. The thickness passed in is
 * the preferred cross size, with 48 pixels along the bar. Thumb colors are derived in installUI,
 * so they exist only once the UI is installed.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.UIUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class MinimalScrollBarUI extends BasicScrollBarUI {
	
	/**
	 * color is the base; tcolor and scolor are its rollover and normal thumb variants.
	 */
	private Color color, tcolor, scolor;
	private int size;
	private boolean opaque = true;
	
 	public MinimalScrollBarUI(boolean opaque) {
		// The no-argument and boolean-only forms use black at 8 pixels.
		this(Color.black, 8, opaque);
	}
 	
 	public MinimalScrollBarUI() {
 		this(true);
 	}
	
	public MinimalScrollBarUI(Color color) {
		this(color, 4);
	}
	
	public MinimalScrollBarUI(Color color, int size) {
		this(color, Color.white, size, true);
	}
	
	public MinimalScrollBarUI(Color color, int size, boolean opaque) {
		this(color, Color.white, size, opaque);
	}
	
	public MinimalScrollBarUI(Color color, Color trackColor, int size) {
		this(color, trackColor, size, true);
	}
	
	public MinimalScrollBarUI(Color color, Color trackColor, int size, boolean opaque) {
		this.color = color;
		this.trackColor = trackColor;
		this.size = size;
		this.opaque = opaque;
	}
	
	public static ComponentUI createUI(JComponent c) {
		// The factory always uses the black, 8-pixel, opaque form.
		return new MinimalScrollBarUI();
	}
	
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// The track becomes fully transparent here, replacing any track color given to a
		// constructor, so paintTrack skips the track.
		this.trackColor = new Color(0,0,0,0);
		// tcolor takes 178 and scolor 102 as the second argument to getAlphaColor.
		tcolor = UIUtilities.getAlphaColor(color, 178);
		scolor = UIUtilities.getAlphaColor(color, 102);
		c.setOpaque(opaque);
	}


	@Override protected JButton createDecreaseButton(int orientation) {
		return createInvisibleButton();
	}

	@Override protected JButton createIncreaseButton(int orientation) {
		return createInvisibleButton();
	}
	
	private JButton createInvisibleButton() {
		JButton b = new JButton()	{
			@Override public Dimension getPreferredSize() {
				// Zero preferred size keeps the arrows out of the layout, leaving the whole length
				// to the track and thumb.
				return new Dimension(0,0);
			}
			public boolean isFocusTraversable() {
				return false;
			}
		};
		return b;
	}
	
	@Override
	public Dimension getPreferredSize(JComponent c) {

		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			return new Dimension(size, 48);
		} else {
			return new Dimension(48, size);
		}
	}
	
	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Nothing is drawn for an empty thumb or a disabled bar.
		if ((thumbBounds.isEmpty() || !scrollbar.isEnabled())) {
			return;
		}
		int w=thumbBounds.width,h=thumbBounds.height;
		// Translating lets the thumb be drawn from 0,0; the reverse translate afterwards restores
		// the graphics for later painting.
		g.translate(thumbBounds.x, thumbBounds.y);

		g.setColor(isThumbRollover()?tcolor:scolor);
		g.fillRoundRect(0, 0, w, h, 8,8);
		
		g.translate(-thumbBounds.x, -thumbBounds.y);
	}

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
		
		// Only a track color with nonzero alpha gets the default track painting.
		if(trackColor.getAlpha()>0) {
			super.paintTrack(g, c, trackBounds);
		}
		
	}

}
