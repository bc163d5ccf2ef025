/*
 * Shows a list of items inside a white balloon whose arrow is on top and centered. Selecting a row
 * clears the selection, closes the balloon and passes the item to the subclass through
 * itemSelected. Separator items render as a SimpleSeparator and cannot be chosen. Selectable items
 * show a check icon or a blank icon of the same size. The item list is copied into the JList when
 * the menu is built, so later changes to the caller's list do not reach it.
 */
package com.dormetor.ui;

import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.icon.EmptyIcon;

public abstract class BalloonMenu extends Balloon {
	private JPanel _container;
	private JLabel _descriptionLabel;
	private JList _list;
	private Icon _checkIcon = Resources.getIcon("img/check.png");
	/**
	 * The blank icon matches the check icon's size, so checked and unchecked rows keep their text
	 * aligned.
	 */
	private Icon _emptyIcon = new EmptyIcon(_checkIcon.getIconWidth(), _checkIcon
			.getIconHeight());

	public static class SeparatorBalloonMenuItem implements BalloonMenuItem {
		public String getName() {
			return null;
		}

		public String getIcon() {
			return null;
		}

		public boolean isSelected() {
			return false;
		}
	};

	public static class BasicBalloonMenuItem implements BalloonMenuItem {
		private String _name;
		private String _icon;

		public BasicBalloonMenuItem(String name, String icon) {
			_name = name;
			_icon = icon;
		}

		public String getName() {
			return _name;
		}

		public String getIcon() {
			return _icon;
		}
	};

	/**
	 * Its icon name is always null; the renderer shows the check or blank icon based on its
	 * selection flag.
	 */
	public static class BasicSelectableBalloonMenuItem extends
			BasicBalloonMenuItem implements SelectableBalloonMenuItem {
		private boolean _selected = false;

		public BasicSelectableBalloonMenuItem(String name) {
			super(name, null);
		}

		public boolean isSelected() {
			return _selected;
		}

		public void setSelected(boolean selected) {
			_selected = selected;
		}
	}

	public static interface BalloonMenuItem {
		public String getName();

		public String getIcon();
	}

	public static interface SelectableBalloonMenuItem extends BalloonMenuItem {
		public boolean isSelected();
	}

	public BalloonMenu(Component parent, List<BalloonMenuItem> widgets) {

		super(((RootPaneContainer) SwingUtilities.getWindowAncestor(parent))
				.getLayeredPane(), true);

		setPaint(Color.white);

		setArrowLocation(ArrowLocation.TOP);
		setArrowAlign(ArrowAlign.MIDDLE);

		setMargin(new Insets(4, 4, 4, 4));

		// The list is copied to a fresh array here, so the JList never sees later additions to
		// widgets.
		_list = new JList(widgets
				.toArray(new BalloonMenuItem[widgets.size()]));
		_list.setSelectionBackground(Graphe.SELECTED_COLOR);
		_list.setCellRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {

				// Separators get their own component instead of the reused label, so they never
				// show a name or icon.
				if (value instanceof BalloonMenu.SeparatorBalloonMenuItem)
					return new SimpleSeparator();

				JLabel label = (JLabel) super
						.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
				label.setFont(Graphe.TEXT_FONT);

				BalloonMenuItem widget = (BalloonMenuItem) value;
				label.setText(widget.getName());

				// The label's icon comes from the item's icon name, looked up through Resources.
				if (widget.getIcon() != null) {
					label.setIcon(Resources.getIcon(widget.getIcon()));
				}

				// For selectable items the check or blank icon replaces any named icon.
				if (widget instanceof SelectableBalloonMenuItem) {
					boolean itemSelected = ((SelectableBalloonMenuItem) widget)
							.isSelected();
					label.setIcon(itemSelected ? _checkIcon : _emptyIcon);
				}

				return label;
			}

			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				// A fixed cell width set through setWidth takes precedence over this preferred
				// width in JList's layout.
				d.width = 250;
				return d;
			}
		});

		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent event) {
				if (event.getValueIsAdjusting())
					return;

				// clearSelection below fires this listener again with index -1, which returns
				// here.
				if (_list.getSelectedIndex() == -1)
					return;

				BalloonMenuItem w = (BalloonMenuItem) _list.getModel().getElementAt(
						_list.getSelectedIndex());

				if (w instanceof SeparatorBalloonMenuItem) {
					_list.getSelectionModel().clearSelection();
					return;
				}

				System.out.println("selected widget");

				// The selection is cleared before hiding, so the next showing starts with no
				// highlighted row, and the subclass is called only after the balloon is closed.
				_list.getSelectionModel().clearSelection();
				hideBalloon();

				itemSelected(w);
			}
		});

		_container = new JPanel(new BorderLayout());
		_container.setOpaque(false);
		_container.add(_list, BorderLayout.CENTER);

		setContent(_container);
	}

	public void setDescription(String description) {

		// The description label is created on first use at the top of the content and reused
		// afterwards.
		if (_descriptionLabel == null) {
			_descriptionLabel = new CLabel();
			_descriptionLabel.setBorder(new EmptyBorder(2, 2, 5, 2));
			_container.add(_descriptionLabel, BorderLayout.NORTH);
		}
		_descriptionLabel.setText(description);
	}
	
	public void addMenuItem(BalloonMenuItem item) {
		
	}

	protected abstract void itemSelected(BalloonMenuItem item);

	public void setWidth(int width) {
		_list.setFixedCellWidth(width);
		_list.revalidate();
		_list.repaint();
	}
}
