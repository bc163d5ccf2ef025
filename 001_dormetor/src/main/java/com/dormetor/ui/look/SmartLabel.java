/*
 * Paints a stack of text lines, with an optional icon to their left, as one Swing component. Each
 * Line may carry its own font, color and alignment and otherwise falls back to the label's.
 * getPreferredSize and paintComponent both rely on each Line's cached measured size. Painting
 * centers the block of lines vertically and aligns each line within the width left after the icon.
 */
package com.dormetor.ui.look;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

public class SmartLabel extends JComponent {

	public static enum LabelAlign {
		LEFT, RIGHT, CENTER
	}

	private List<Line> lines;
	private int minFontSize;
	private LabelAlign align = LabelAlign.LEFT;
	private Icon icon;
	private int iconTextGap = 5;

	public SmartLabel() {
		lines = new ArrayList<Line>();
		minFontSize = 7;
	}

	/**
	 * Swaps in a new list rather than clearing the old one, so a list obtained earlier from
	 * getLines keeps its old lines.
	 */
	public void reset() {
		icon = null;
		lines = new ArrayList<SmartLabel.Line>();
	}

	public Line getLine(int row) {
		return lines.get(row);
	}

	public List<Line> getLines() {
		return lines;
	}

	public LabelAlign getAlign() {
		return align;
	}

	public Icon getIcon() {
		return icon;
	}

	/**
	 * A component with no font of its own and no parent to inherit from yields null, so the Swing
	 * default label font is used.
	 */
	public Font getFont() {
		Font font = super.getFont();
		if (font == null) {
			return UIManager.getFont("Label.font");
		}
		return font;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public int getIconTextGap() {
		return iconTextGap;
	}

	public void setIconTextGap(int iconTextGap) {
		this.iconTextGap = iconTextGap;
	}

	public void setMinFontSize(int minFontSize) {
		this.minFontSize = minFontSize;
	}

	public int getMinFontSize() {
		return minFontSize;
	}

	/**
	 * Replaces every existing line with one line in the label's default style.
	 */
	public void setText(String text) {
		lines = new ArrayList<Line>();
		addLine(text);
	}

	public void addLine(String text) {
		addLine(text, null, null, null);
	}

	public void addLine(String text, Font font, Color color, LabelAlign align) {
		lines.add(new Line(text, font, color, align));
		repaint();
	}

	public void removeLine(int index) {
		lines.remove(index);
	}

	/**
	 * A null-text line measures 0x0 and so adds nothing.
	 */
	public int getLinesHeight() {
		int h = 0;
		for (Line line : lines) {
			h += line.getSize().height;
		}
		return h;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = new Dimension();
		for (Line line : lines) {
			Dimension size = line.getSize();
			d.width = Math.max(d.width, size.width);
			d.height += size.height;
		}
		if (icon != null) {
			d.width += icon.getIconWidth() + getIconTextGap();
			d.height = Math.max(icon.getIconHeight(), d.height);
		}
		Insets ins = getInsets();
		d.width += ins.left + ins.right;
		d.height += ins.top + ins.bottom;
		return d;
	}

	public void paintComponent(Graphics g) {
		Insets insets = getInsets();
		g.translate(insets.left, insets.top);
		if (icon != null) {
			icon.paintIcon(this, g, 0, (getSize().height - insets.top - insets.bottom - icon.getIconHeight()) / 2);
		}
		int x = icon == null ? 0 : icon.getIconWidth() + getIconTextGap();
		// Starting offset that centers the block; inner height 40 with lines totalling 30 starts
		// at 5.
		int h = (getSize().height - insets.top - insets.bottom - getLinesHeight()) / 2;
		for (Line line : lines) {
			if (line.getText() == null) {
				continue;
			}
			// Free width to the right of the line. Example: inner width 200, x 21, line width 120
			// gives empty 59; CENTER draws at 21+29=50 and RIGHT at 80.
			int empty = getSize().width - insets.left - insets.right - x - line.getSize().width;
			LabelAlign a = line.getAlign();
			int xx = x + (a == LabelAlign.LEFT ? 0 : (a == LabelAlign.RIGHT ? empty : empty / 2));
			// drawString takes a baseline, so the ascent is added before drawing and the descent
			// after.
			h += line.getAscent();
			g.setFont(line.getAdaptedFont());
			g.setColor(line.getColor());
			g.drawString(line.getText(), xx, h);
			h += line.getFontMetrics().getDescent();
		}
		g.translate(-insets.left, -insets.top);
	}

	public class Line {
		private String text;
		private Font font;
		/**
		 * Cached measurement, null until getSize first runs; setText nulls it again.
		 */
		Dimension size;
		private Color color;
		private LabelAlign align;

		public Line(String text) {
			this(text, null, null, null);
		}

		public Line(String text, Font font, Color color, LabelAlign align) {
			this.text = text;
			this.font = font;
			this.color = color;
			this.align = align;
		}

		public LabelAlign getAlign() {
			// A null alignment follows the label's current alignment at paint time.
			return align != null ? align : SmartLabel.this.getAlign();
		}

		public void setAlign(LabelAlign align) {
			this.align = align;
		}

		public Color getColor() {
			return color != null ? color : SmartLabel.this.getForeground();
		}

		public void setColor(Color color) {
			this.color = color;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
			this.size = null;
		}

		/**
		 * Shrinks one point at a time until the text fits the label width, down to the minimum
		 * font size.
		 */
		public Font getAdaptedFont() {
			// Compares against the whole component width, insets and icon included; a font at or
			// below minFontSize comes back unchanged.
			Font f = font != null ? font : SmartLabel.this.getFont();
			if (text == null) {
				return f;
			}
			FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
			while (fm.stringWidth(getText()) > SmartLabel.this.getWidth() && f.getSize() > minFontSize) {
				f = f.deriveFont(f.getSize() - 1.0f);
				fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
			}
			return f;
		}

		public FontMetrics getFontMetrics() {
			// Uses the declared font, not the shrunk one, so sizes and line spacing ignore any
			// shrinking.
			return Toolkit.getDefaultToolkit().getFontMetrics(font != null ? font : SmartLabel.this.getFont());
		}

		public int getAscent() {
			FontMetrics fm = getFontMetrics();
			return fm.getAscent();
		}

		/**
		 * Measured on first call and kept until the text is set again; a null text gives 0x0.
		 */
		public Dimension getSize() {
			if (size == null) {
				size = new Dimension();
				if (text != null) {
					FontMetrics fm = getFontMetrics();
					size.width = fm.stringWidth(text);
					size.height = fm.getHeight();
				}
			}
			return size;
		}
	}

	/**
	 * Demo: a default line, a red right-aligned line, an icon loaded from a relative path and a
	 * red border.
	 */
	public static void main(String[] args) {
		SmartLabel label = new SmartLabel();
		label.addLine("COUCOU les gens comment ca va bien ou bien ?");
		label.addLine("LES POTES", null, Color.red, LabelAlign.RIGHT);
		label.setIcon(new ImageIcon("resources/img/cancel.png"));
		label.setBorder(new MatteBorder(5, 5, 5, 5, Color.red));
		JFrame frame = new JFrame();
		frame.add(label);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * A null array leaves the label with no lines; each element becomes a default-styled line and
	 * triggers a repaint.
	 */
	public void setLines(String[] split) {
		lines = new ArrayList<SmartLabel.Line>();
		if (split != null) {
			for (String t : split) {
				addLine(t);
			}
		}
	}

}
