/*
 * Swing action that opens the preferences dialog. The first call builds one PreferencesPanel,
 * optionally drops its left column, and hands it each module from getModules. If no module is
 * advanced, it also hides the admin lock. Later calls only redisplay that same panel. Subclasses
 * supply modules, admin permission and dialog size by overriding the protected and public hooks,
 * and restore forwards the application to every module.
 */
package com.dormetor.ext.app.prefs;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.ext.app.prefs.module.AppearanceModule;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class PreferencesAction extends AbstractAction {

	protected PreferencesPanel panel;

	/**
	 * Read only when the panel is first built, so calling setLeftVisible after the first
	 * actionPerformed has no effect.
	 */
	private boolean leftVisible = true;

	PreferencesModule[] modules;

	public PreferencesAction() {
		super("Préférences...", Resources.getIcon("img/edit.png"));
		// getModules runs inside this constructor, so an override executes before any subclass
		// field initializers have run.
		this.modules = getModules();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (panel == null) {
			panel = new PreferencesPanel(this);
			if (!this.leftVisible) {
				// Child 0 is the left column (module list plus lock), because the panel
				// constructor adds it before the right column.
				panel.remove(0);
			}
			boolean hasAdvanced = false;
			for (PreferencesModule module : modules) {
				panel.addModule(module);
				hasAdvanced |= module.isAdvanced();
			}
			// Sans module avancé, le verrou d'administration est masqué
			if (!hasAdvanced){
				panel.setAuthenticationVisible(false);
			}
		}
		panel.display();
	}

	public void setLeftVisible(boolean leftVisible) {this.leftVisible = leftVisible;}

	/**
	 * Asked by the panel each time the lock is opened; returning false keeps advanced pages
	 * locked.
	 */
	protected boolean isAdminAllowed() {
		return true;
	}

	protected PreferencesModule[] getModules(){
		return new PreferencesModule[] 
				{
				    new AppearanceModule(
				    	new String[0],
				    	new Color[]{
				    		new Color(242, 239, 229),new Color(158, 115, 152),Color.LIGHT_GRAY,Color.LIGHT_GRAY,Color.LIGHT_GRAY,Color.LIGHT_GRAY,Color.LIGHT_GRAY,new Color(214, 238, 209)
				    	}
				    )
				};
	}

	public boolean isAllowed(PreferencesModule module) {
		return true;
	}


	/**
	 * Applied to the dialog after pack, so it replaces the packed size.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(720, 600);
	}

	/**
	 * Works on the modules created at construction, so it does not require the dialog to have been
	 * shown.
	 */
	public void restore(DormeTor app){
		for(PreferencesModule module:modules){
			module.restore(app);
		}
	}

}
