package com.dormetor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Centre chaque enfant visible dans le conteneur, à sa taille préférée réduite à la place
 * disponible. La taille préférée est celle du plus grand enfant plus les marges.
 */
public class CenterLayout implements LayoutManager {

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		Dimension d = new Dimension();
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				Dimension p = c.getPreferredSize();
				d.width = Math.max(d.width, p.width);
				d.height = Math.max(d.height, p.height);
			}
		}
		Insets ins = parent.getInsets();
		d.width += ins.left + ins.right;
		d.height += ins.top + ins.bottom;
		return d;
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets ins = parent.getInsets();
		int w = parent.getWidth() - ins.left - ins.right;
		int h = parent.getHeight() - ins.top - ins.bottom;
		for (Component c : parent.getComponents()) {
			Dimension p = c.getPreferredSize();
			int cw = Math.min(p.width, w);
			int ch = Math.min(p.height, h);
			c.setBounds(ins.left + (w - cw) / 2, ins.top + (h - ch) / 2, cw, ch);
		}
	}
}
