/*
 * Builds a panel with a top row of action buttons (optionally icon-only) and an optional bottom
 * bar holding up to two buttons, and keeps the Actions behind them in sync with the panel's
 * enabled state. Top actions pass through updateAction, which picks an icon variant for the
 * current IconStyle, then through createButtonForAction, which builds the button and records the
 * action in actions. topActions keeps only top actions, so setIconStyle can rebuild that row. The
 * bottom bar is attached to the panel only on the first addAction call.
 */
package com.dormetor.ui;

import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.border.DropShadowBorder;

/**
 * ActionPanel is a component that displays buttons to execute Actions.
 * It is a JPanel with 2 sets of buttons:
 * <ul>
 * 	<li>Top buttons, optionally shown as icons</li>
 *  <li>Bottom buttons</li>
 * </ul>
 *  
 */
public class ActionPanel extends JPanel {
	
	/**
	 * Action property key holding the resource path of the icon that updateAction loads.
	 */
	public static final String ICON_NAME = "iconName";
	public static final String AUX_ACTION = "auxAction"; // java.lang.Boolean
	/**
	 * Action property key under which updateAction stores a rollover Image for BRIGHT style;
	 * createButtonForAction reads it back.
	 */
	private static final String ROLLOVER_ICON = "rollover-icon";

	public enum IconStyle {NORMAL, BRIGHT, DARK }
	
	/**
	 * Non-final and static, so a change applies only to panels constructed afterwards.
	 */
	public static IconStyle DEFAULT_ICON_STYLE = IconStyle.NORMAL;
	
	// Normal icons by default
	protected IconStyle iconStyle = DEFAULT_ICON_STYLE;
	
	/**
	 * Holds topButtons, then any search field and top-right component, laid out horizontally and
	 * centred.
	 */
	private JPanel topPanel;
	protected JPanel topButtons;
	private JPanel bottomButtons;
	private Component topRightComponent;
	
	private boolean hideable = false;
	private boolean flat;
	/**
	 * Every action that got a button, top or bottom; setEnabled walks this list.
	 */
	private List<Action> actions;
	/**
	 * Top actions in insertion order, replayed by setIconStyle.
	 */
	private List<Action> topActions;
	private boolean useIcons = false;
	
	private SearchField search;

	public ActionPanel(String title) {
        this(false);
        setBorder(UIUtilities.createRoundTitledBorder(title));
    }
	
	public ActionPanel() {
		this(false);
	}

