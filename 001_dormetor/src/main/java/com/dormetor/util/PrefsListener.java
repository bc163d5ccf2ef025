/*
 * Callback that Prefs.setValue runs after it stores a key's value.
 */
package com.dormetor.util;

public interface PrefsListener
{
	public void prefsChanged(Prefs prefs, String key);
}
