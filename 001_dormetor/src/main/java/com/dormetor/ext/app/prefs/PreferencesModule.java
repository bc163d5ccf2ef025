/*
 * One page of the preferences dialog: a named panel, optionally advanced and locked behind admin
 * mode, that restores settings into the application.
 */
package com.dormetor.ext.app.prefs;

import com.dormetor.ext.app.DormeTor;

import java.awt.Component;

public interface PreferencesModule {

	public abstract String getName();

	public abstract String getDescription();

	public abstract Component getPanel();

	public abstract boolean isAdvanced();

	public abstract void restore(DormeTor app);

}
