/*
 * A combo box shown as a single button that pops up a list of Actions and acts as a menu. Choosing
 * an entry runs the action later on the event thread and clears the selection right away. The
 * custom UI puts the shared JButton where the arrow button goes, sizes the combo to that button
 * and widens the popup. setIcon paints a downward triangle to the right of the icon into a
 * translucent image. Actions are added or removed with the listener detached, so model changes do
 * not fire them.
 */
package com.dormetor.ui;

import com.dormetor.ui.look.SmartComboBoxUI;
import com.dormetor.ui.look.SmartComboPopup;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.ComboPopup;

import sun.java2d.HeadlessGraphicsEnvironment;

public class MenuButton extends JComboBox<Action> {

	/**
	 * Static, so it applies to every instance: when true, addAction swaps SMALL_ICON for a dark
	 * contrast icon if the action has an iconName value.
	 */
	public static boolean USE_CONTRAST = true;
	private DefaultComboBoxModel<Action> model;
	private JButton button;
	/**
	 * The icon without the arrow, kept so setArrowColor and setArrowSize can rebuild the composite
	 * icon.
	 */
	private Icon icon;
	private ActionListener listener;
	private Color arrowColor = Color.black;
	private int arrowSize = 10;
	private boolean useArrow = true;

	public MenuButton(String title) {
		this();
		getButton().setText(title);
	}

	public MenuButton(Color arrowColor) {
		this();
		this.arrowColor = arrowColor;
	}

	public MenuButton() {
		setOpaque(false);
		// Also sets the popup height, since show sizes the list for this many rows.
		setMaximumRowCount(15);
		button = new JButton();
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setUI(new SmartComboBoxUI() {

			protected void installComponents() {
				// The button built in the constructor becomes the arrow button, so the standard
				// arrow handling opens the popup from it; getButton later reads it back as
				// component 0.
				arrowButton = MenuButton.this.button;
				comboBox.add(arrowButton, BorderLayout.CENTER);
				if (arrowButton != null) {
					configureArrowButton();
				}
			}

			public void installUI(JComponent c) {
				super.installUI(c);
			}

			public void addEditor() {
			}

			protected JButton createArrowButton() {
				return new JButton() {

				};
			}

			protected LayoutManager createLayoutManager() {
				return new JLayout(JLayout.HORIZONTAL);
			}

			// Preferred and minimum size are both the button's minimum size plus the combo's
			// insets.
			public Dimension getPreferredSize(JComponent c) {
				return getMinimumSize(c);
			}

			public Dimension getMinimumSize(JComponent c) {
				Insets insets = getInsets();
				Dimension dim = arrowButton.getMinimumSize();
				dim.width += insets.left + insets.right;
				dim.height += insets.top + insets.bottom;
				return dim;
			}

			protected ComboPopup createPopup() {
				return new SmartComboPopup(comboBox) {

					@Override
					public void show() {
						// comboBox.getSelectedIndex() is overridden to return -1, so the list
						// selection is cleared each time the popup opens.
						setListSelection2(comboBox.getSelectedIndex());
						// Width is the display size plus 20; height fits getMaximumRowCount rows,
						// 15 unless changed.
						Dimension dim = new Dimension(getDisplaySize().width + 20, getPopupHeightForRowCount(comboBox.getMaximumRowCount()));
						scroller.setMaximumSize(dim);
						scroller.setPreferredSize(dim);
						scroller.setMinimumSize(dim);
						// The popup is placed at y equal to the combo's height, just below the
						// button.
						Rectangle popupBounds = computePopupBounds(0, comboBox.getBounds().height, dim.width, dim.height);
						show(comboBox, popupBounds.x, popupBounds.y);
					}

					private void setListSelection2(int selectedIndex) {
						if (selectedIndex == -1) {
							list.clearSelection();
						} else {
							list.setSelectedIndex(selectedIndex);
							list.ensureIndexIsVisible(selectedIndex);
						}
					}
				};
			}
		});

		setBorder(new EmptyBorder(0, 0, 0, 0));
		model = new DefaultComboBoxModel<Action>();
		setModel(model);
		setRenderer(new DefaultListCellRenderer() {

			// Actions are shown by their NAME and SMALL_ICON and look disabled when the action is
			// disabled; any other value is rendered normally.
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				if (value == null || !(value instanceof Action)) {
					return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				} else {
					Action action = (Action)value;
					JLabel label = (JLabel)super.getListCellRendererComponent(list, action.getValue(Action.NAME), index, isSelected, cellHasFocus);
					if (action.getValue(Action.SMALL_ICON) != null) label.setIcon((Icon)action.getValue(Action.SMALL_ICON));
					label.setEnabled(action.isEnabled());
					return label;
				}
			}
		});

