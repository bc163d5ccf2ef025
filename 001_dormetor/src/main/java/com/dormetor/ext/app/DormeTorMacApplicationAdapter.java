package com.dormetor.ext.app;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Action;

/**
 * Branche le menu application de macOS (A propos, Préférences, Quitter) et l'ouverture de
 * fichiers sur le programme DormeTor en cours. Appelé par DormeTor une fois la fenêtre créée.
 */
class DormeTorMacApplicationAdapter {

	public static void register() {
		final DormeTor app = DormeTor.getInstance();
		Desktop desktop = Desktop.getDesktop();
		// Without the matching misc action, macOS keeps its own about and preferences items.
		final Action about = app.getMiscAction(DormeTor.ABOUT_ACTION);
		if (about != null && desktop.isSupported(Desktop.Action.APP_ABOUT))
			desktop.setAboutHandler(e -> about.actionPerformed(new ActionEvent(app.getFrame(), ActionEvent.ACTION_PERFORMED, null)));
		final Action prefs = app.getMiscAction(DormeTor.PREFS_ACTION);
		if (prefs != null && desktop.isSupported(Desktop.Action.APP_PREFERENCES))
			desktop.setPreferencesHandler(e -> prefs.actionPerformed(new ActionEvent(app.getFrame(), ActionEvent.ACTION_PERFORMED, null)));
		// Same rule as closing the window: quit() saves the prefs and may refuse.
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER))
			desktop.setQuitHandler((e, response) -> {
				if (app.quit())
					response.performQuit();
				else
					response.cancelQuit();
			});
		if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE))
			desktop.setOpenFileHandler(e -> {
				for (File file : e.getFiles())
					app.onFileDropped(file.getAbsolutePath());
			});
	}
}
