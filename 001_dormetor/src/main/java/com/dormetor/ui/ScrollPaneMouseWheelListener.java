package com.dormetor.ui;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Pour un JScrollPane placé dans un autre : quand le défilement vertical du premier est en butée
 * dans le sens de la molette (ou absent), l'événement est transmis au JScrollPane englobant, qui
 * défile à sa place.
 */
public class ScrollPaneMouseWheelListener implements MouseWheelListener {

	private JScrollPane scroll;

	public ScrollPaneMouseWheelListener(JScrollPane scroll) {
		this.scroll = scroll;
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		JScrollBar bar = scroll.getVerticalScrollBar();
		boolean blocked = !bar.isVisible()
				|| (e.getWheelRotation() < 0 && bar.getValue() <= bar.getMinimum())
				|| (e.getWheelRotation() > 0 && bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum());
		if (!blocked)
			return;
		Component parent = SwingUtilities.getAncestorOfClass(JScrollPane.class, scroll);
		if (parent != null)
			parent.dispatchEvent(SwingUtilities.convertMouseEvent(scroll, e, parent));
	}
}