	/**
	 * With useIcons the top buttons keep their own widths and are centred; without it
	 * JLayout.EXPAND is used for them.
	 */
	public ActionPanel(boolean useIcons) {
		super();
		this.useIcons = useIcons;
		topPanel = new JPanel();
		topPanel.setOpaque(false);
		
		topPanel.setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER));
		// shadow hack
		topPanel.setBorder(new EmptyBorder(
				0,
				0,
				0,
				new DropShadowBorder(Color.black, 4).getBorderInsets(null).right));
		
		topButtons = new JPanel();
		topButtons.setOpaque(false);
		topButtons.setLayout(new JLayout(JLayout.HORIZONTAL, useIcons ? JLayout.CENTER : JLayout.EXPAND));
		
		bottomButtons = new JPanel();
		
		// With exactly two bottom buttons, focus starts and defaults on the first one added and
		// ends on the second; otherwise container order applies.
		ContainerOrderFocusTraversalPolicy fp = new ContainerOrderFocusTraversalPolicy() {
			@Override
			public Component getDefaultComponent(Container aContainer) {
				if (bottomButtons.getComponentCount() == 2)
					return bottomButtons.getComponent(0 );
				return super.getDefaultComponent(aContainer);
			}
			@Override
			public Component getFirstComponent(Container aContainer) {
				if (bottomButtons.getComponentCount() == 2)
					return bottomButtons.getComponent(0 );
				return super.getFirstComponent(aContainer);
			}
			@Override
			public Component getLastComponent(Container aContainer) {
				if (bottomButtons.getComponentCount() == 2)
					return bottomButtons.getComponent(1);
				return super.getLastComponent(aContainer);
			}
		};
		
		// Making the bottom bar a policy provider keeps the two-button focus rule inside that bar.
		bottomButtons.setFocusTraversalPolicy(fp);
		bottomButtons.setFocusTraversalPolicyProvider(true);
		
		bottomButtons.setOpaque(false);
		bottomButtons.setBorder(new EmptyBorder(1, 4, 4, 4));
		bottomButtons.setLayout(new BorderLayout());
		
		topPanel.add(topButtons);

		actions = new ArrayList<Action>();
		topActions = new ArrayList<Action>();
		
		setLayout(new BorderLayout(0, 0));
		setOpaque(false);

		add(topPanel, BorderLayout.NORTH);
	}
	
	/**
	 * Recorded after the button is built, so setIconStyle can recreate the button later.
	 */
	public void addTopAction(Action action) {
		addTopActionImpl(action);
		topActions.add(action);
	}
	
	private void addTopActionImpl(Action action) {
		updateAction(action);
		topButtons.add(createButtonForAction(action));
	}

	public void updateAction(Action action) {
		updateAction(action, iconStyle);
	}
		
	/**
	 * Static so actions shown elsewhere can be styled the same way; it only sets SMALL_ICON and,
	 * for BRIGHT, ROLLOVER_ICON.
	 */
	public static void updateAction(Action action, IconStyle style) {
		String iconName = (String) action.getValue(ICON_NAME);
		// An action counts as primary unless AUX_ACTION is set to something other than the
		// Boolean.TRUE instance, which is compared by identity.
		boolean primary = true;
		if (action.getValue(AUX_ACTION) != null)
			primary = action.getValue(AUX_ACTION) == Boolean.TRUE;
		boolean isContrast = style != IconStyle.NORMAL;
		if (iconName != null) {
			Image img = Resources.getImage(iconName);
			if (primary && isContrast) {
				// The variant name swaps ".png" for "-contrast.png", so "img/save.png" looks up
				// "img/save-contrast.png".
				Image contrastImage = Resources.getImage(iconName.replace(".png", "-contrast.png"));
				if (contrastImage != null) {
					if (style == IconStyle.DARK)
						contrastImage = UIUtilities.createGrayImage(contrastImage, 0.5f);
					img = contrastImage;
					if (style == IconStyle.BRIGHT)
						action.putValue(ROLLOVER_ICON, Resources.getImage(iconName.replace(".png", "-rollover.png")));
				} else {
					// Without a contrast variant the normal image is passed to createGrayImage
					// with 0.3 for DARK or 10.0 for BRIGHT.
					if (style == IconStyle.DARK)
						img = UIUtilities.createGrayImage(img, 0.3f);
					else if (style == IconStyle.BRIGHT)
						img = UIUtilities.createGrayImage(img, 10.0f);
					
				}
			}
			// SMALL_ICON is set only when ICON_NAME is present; otherwise the action's icon is
			// left unchanged.
			action.putValue(Action.SMALL_ICON, new ImageIcon(img));
		}
	}

	public JPanel getTopButtonsPanel() {
		return topButtons;
	}
	
	public void setTopButtonsVisible(boolean visible) {
		// Re-adding only when detached avoids adding topButtons twice; a re-added row goes after
		// the other topPanel children.
		if (visible && topButtons.getParent() != topPanel)
			topPanel.add(topButtons);
		else if (!visible)
			topPanel.remove(topButtons);
		revalidate();
		repaint();
	}

	public JPanel getTopPanel () {
		return topPanel;
	}

	/**
	 * Takes topPanel back from another container it was moved into; it expects topPanel to have a
	 * parent and throws NullPointerException if it has none.
	 */
	public void regetTopPanel() {
		if (topPanel.getParent() != this) {
			topPanel.getParent().remove(topPanel);
			add(topPanel, BorderLayout.NORTH);
		}
	}
	
	public JPanel getBottomButtonsPanel() {
		return bottomButtons;
	}
	
	public void addTopComponent(Component c) {
		addTopComponent(c, false);
	}
	
	public void addTopComponent(Component c, boolean expand) {
		addTopComponent(c, -1, expand);
	}
	
	public void addTopComponent(Component c, int index) {
		addTopComponent(c, index, false);
	}
	
	/**
	 * The Boolean constraint is JLayout's expand flag; index -1 appends to the end of the row.
	 */
	public void addTopComponent(Component c, int index, boolean expand) {
		topButtons.add(c, Boolean.valueOf(expand), index);
	}
	
	/**
	 * The old component is removed only while still attached; no revalidate follows.
	 */
	public void setTopRightComponent(Component c) {
		if (topRightComponent != null && topRightComponent.getParent() != null)
			topPanel.remove(topRightComponent);
		this.topRightComponent = c;
		if (c != null) {
			topPanel.add(c);
		}
	}
	
	/**
	 * The first button added goes EAST and the second goes WEST, so the earlier button sits on the
	 * right.
	 */
	public JButton addAction(Action action) {
		
		if (bottomButtons.getParent() == null)
			add(bottomButtons, BorderLayout.SOUTH);
		
		boolean alreadyOne = bottomButtons.getComponentCount() == 1;
		
		JButton button = createButtonForAction(action);
		// Swing client property that asks the look and feel for a textured button style.
		button.putClientProperty("JButton.buttonType", "textured");
		bottomButtons.add(button, alreadyOne ? BorderLayout.WEST : BorderLayout.EAST);
		revalidate();
		repaint();
		return button;
	}
	
	public SearchField createSearch() {
		return createSearch(false);
	}
	
	public SearchField createSearch(boolean expanded) {
        search = new SearchField();
        if (expanded) {
            topPanel.add(Box.createHorizontalStrut(10));
            topPanel.add(search);
        } else {
            // Without expansion, an empty component with expand=true fills the space before the
            // field, pushing it to the right; each call adds new components and replaces the
            // stored search reference.
            topPanel.add(new JComponent() {}, Boolean.valueOf(true));
            topPanel.add(search);
        }
        return search;
    }
	
	public SearchField getSearchField() {
        return search;
    }
	
	// Can be overriden
	protected JButton createBasicButton() {
		return new JButton("");
	}
	
	/**
	 * A button from createBasicButton is kept only when useIcons is true; otherwise
	 * UIUtilities.createNiceButton supplies it.
	 */
	private JButton createButtonForAction(Action action) {
		JButton button = createBasicButton();
		UIUtilities.registerCustomFocusManager(button);
		if (!useIcons)
			button = UIUtilities.createNiceButton();
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setAction(action);
		button.setOpaque(false);
		if (useIcons) {
			UIUtilities.configureButton(button);
			if (action.getValue(ROLLOVER_ICON) != null)
				button.setRolloverIcon(new ImageIcon((Image) action.getValue(ROLLOVER_ICON)));
		}
		if (Graphe.FLAT) {
			button.setContentAreaFilled(false);
			button.setForeground(Graphe.MENU_COLOR);
			button.putClientProperty("highlight", Boolean.TRUE);
			button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		// Every created button adds its action here, both on the top row and on the bottom bar.
		actions.add(action);
		
		return button;
	}

	/**
	 * Buttons take their enabled state from their Action, so toggling each recorded action also
	 * enables or disables its buttons.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = actions.size() - 1; i >= 0; i--) {
			Action action = actions.get(i);
			action.setEnabled(enabled);
		}
	}
	
	/**
	 * Empties the whole actions list, including top actions, so setEnabled stops reaching them;
	 * topActions is unchanged.
	 */
	public void removeAllActions() {
		bottomButtons.removeAll();
		actions.clear();
		revalidate();
		repaint();
	}
	
	/**
	 * Removes every top-row component but keeps topActions, so a later setIconStyle brings the
	 * action buttons back.
	 */
	public void removeCActions() {
		for (int i = topButtons.getComponentCount()-1; i >=0; i--) {
			Component c = topButtons.getComponent(i);
			topButtons.remove(c);
		}
	}
	
	public IconStyle getIconStyle() {
		return iconStyle;
	}
	
	/**
	 * Rebuilds the top row from topActions with the new style; components added through
	 * addTopComponent are dropped.
	 */
	public void setIconStyle(IconStyle iconStyle) {
		this.iconStyle = iconStyle;
		topButtons.removeAll();
		for (Action action : topActions) {
			addTopActionImpl(action);
		}
	}
	
	public void setFlat(boolean flat) {
		this.flat = flat;
	}

	public boolean isFlat() {
		return flat;
	}
	
	/**
	 * Expects topButtons to still use a JLayout.
	 */
	public void setTopButtonsGap(int gap) {
		((JLayout) topButtons.getLayout()).setGap(gap);
	}
	
	public boolean isHideable() {
		return hideable;
	}
	
	public void setHideable(boolean hideable) {
		this.hideable = hideable;
	}
	
	/**
	 * A hideable panel collapses to zero size while it is disabled.
	 */
	@Override
	public Dimension getPreferredSize() {
		if (hideable && !isEnabled())
			return new Dimension(0,0);
		else
			return super.getPreferredSize();
	}
	
}
