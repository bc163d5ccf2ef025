/*
 * Paints the option pane, its message area and its button area opaque in the shared background
 * color. The bottom matte border adds 20 pixels of background below the buttons, and the message
 * area's border is replaced by an empty one.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.SmartOptionPaneUI;

import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class FlatOptionPaneUI extends SmartOptionPaneUI {
	
	@Override
	protected void installComponents() {
		super.installComponents();
		optionPane.setOpaque(true);
		optionPane.setBackground(Graphe.BACKGROUND);
		optionPane.setBorder(new MatteBorder(0,0,20,0,Graphe.BACKGROUND));
	}
	@Override
	protected Container createMessageArea() {
		JPanel p = (JPanel) super.createMessageArea();
		p.setBorder(new EmptyBorder(0,0,0,0));
		p.setOpaque(true);
		p.setBackground(Graphe.BACKGROUND);
		return p;
	}
	@Override
	protected Container createButtonArea() {
		JPanel p = (JPanel) super.createButtonArea();
		p.setOpaque(true);
		p.setBackground(Graphe.BACKGROUND);
		return p;
	}
	
}
