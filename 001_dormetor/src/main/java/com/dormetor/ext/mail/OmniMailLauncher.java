package com.dormetor.ext.mail;

import javafx.application.Application;

/**
 * Main class of OmniMail: a main class that extends Application, with JavaFX on the class path,
 * stops with "JavaFX runtime components are missing".
 */
public class OmniMailLauncher {

	public static void main(String[] args) {
		Application.launch(OmniMail.class, args);
	}
}
