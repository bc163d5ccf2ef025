/*
 * Toggle-button delegate that reuses SmartButtonUI painting; createUI is the static factory
 * Swing's UIManager calls reflectively.
 */
package com.dormetor.ui.look;

import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.plaf.ComponentUI;

public class SmartToggleButtonUI extends SmartButtonUI {
	public SmartToggleButtonUI(JToggleButton b) {
		super(b);
	}

	public static ComponentUI createUI(JComponent b) {
		// The cast rejects any component that is not a JToggleButton with ClassCastException.
		return new SmartToggleButtonUI((JToggleButton) b);
	}
}
