/*
 * Callback that a ColorPicker invokes with each picked color, possibly null.
 */
package com.dormetor.ui;

import java.awt.Color;

public interface ColorPickerListener {
	void colorPicked(Color c);
}
