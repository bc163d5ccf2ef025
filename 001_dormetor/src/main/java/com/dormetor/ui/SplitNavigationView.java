/*
 * Splits a navigation view into two side-by-side NavigationViews separated by a one-pixel divider.
 * The first panel pushed goes to the left stack and every later push goes to the right; pop only
 * takes from the right, so the left panel stays once it is set.
 */
package com.dormetor.ui;

import com.dormetor.ui.look.SmartSplitPaneUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.border.MatteBorder;

public class SplitNavigationView extends NavigationView {

	private JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	private NavigationView left;
	private NavigationView right;

	public SplitNavigationView() {
		split.setContinuousLayout(true);
		SmartSplitPaneUI ui = new SmartSplitPaneUI() {};
		split.setUI(ui);
		// Paints the divider outline, then fills its top 36 pixels with the menu colour brightened
		// by a factor of 1.2.
		ui.getDivider().setBorder(new MatteBorder(1,1,1,1,Color.lightGray) {
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				super.paintBorder(c, g, x, y, width, height);
				g.setColor(UIUtilities.brighter(Graphe.MENU_COLOR, 1.2));
				g.fillRect(x,y,width,36);				
			}
		});
		split.setDividerSize(1);
		split.setBorder(null);
		
		left = new NavigationView();
		left.setTopBorderType(NavigationView.TopBorderType.Flat);
		right = new NavigationView();
		right.setTopBorderType(NavigationView.TopBorderType.Flat);
		
		split.setLeftComponent(left);
		split.setRightComponent(right);
		
		// Clears any children left by the superclass so that the split alone fills the center.
		removeAll();
		add(split, BorderLayout.CENTER);
	}

	public void push(NavigationPanel panel) {
		if(left.getStack().size()==0) {
			left.push(panel);
		} else {
			right.push(panel);
		}
	}
	
	public NavigationPanel pop() {
		// Pops from the right view even when it is empty; the left view is never popped here.
		return right.pop();
	}
	
}