		listener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final Action action = (Action)getSelectedItem();
				if (action != null && action.isEnabled()) {
					// invokeLater runs the action after the current event has finished, by which
					// time the selection has already been cleared below.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							action.actionPerformed(e);
						}
					});
				}
				setSelectedIndex(-1);
			}
		};
		addActionListener(listener);
	}

	/**
	 * Left empty so a look-and-feel change does not replace the custom UI installed in the
	 * constructor.
	 */
	public void updateUI() {}

	/**
	 * Always -1, so code that reads the index, such as the popup's show, never sees a selected
	 * entry.
	 */
	public int getSelectedIndex() {
		return -1;
	}

	public void setArrowColor(Color color) {
		this.arrowColor = color;
		setIcon(icon);
	}

	public void setArrowSize(int arrowSize) {
		this.arrowSize = arrowSize;
		if (icon != null) setIcon(icon);
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
		Icon realIcon = icon == null ? null : createIconWithArrow(icon);
		getButton().setIcon(realIcon);
		getButton().setRolloverIcon(realIcon);
	}

	public void setRolloverIcon(Icon icon) {
		if (icon != null) getButton().setRolloverIcon(createIconWithArrow(icon));
	}

	/**
	 * Component 0 is the button added by installComponents; it is made non-focusable on every
	 * call.
	 */
	public JButton getButton() {
		((JButton)getComponent(0)).setFocusable(false);
		return (JButton)getComponent(0);
	}

	public void setUseArrow(boolean useArrow) {
		this.useArrow = useArrow;
	}

	/**
	 * The result is icon width + gap + arrowSize wide, with gap = arrowSize / 2. For a 16x16 icon
	 * and size 10 this gives a 31x16 image with the triangle at x=21, y=3. With useArrow off the
	 * icon is returned unchanged; in a headless environment the result is null.
	 */
	private Icon createIconWithArrow(Icon icon) {
		if (!useArrow) return icon;
		int gap = arrowSize / 2;
		if (!(GraphicsEnvironment.getLocalGraphicsEnvironment() instanceof HeadlessGraphicsEnvironment)) {
			VolatileImage image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleVolatileImage(icon.getIconWidth() + gap + arrowSize, icon.getIconHeight(), VolatileImage.TRANSLUCENT);
			Graphics2D g2 = image.createGraphics();
			UIUtilities.antialias(g2);
			// efface le contenu initial de l'image
			g2.setComposite(AlphaComposite.DstOut);
			g2.fillRect(0, 0, image.getWidth(), image.getHeight());
			g2.dispose();
			Graphics g = image.getGraphics();
			icon.paintIcon(null, g, 0, 0);
			UIUtilities.paintTriangle(g, icon.getIconWidth() + gap, (icon.getIconHeight() - arrowSize) / 2, arrowSize, SwingConstants.SOUTH, arrowColor);
			g.dispose();
			return new ImageIcon(image);
		}

		return null;
	}

	public void addAction(Action action) {
		addAction(action, -1);
	}

	public void addAction(Action action, int index) {
		if (USE_CONTRAST && action.getValue("iconName") != null) {
			ImageIcon darkIcon = UIUtilities.getDarkContrastIcon((String)action.getValue("iconName"));
			if (darkIcon != null) action.putValue(Action.SMALL_ICON, darkIcon);
		}
		// DefaultComboBoxModel selects the first element added to an empty model, which would fire
		// the listener and run that action; detaching the listener prevents this.
		removeActionListener(listener);
		if (index == -1)
			model.addElement(action);
		else
			model.insertElementAt(action, index);
		// Clears JComboBox's remembered selection so the next choice counts as a change.
		selectedItemReminder = null;
		addActionListener(listener);
	}

	public void removeAction(Action action) {
		// Removing the selected element makes the model select another one, so the listener is
		// detached here too.
		removeActionListener(listener);
		model.removeElement(action);
		selectedItemReminder = null;
		addActionListener(listener);
	}

	public void removeAllActions() {
		model.removeAllElements();
	}

	/**
	 * Returns a new list in model order; changing it leaves the menu untouched.
	 */
	public List<Action> getActions() {
		List<Action> actions = new ArrayList<Action>();
		for (int i=0; i<model.getSize(); i++)
			actions.add(model.getElementAt(i));
		return actions;
	}
}
