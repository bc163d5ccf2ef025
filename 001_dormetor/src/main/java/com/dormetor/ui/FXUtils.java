package com.dormetor.ui;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

/**
 * Outils pour les vues JavaFX intégrées dans Swing.
 */
public class FXUtils {

	private static boolean initialized = false;

	/**
	 * Démarre la plate-forme JavaFX (une seule fois), pour que Platform.runLater soit utilisable
	 * avant la création de tout JFXPanel, et la garde en vie quand le dernier JFXPanel se ferme :
	 * sinon les widgets recréés ensuite ne s'afficheraient plus.
	 */
	public static synchronized void init() {
		if (initialized)
			return;
		initialized = true;
		new JFXPanel();
		Platform.setImplicitExit(false);
	}
}
