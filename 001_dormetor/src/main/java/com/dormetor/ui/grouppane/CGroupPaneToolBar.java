/*
 * Shows one button per registered global action on a gradient strip of fixed height.
 * addGlobalAction appends to a lazily created list and calls update(null), which removes all
 * children and rebuilds every button from that list. The group argument only decides whether a
 * repaint follows. Each button leaves its content area unfilled and paints its own pressed
 * gradient and hover outline.
 */
package com.dormetor.ui.grouppane;

import com.dormetor.kit.model.CGroup;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CGroupPaneToolBar extends JPanel {
		
	private List<Action> globalActions;
	private CGroupPane groupPane;
	
	public CGroupPaneToolBar(CGroupPane groupPane) {
		setLayout(new JLayout(JLayout.HORIZONTAL));
		this.groupPane = groupPane;
	}
	@Override public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// Only the height is fixed at 36; the layout keeps control of the width.
		d.height = 36;
		return d;
	}

	@Override public void paintComponent(Graphics g) {

		// When FLAT is off, the gradient runs from the menu color to that color darkened twice.
		UIUtilities.paintGradient(g, getBounds(), Graphe.MENU_COLOR, Graphe.FLAT?Graphe.MENU_COLOR:Graphe.MENU_COLOR.darker().darker(), SwingConstants.HORIZONTAL);
		
	}

	public void update(CGroup g) {
		removeAll();
		if(globalActions!=null) {
			for(Action action : globalActions) {
				JButton button = createButton(action);
				add(button);
			}
		}

		// A null group, as passed by addGlobalAction, returns here without a repaint.
		if(g==null) {
			return;
		}
		repaint();
		
	}
	
	private JButton createButton(Action action) {
		JButton button = new JButton(action) {
				@Override public void paintComponent(Graphics g) {

					// The tube gradient appears only while pressed; the outline shows on rollover,
					// armed or pressed, and both are drawn before the normal label painting.
					if(getModel().isPressed()) {
						UIUtilities.paintTubeGradient(this, g, CGroupPane.START_COLOR, CGroupPane.END_COLOR);
					}

					if(getModel().isRollover() || getModel().isArmed() || getModel().isPressed()) {
						g.setColor(CGroupPane.END_COLOR);
						g.drawRect(0,0, getWidth()-1, getHeight()-1);
					}

					super.paintComponent(g);					
				}
			};
			button.setContentAreaFilled(false);
			button.setIcon((Icon)action.getValue(Action.SMALL_ICON));
			return button;
	}
	
	
	public void addGlobalAction(Action action) {
		
		if(globalActions==null) {
			globalActions = new ArrayList<Action>();
		}
		
		globalActions.add(action);
		
		update((CGroup)null);

	}
}
