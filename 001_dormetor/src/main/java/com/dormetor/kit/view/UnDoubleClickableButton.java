/*
 * Adds nothing to JButton beyond implementing UnDoubleClickable; both constructors only pass text
 * or an icon to JButton.
 */
package com.dormetor.kit.view;

import com.dormetor.ui.UnDoubleClickable;

import javax.swing.Icon;
import javax.swing.JButton;

public class UnDoubleClickableButton extends JButton implements UnDoubleClickable {

	public UnDoubleClickableButton(String text) {
		super(text);
	}

	public UnDoubleClickableButton(Icon icon) {
		super(icon);
	}
	
}
