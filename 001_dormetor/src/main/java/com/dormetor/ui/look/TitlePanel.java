/*
 * Panel that shows a title label in a header strip above an optional content component, in one of
 * three header styles. The header, top, is an inner JPanel whose paintComponent reads the outer
 * style at each paint. With ROUNDED it draws a rounded band; with UNDERLINE it draws a bar along
 * its bottom edge. setContentComponent swaps the component in the centre and gives it a border
 * that matches the style. The panel keeps its own opaque flag, which paintComponent uses to decide
 * whether to fill its background. Swing is always told the panel is non-opaque.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TitlePanel extends JPanel {

	public static enum TitlePanelStyle {
		ROUNDED, ROUNDED_BORDER, UNDERLINE
	}

	private JComponent content;

	private JLabel label;

	protected JPanel top;

	private JComponent titleContent;

	private boolean rounded;

	private int underlineHeight = 1;

	private Color color;

	private boolean opaque = false;

	private TitlePanelStyle style = TitlePanelStyle.ROUNDED;

	public TitlePanel(String title) {
		this(title, TitlePanelStyle.ROUNDED, false);
	}

	public TitlePanel(String title, TitlePanelStyle style) {
		this(title, style, false);
	}

	public TitlePanel(String title, TitlePanelStyle style, boolean expandable) {
		this(title, style, null, expandable);
	}

	public TitlePanel(String title, JComponent content) {
		this(title, TitlePanelStyle.ROUNDED, content);
	}

	public TitlePanel(String title, TitlePanelStyle style, JComponent content) {
		this(title, style, content, true);
	}

	@Override
	public void updateUI() {
		if (label != null) {
			label.setFont(Graphe.TITLE_FONT);
		}
		super.updateUI();
	}

	public TitlePanel(String title, TitlePanelStyle style, JComponent content, boolean expanded) {
		this.content = content;
		this.style = style;
		label = new JLabel(title);
		label.setFont(Graphe.TITLE_FONT);
		label.setBorder(new EmptyBorder(3, 3, 3, 3));
		// The label colour is fixed here, so a later setStyle does not change it.
		if (style == TitlePanelStyle.ROUNDED_BORDER) {
			label.setForeground(Graphe.BORDER_COLOR);
		}
		top = new JPanel() {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Reading TitlePanel.this.style at paint time lets setStyle change the header
				// drawing without rebuilding the panel.
				if (TitlePanel.this.style == TitlePanelStyle.ROUNDED) {
					UIUtilities.paintRoundOnTopRectangle(g, getBounds(), Graphe.END_COLOR, Graphe.START_COLOR);
				} else if (TitlePanel.this.style == TitlePanelStyle.UNDERLINE) {
					Rectangle rect = getBounds();
					g.setColor(TitlePanel.this.color != null ? TitlePanel.this.color : Graphe.MENU_COLOR);
					// The bar starts underlineHeight pixels above the bottom. For example, a
					// 24-pixel header with height 1 fills from y=23; the extra height past the
					// bottom is clipped.
					g.fillRect(0, rect.height - TitlePanel.this.underlineHeight, rect.width, rect.height);
				}

			}
		};

		top.setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 0, true));
		top.add(label);
		top.setBorder(new EmptyBorder(0, (style == TitlePanelStyle.ROUNDED) ? 4 : 0, 0, 2));
		top.setOpaque(false);

		setLayout(new BorderLayout());
		setOpaque(false);
		add(top, BorderLayout.NORTH);
		// This runs after the header is added, so the content border is chosen with the style
		// given to this constructor.
		setContentComponent(content);

	}

	public JComponent getContentComponent() {
		return content;
	}

	/**
	 * A border is applied only while the opaque flag is false and only for the two ROUNDED styles;
	 * UNDERLINE leaves the content's border alone. Passing null removes the old content and leaves
	 * the centre empty.
	 */
	public void setContentComponent(JComponent content) {
		if (this.content != null) {
			remove(this.content);
		}
		this.content = content;
		if (content != null) {
			if (!opaque) {
				if (style == TitlePanelStyle.ROUNDED_BORDER) {
					content.setBorder(UIUtilities.createRoundTitledBorder(null));
				} else if (style == TitlePanelStyle.ROUNDED) {
					Border b = new CompoundBorder(new MatteBorder(new Insets(2, 2, 2, 2), Graphe.START_COLOR), new EmptyBorder(3, 3, 3, 3));
					content.setBorder(b);
				}
			}
			add(content, BorderLayout.CENTER);
		}
	}

	public JPanel getTopPanel() {
		return top;
	}

	public JLabel getTitleLabel() {
		return label;
	}

	public Dimension getTopPanelPreferredSize() {
		return top.getPreferredSize();
	}

	public boolean isExpanded() {
		// The content must be non-null here, or this throws NullPointerException.
		return content.isVisible();
	}

	public void setTitle(String title) {
		label.setText(title);
	}

	public void setTitleContent(JComponent c) {
		// The component added by the previous call is replaced.
		if (titleContent != null) {
			top.remove(titleContent);
		}
		titleContent = c;
		top.add(c);
	}

	public void setTitleVisible(boolean visible) {
		if (visible) {
			// BorderLayout replaces whatever sits at NORTH. revalidate is needed so that the
			// content resizes into the freed or reclaimed space.
			add(top, BorderLayout.NORTH);
		} else {
			remove(top);
		}

		revalidate();
		repaint();
	}

	@Override
	public void paintComponent(Graphics g) {

		if (opaque) {
			Insets in = getInsets();
			// The fill skips the header height only while the header is attached. For example,
			// zero insets, height 200 and a 24-pixel header fill y 24 to 200. The rounded branch
			// paints over the full bounds instead.
			int topOffset = (top.getParent() != null) ? top.getHeight() : 0;
			if (rounded) {
				UIUtilities.paintRoundShadowBorder(g, getBounds(), getBackground(), new Color(240, 240, 240));
			} else {
				g.setColor(getBackground());
				g.fillRect(in.left, in.top + topOffset, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom - topOffset);
			}
		}

		super.paintComponent(g);
	}

	@Override
	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}

	@Override
	public boolean isOpaque() {
		return false;
	}

	public boolean isRounded() {
		return rounded;
	}

	public void setRounded(boolean rounded) {
		this.rounded = rounded;
	}

	public void setUnderlineHeight(int h) {
		this.underlineHeight = h;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setStyle(TitlePanelStyle style) {
		this.style = style;
	}

	public TitlePanelStyle getStyle() {
		return style;
	}
}
