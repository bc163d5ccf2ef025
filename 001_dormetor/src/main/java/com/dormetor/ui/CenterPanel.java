/*
 * Transparent panel that places one given child using a CenterLayout.
 */
package com.dormetor.ui;

import java.awt.Component;

import javax.swing.JPanel;

public class CenterPanel extends JPanel {

	public CenterPanel(Component child) {
		setLayout(new CenterLayout());
		setOpaque(false);
		add(child);
	}
}
