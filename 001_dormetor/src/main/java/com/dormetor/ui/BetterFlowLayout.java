package com.dormetor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * FlowLayout dont la taille préférée tient compte du retour à la ligne : elle est calculée pour la
 * largeur actuelle du conteneur, si bien qu'un conteneur étroit grandit en hauteur au lieu de
 * cacher les composants qui débordent.
 */
public class BetterFlowLayout extends FlowLayout {

	public BetterFlowLayout(int align) {
		super(align);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	/**
	 * Tant que le conteneur n'a pas de largeur, tout tient sur une ligne.
	 */
	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int hgap = getHgap(), vgap = getVgap();
			int maxWidth = target.getWidth() > 0 ? target.getWidth() - insets.left - insets.right - hgap * 2 : Integer.MAX_VALUE;
			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0, rowHeight = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
					// ligne pleine : on passe à la suivante
					dim.width = Math.max(dim.width, rowWidth);
					dim.height += rowHeight + vgap;
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			dim.width = Math.max(dim.width, rowWidth);
			dim.height += rowHeight;
			dim.width += insets.left + insets.right + hgap * 2;
			dim.height += insets.top + insets.bottom + vgap * 2;
			return dim;
		}
	}
}
