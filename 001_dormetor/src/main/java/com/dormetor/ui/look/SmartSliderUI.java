package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Transparent slider: a thin rounded track in the border color, filled with the selection color
 * up to the thumb, and a round thumb with the theme gradient. No focus rectangle.
 */
public class SmartSliderUI extends BasicSliderUI {

	private static final int TRACK_SIZE = 4;

	private static final int THUMB_SIZE = 14;

	public SmartSliderUI(JSlider slider) {
		super(slider);
	}

	public static ComponentUI createUI(JComponent c) {
		return new SmartSliderUI((JSlider) c);
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// The slider shows the panel behind it, as in the preferences dialog.
		c.setOpaque(false);
	}

	@Override
	protected Dimension getThumbSize() {
		return new Dimension(THUMB_SIZE, THUMB_SIZE);
	}

	@Override
	public void paintTrack(Graphics g) {
		UIUtilities.antialias(g);
		Rectangle t = trackRect;
		Rectangle track, filled;
		if (slider.getOrientation() == JSlider.HORIZONTAL) {
			int y = t.y + (t.height - TRACK_SIZE) / 2;
			int x = thumbRect.x + thumbRect.width / 2;
			track = new Rectangle(t.x, y, t.width, TRACK_SIZE);
			// The part before the thumb; after it when the slider is inverted.
			filled = slider.getInverted() ? new Rectangle(x, y, t.x + t.width - x, TRACK_SIZE) : new Rectangle(t.x, y, x - t.x, TRACK_SIZE);
		} else {
			int x = t.x + (t.width - TRACK_SIZE) / 2;
			int y = thumbRect.y + thumbRect.height / 2;
			track = new Rectangle(x, t.y, TRACK_SIZE, t.height);
			// A vertical slider grows upwards unless inverted.
			filled = slider.getInverted() ? new Rectangle(x, t.y, TRACK_SIZE, y - t.y) : new Rectangle(x, y, TRACK_SIZE, t.y + t.height - y);
		}
		g.setColor(Graphe.BORDER_COLOR);
		g.fillRoundRect(track.x, track.y, track.width, track.height, TRACK_SIZE, TRACK_SIZE);
		g.setColor(Graphe.SELECTED_COLOR);
		g.fillRoundRect(filled.x, filled.y, filled.width, filled.height, TRACK_SIZE, TRACK_SIZE);
	}

	@Override
	public void paintThumb(Graphics g) {
		UIUtilities.antialias(g);
		Rectangle r = thumbRect;
		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(new GradientPaint(0, r.y, Graphe.START_COLOR, 0, r.y + r.height, Graphe.END_COLOR));
		g2.fillOval(r.x, r.y, r.width - 1, r.height - 1);
		g2.setColor(slider.isEnabled() ? Graphe.BORDER_COLOR : SmartLookAndFeel.getDisabledColor());
		g2.drawOval(r.x, r.y, r.width - 1, r.height - 1);
	}

	@Override
	public void paintFocus(Graphics g) {
	}
}
