package com.dormetor.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Color;

import javax.swing.Icon;

/**
 * Remplace une icône, à la même taille, par une pastille portant le raccourci clavier (getShortcut)
 * qui y mène, tant que les raccourcis sont affichés.
 */
public abstract class ShortcutIcon implements Icon {

	private Icon icon;

	/**
	 * icon donne la taille ; elle n'est pas peinte.
	 */
	public ShortcutIcon(Icon icon) {
		this.icon = icon;
	}

	/**
	 * Texte du raccourci, par exemple "2.3".
	 */
	protected abstract String getShortcut();

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		UIUtilities.antialias(g2);
		int w = getIconWidth(), h = getIconHeight();
		g2.setColor(Graphe.SELECTED_COLOR);
		g2.fillRoundRect(x, y, w, h, h / 2, h / 2);
		String text = getShortcut();
		// Police réduite jusqu'à ce que le texte tienne dans la pastille.
		Font font = c.getFont().deriveFont(Font.BOLD, Math.max(h * 0.6f, 6f));
		FontMetrics fm = g2.getFontMetrics(font);
		while (fm.stringWidth(text) > w - 2 && font.getSize2D() > 6f) {
			font = font.deriveFont(font.getSize2D() - 1f);
			fm = g2.getFontMetrics(font);
		}
		g2.setFont(font);
		g2.setColor(Color.white);
		g2.drawString(text, x + (w - fm.stringWidth(text)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
		g2.dispose();
	}
}
