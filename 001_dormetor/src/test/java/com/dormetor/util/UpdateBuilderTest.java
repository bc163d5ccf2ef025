/*
 * Lays out a gensynd folder holding jar/gensynd.jar and a sibling work folder in a temporary
 * directory, then runs UpdateBuilder's main with work as user.dir. It opens the Windows and Mac
 * update jars written into gensynd and checks that both carry the program bytes and that the
 * version file holds the expected version.
 */
package com.dormetor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UpdateBuilder's main packs ../gensynd/jar/gensynd.jar into the Windows and Mac update jars.
 */
class UpdateBuilderTest {

	/**
	 * JUnit injects a fresh temporary directory into this field for each test.
	 */
	@TempDir
	Path dir;

	@Test
	void buildsBothUpdateJarsAndTheVersionFile() throws Exception {
		Path home = dir.resolve("gensynd");
		Files.createDirectories(home.resolve("jar"));
		byte[] program = "program".getBytes(StandardCharsets.UTF_8);
		Files.write(home.resolve("jar/gensynd.jar"), program);
		Files.createDirectories(dir.resolve("work"));

		String userDir = System.getProperty("user.dir");
		try {
			// user.dir is changed only around main and restored in finally, so later tests see the
			// real working directory.
			System.setProperty("user.dir", dir.resolve("work").toString());
			UpdateBuilder.main(new String[0]);
		} finally {
			System.setProperty("user.dir", userDir);
		}

		try (JarFile win = new JarFile(home.resolve("gensynd-update-win.jar").toFile());
				JarFile mac = new JarFile(home.resolve("gensynd-update-mac.jar").toFile())) {
			assertArrayEquals(program, win.getInputStream(win.getEntry("gensynd.jar")).readAllBytes());
			// The Windows jar holds the program at its root, the Mac jar under Contents/Java.
			assertArrayEquals(program, mac.getInputStream(mac.getEntry("Contents/Java/gensynd.jar")).readAllBytes());
		}
		Properties version = new Properties();
		try (FileInputStream in = new FileInputStream(new File(home.toFile(), "gensynd-update.properties"))) {
			version.load(in);
		}
		assertEquals("2710", version.getProperty("version"));
	}
}
