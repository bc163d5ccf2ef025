package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table header renderer: the theme gradient with a border line under the cells and between the
 * columns, brighter while the mouse is over the header. Also used as the scroll pane corner
 * beside the header, so that the corner matches it; a light one matches the plain header of the
 * composite lists (light gray with a gray line under it).
 */
public class SmartTableCellRenderer extends DefaultTableCellRenderer {

	private boolean light;

	private boolean mouseOver = false;

	public SmartTableCellRenderer() {
		this(false);
	}

	public SmartTableCellRenderer(boolean light) {
		this.light = light;
		// The background is painted by paintComponent, so the label itself must not fill it.
		setOpaque(false);
		setFont(Graphe.TITLE_FONT);
		setForeground(Graphe.TITLE_COLOR);
		setBorder(new EmptyBorder(2, 5, 2, 5));
	}

	/**
	 * Set by the header's mouse listener; the header is repainted by the caller.
	 */
	public void setMouseOver(boolean mouseOver) {
		this.mouseOver = mouseOver;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		setFont(table.getTableHeader().getFont());
		setForeground(Graphe.TITLE_COLOR);
		setBorder(new EmptyBorder(2, 5, 2, 5));
		setHorizontalAlignment(LEFT);
		setIcon(null);
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth(), h = getHeight();
		Color save = g.getColor();
		if (light) {
			g.setColor(Graphe.LIGHT_GRAY_COLOR);
			g.fillRect(0, 0, w, h);
			g.setColor(Graphe.GRAY_COLOR);
			g.fillRect(0, h - 1, w, 1);
		} else {
			if (mouseOver)
				UIUtilities.paintGradient(g, new Rectangle(0, 0, w, h), Graphe.BRIGHTER_COLOR, Graphe.MIDDLE_BRIGHTER_COLOR, SwingConstants.HORIZONTAL);
			else
				UIUtilities.paintGradient(g, new Rectangle(0, 0, w, h), Graphe.START_COLOR, Graphe.END_COLOR, SwingConstants.HORIZONTAL);
			g.setColor(Graphe.BORDER_COLOR);
			g.fillRect(0, h - 1, w, 1);
			// Column separator, shorter than the cell so the columns read as one bar.
			g.setColor(UIUtilities.getAlphaColor(Graphe.BORDER_COLOR, 120));
			g.fillRect(w - 1, 3, 1, h - 7);
		}
		g.setColor(save);
		super.paintComponent(g);
	}
}
