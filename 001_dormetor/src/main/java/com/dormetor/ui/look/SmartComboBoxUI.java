/*
 * Combo box delegate that draws a rounded outline with a divider before the arrow button. The
 * outline and arrow turn white when the "dark" client property is set, and the outline takes the
 * error colour for a CComboBox in the ERROR state. In clean style, a combo that is both
 * non-editable and disabled paints no outline, background or arrow. The current value is drawn
 * through the renderer on the selection colour, and the popup is a SmartComboPopup.
 */
package com.dormetor.ui.look;

import com.dormetor.kit.view.ui.CComboBox;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.ArrowIcon;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

public class SmartComboBoxUI extends BasicComboBoxUI {
	/**
	 * Current clean style mode.
	 */
	private boolean cleanStyle = true;
	/**
	 * Icon painted in button
	 */
	private ArrowIcon arrowIcon;
	
	private Color borderColor;
	
	/**
	 * The same listener instance is kept so uninstallDefaults can remove it.
	 */
	private PropertyChangeListener darkListener;
	
	public JList getList(){return listBox;}
	
	public boolean isCleanStyle(){return cleanStyle;}

	public static javax.swing.plaf.ComponentUI createUI(JComponent c) {
		return new SmartComboBoxUI();
	}

	protected void installDefaults() {
		super.installDefaults();
		comboBox.setFont(Graphe.TEXT_FONT);
		// The listener reacts only to "dark", recomputing borderColor and recolouring the arrow;
		// arrowIcon is null until createArrowButton has run.
		comboBox.addPropertyChangeListener(darkListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if(comboBox != null)
				{
					if(evt.getPropertyName().equals("dark"))
					{
						borderColor = ( comboBox.getClientProperty("dark") != null ? Color.white : Graphe.BORDER_COLOR);
						if(arrowIcon != null)
							arrowIcon.setArrowColor(borderColor);
					}
				}
			}
		});
		// The outer 1-pixel border draws the outline and the inner border adds 2 pixels of
		// horizontal padding. The divider sits at width minus arrow width minus 3: a 120-wide
		// combo with a 20-wide arrow puts it at x=97, running from y=3 to height-4.
		comboBox.setBorder(new CompoundBorder(new EmptyBorder(1, 1, 1, 1) {

			public void paintBorder(Component c, Graphics g, int x, int y, 
			  int width, int height) {
				if (shouldPaint()) {
					boolean dark = comboBox.getClientProperty("dark") != null;
					((Graphics2D)g).setRenderingHint(RenderingHints
					  .KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					Color color = dark ? Color.white : Graphe.BORDER_COLOR;
					if (c instanceof CComboBox && ((CComboBox)c).getState() == CLabel.CLabelState.ERROR)
						color = Graphe.ERROR_COLOR;
					g.setColor(color);
					g.drawRoundRect( 0, 0, width - 1, height - 1, 8, 8);
					int lx = c.getWidth() - arrowButton.getWidth() - 3;
					g.drawLine(lx, 3, lx, c.getHeight() - 4);
				}
			}
		}, new EmptyBorder(1, 2, 1, 2)));
	}

	protected void uninstallDefaults() {
		comboBox.removePropertyChangeListener(darkListener);
		darkListener = null;
		super.uninstallDefaults();
	}

	public void paintCurrentValue(Graphics g, Rectangle bounds, boolean
	  hasFocus) {
		ListCellRenderer renderer = comboBox.getRenderer();
		Component c;

		// Index -1 asks the renderer for the display area rather than a list row; it is drawn as
		// selected only while focused with the popup closed.
		if (hasFocus && !isPopupVisible(comboBox)) {
			c = renderer.getListCellRendererComponent(listBox, comboBox
			  .getSelectedItem(), -1, true, false);
		} else {
			c = renderer.getListCellRendererComponent(listBox, comboBox
			  .getSelectedItem(), -1, false, false);
		}
		c.setFont(comboBox.getFont());
		c.setBackground(Graphe.SELECTED_COLOR);
		((JComponent)c).setOpaque(hasFocus || isPopupVisible(comboBox));

		boolean shouldValidate = false;
		// JPanel renderers are validated so their children are laid out before painting.
		if(c instanceof JPanel) {
			shouldValidate = true;
		}

		currentValuePane.paintComponent(g, c, comboBox, bounds.x, bounds.y
		  , bounds.width, bounds.height, shouldValidate);
    }

	public void paintCurrentValueBackground(Graphics g, Rectangle bounds, 
	  boolean hasFocus) {
		if (shouldPaint()) {
			Color t = g.getColor();
			if (comboBox.isEnabled()) {
				g.setColor(Graphe.BACKGROUND);
			} else {
				g.setColor(UIManager.getColor("ComboBox.disabledBackground", null));
			}
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			// The caller's colour is restored after the fill.
			g.setColor(t);
		}
	}

	protected boolean shouldPaint() {
		if (cleanStyle && !comboBox.isEditable() && !comboBox.isEnabled()) {
			return false;
		} else {
			return true;
		}
	}

	protected JButton createArrowButton() {
		arrowIcon = new ArrowIcon(5, 10, Graphe.BORDER_COLOR);
		JButton button = new JButton(arrowIcon) {
			public void paint(Graphics g) {
				if (shouldPaint()) {
					super.paint(g);
				}
			}

			// Returning false here, together with setFocusable(false), keeps Tab from stopping on
			// the arrow; paint skips drawing whenever shouldPaint is false.
			public boolean isFocusTraversable() {
				return false;
			}
		};
		button.setFocusable(false);
		UIUtilities.configureButton(button);
		button.setBorder(new EmptyBorder(0, 2, 0, 0));
		return button;
	}
	
	 protected ComboPopup createPopup() {
        return new SmartComboPopup(comboBox);
    }
}
