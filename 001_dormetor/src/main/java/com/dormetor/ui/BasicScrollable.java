package com.dormetor.ui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * JPanel à placer dans un JScrollPane : il suit la largeur de la vue (seul le défilement vertical
 * reste) et occupe toute sa hauteur quand son contenu est plus court.
 */
public class BasicScrollable extends JPanel implements Scrollable {

	public BasicScrollable() {
		super();
	}

	public BasicScrollable(LayoutManager layout) {
		super(layout);
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 16;
	}

	/**
	 * Une page moins une unité, pour garder une ligne visible d'une page à l'autre.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		int page = orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
		return Math.max(page - getScrollableUnitIncrement(visibleRect, orientation, direction), 1);
	}

	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public boolean getScrollableTracksViewportHeight() {
		// Étiré sur la hauteur de la vue tant qu'il y tient, pour que le fond la remplisse.
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}
}
