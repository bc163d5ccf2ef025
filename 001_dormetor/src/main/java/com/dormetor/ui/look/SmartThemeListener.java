/*
 * Single-method callback interface for reacting to a theme change; it carries no theme data.
 */
package com.dormetor.ui.look;

public interface SmartThemeListener {

	public void themeChanged();

}
