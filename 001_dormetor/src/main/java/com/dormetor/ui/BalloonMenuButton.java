/*
 * A button that collects Swing Actions as balloon menu items and, when clicked, shows them in a
 * BalloonMenu under itself. The menu is built lazily on the first click from the current item
 * list. Because the menu copies the items when it is built, later additions show up only after
 * clear drops the menu. Choosing an item runs the action's actionPerformed later on the event
 * thread if the action is enabled.
 */
package com.dormetor.ui;

import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class BalloonMenuButton extends JButton {

	private BalloonMenu _menu;

	private List<BalloonMenu.BalloonMenuItem> _items;
	
	private String _description;

	public BalloonMenuButton(String tooltip) {
		setToolTipText(tooltip);

		addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				showMenu();
			}
		});

		UIUtilities.configureButton(this);
		setIcon(Resources.getIcon("img/add-contrast.png"));
		setRolloverIcon(Resources.getIcon("img/add-rollover.png"));

		_items = new ArrayList<BalloonMenu.BalloonMenuItem>();

	}

	private void showMenu() {

		maybeInitMenu();
		// Packs before showing, so the size and outline match the current content.
		_menu.pack();
		_menu.showBalloon(BalloonMenuButton.this);
	}

	private void maybeInitMenu() {
		if (_menu == null) {

			_menu = new BalloonMenu(this, _items) {
				public void itemSelected(BalloonMenu.BalloonMenuItem item) {

					try {

						// addAction only ever adds ActionBalloonItem, so this cast holds for every
						// item in _items.
						final Action action = ((ActionBalloonItem) item).action;

						if (action != null)
							if (action.isEnabled()) {
								// invokeLater runs the action after the selection handling and
								// hideBalloon have finished; exceptions thrown by actionPerformed
								// occur outside this try.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										ActionEvent e = new ActionEvent(
												BalloonMenuButton.this,
												ActionEvent.ACTION_FIRST,
												(String) action
														.getValue(Action.ACTION_COMMAND_KEY));

										action.actionPerformed(e);
									}
								});
							}

					} catch (Exception e) {
						Log.error("error creating new widget instance", e);
					}
				}
			};

			_menu.setWidth(180);

			if (_description != null) {
				_menu.setDescription(_description);
			}
		}
	}

	public void clear() {
		_items.clear();
		// Dropping the menu makes the next click rebuild it from the new item list.
		_menu = null;
	}

	public void addAction(Action action) {
		addAction(action, -1);
	}

	public void addAction(Action action, int index) {
		ActionBalloonItem item = this.new ActionBalloonItem(action);
		// An index of -1 appends; any other index inserts at that position and shifts later items.
		_items.add(index == -1 ? _items.size() : index, item);
	}

	public List<Action> getActions() {

		List<Action> actions = new ArrayList<Action>();

		for (BalloonMenu.BalloonMenuItem item : _items) {
			if (item instanceof ActionBalloonItem)
				actions.add(((ActionBalloonItem) item).action);
		}

		return actions;
	}

	public void setDescription(String description) {
		_description = description;
		
		if(_menu != null) {
			_menu.setDescription(description);
		}
	}

	public class ActionBalloonItem implements BalloonMenu.BalloonMenuItem {

		public ActionBalloonItem(Action action) {
			this.action = action;
		}

		private Action action;

		public String getName() {
			return (String) action.getValue(Action.NAME);
		}

		public String getIcon() {
			// The "iconName" value is used as the resource path the menu renderer loads.
			return (String) action.getValue("iconName");
		}
	}
}
