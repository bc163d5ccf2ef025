/*
 * Supplies a group-pane view whose left panel is the navigation toolbar restyled for a dark
 * header: transparent, with a white title and back button. It has no right panel and no badge.
 */
package com.dormetor.ui.grouppane;

import com.dormetor.ui.NavigationView;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CGroupPaneNavigationView extends NavigationView implements CGroupPaneView {
	
	private JPanel actionPanel;
	
	public CGroupPaneNavigationView() {
		super();
	}
	
	@Override public Component getLeftPanel() {
		JComponent c = getNavigationToolbar();
		setTopBorderType(TopBorderType.Transparent);
		getTitleLabel().setForeground(Color.white);
		c.setOpaque(false);
		JButton b = getBackButton();
		// Where FlatButtonUI paints this button, the presence of this property adds a translucent
		// dark copy of the text.
		b.putClientProperty("dark", true);
		b.setFocusable(false);
		b.setForeground(Color.white);
		return c;
	}
	
	@Override public Component getRightPanel() {
		return null;
	}


	public Badge getBadge() {
	    return null;
	}
}
