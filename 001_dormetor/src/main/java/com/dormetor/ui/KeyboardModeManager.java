package com.dormetor.ui;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

/**
 * Keyboard typing mode shared by the text fields: insert, or replace (overwrite) the character at
 * the caret. The Insert key switches from one to the other.
 */
public class KeyboardModeManager {

	public static enum KeyboardMode { INSERT, REPLACE }

	private KeyboardMode mode = KeyboardMode.INSERT;

	public KeyboardModeManager() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
			if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_INSERT) {
				setMode(isReplace() ? KeyboardMode.INSERT : KeyboardMode.REPLACE);
			}
			return false;
		});
	}

	public void setMode(KeyboardMode mode) {
		this.mode = mode;
	}

	public boolean isReplace() {
		return mode == KeyboardMode.REPLACE;
	}
}
