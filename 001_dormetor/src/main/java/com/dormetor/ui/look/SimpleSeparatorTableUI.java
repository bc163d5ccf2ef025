package com.dormetor.ui.look;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Table UI that draws a one-pixel line in the grid color at the bottom of every row, over the
 * cells, whatever the grid settings. Rows of different heights keep their own separator.
 */
public class SimpleSeparatorTableUI extends BasicTableUI {

	public static ComponentUI createUI(JComponent c) {
		return new SimpleSeparatorTableUI();
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		super.paint(g, c);
		if (table.getRowCount() == 0)
			return;
		Rectangle clip = g.getClipBounds();
		// Only the rows crossing the clip are drawn; -1 means the clip ends before or after the rows.
		int first = table.rowAtPoint(new Point(0, clip.y));
		int last = table.rowAtPoint(new Point(0, clip.y + clip.height - 1));
		if (first == -1)
			first = 0;
		if (last == -1)
			last = table.getRowCount() - 1;
		g.setColor(table.getGridColor());
		for (int row = first; row <= last; row++) {
			Rectangle r = table.getCellRect(row, 0, true);
			int y = r.y + r.height - 1;
			g.drawLine(0, y, table.getWidth() - 1, y);
		}
	}
}
