/*
 * Draws a button as a text link: both the model's change listener and the focus listener call
 * updateColor, which uses focusedColor while the button is hovered or focused and normalColor
 * otherwise, and paintComponent then underlines the text in that same foreground colour.
 */
package com.dormetor.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Bouton présenté comme un lien : texte seul, curseur main, souligné et dans focusedColor quand la
 * souris le survole ou qu'il a le focus, dans normalColor sinon.
 */
public class LinkButton extends JButton {

	/**
	 * Both colours start equal, so until a setter changes one, hovering only adds the underline.
	 */
	private Color normalColor = Graphe.LINK_COLOR;
	private Color focusedColor = Graphe.LINK_COLOR;

	public LinkButton(String text) {
		super(text);
		UIUtilities.configureButton(this);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		getModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateColor();
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				updateColor();
			}

			@Override
			public void focusLost(FocusEvent e) {
				updateColor();
			}
		});
		// No listener has fired yet, so the first colour is set here.
		updateColor();
	}

	public void setNormalColor(Color normalColor) {
		this.normalColor = normalColor;
		updateColor();
	}

	public void setFocusedColor(Color focusedColor) {
		this.focusedColor = focusedColor;
		updateColor();
	}

	private boolean isFocused() {
		return getModel().isRollover() || hasFocus();
	}

	private void updateColor() {
		setForeground(isFocused() ? focusedColor : normalColor);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (isFocused()) {
			// Soulignement sous le texte, centré comme lui.
			FontMetrics fm = getFontMetrics(getFont());
			Insets ins = getInsets();
			int w = fm.stringWidth(getText());
			int x = ins.left + (getWidth() - ins.left - ins.right - w) / 2;
			// One pixel below the baseline of the vertically centred text: height 20, no insets,
			// font height 14, ascent 11 gives 3 + 11 + 1 = 15.
			int y = ins.top + (getHeight() - ins.top - ins.bottom - fm.getHeight()) / 2 + fm.getAscent() + 1;
			g.setColor(getForeground());
			g.drawLine(x, y, x + w, y);
		}
	}
}
