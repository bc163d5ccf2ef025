package com.dormetor.util.update;

import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Client side of the updates built by UpdateBuilder: url holds <appId>-update.properties (key
 * "version") beside <appId>-update-win.jar and <appId>-update-mac.jar.
 */
public class Update {

	/**
	 * Reads the available version at url and compares it with the first number of version (for
	 * example "42 (omnikit version 7)"). When it is newer, the jar of this platform (mac on a Mac,
	 * win elsewhere) is downloaded and unpacked into home, its entry paths being relative to home,
	 * then command is started in home. Returns true when the program is up to date, false when an
	 * update was installed and the program restarted.
	 */
	public static boolean runUpdate(String appId, URL url, String version, String home, String command) throws IOException {
		String base = url.toExternalForm();
		if (!base.endsWith("/"))
			base += "/";
		Properties props = new Properties();
		try (InputStream in = new URL(base + appId + "-update.properties").openStream()) {
			props.load(in);
		}
		int available = Integer.parseInt(props.getProperty("version").trim());
		int current = Integer.parseInt(version.trim().split("\\D", 2)[0]);
		Log.log("mise à jour : version " + current + ", version disponible " + available);
		if (available <= current)
			return true;

		File jar = Utilities.wget(new URL(base + appId + "-update-" + (Utilities.isMac() ? "mac" : "win") + ".jar"));
		try (ZipFile zip = new ZipFile(jar)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(home, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (InputStream is = zip.getInputStream(entry); OutputStream os = new FileOutputStream(file)) {
					copyStream(is, os);
				}
			}
		}
		jar.delete();
		Log.log("mise à jour " + available + " installée dans " + home + ", lancement de " + command);
		Runtime.getRuntime().exec(command, null, new File(home));
		return false;
	}

	/**
	 * Copies everything from is to os; neither stream is closed, so os can go on with other
	 * entries.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1)
			os.write(buffer, 0, n);
	}
}
