/*
 * Packages update files into two jar archives, one laid out for Windows and one for the macOS
 * application bundle, then writes a version number into a properties file beside them. The
 * constructor opens both jar streams at once, and each addFile call writes the same file into
 * both. build closes both streams and then writes the version file, so every add must come before
 * build. setJava16 changes only the Mac paths of files added after it is set.
 */
package com.dormetor.util;

import com.dormetor.util.update.Update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class UpdateBuilder {
	private File home;
	private String program;
	private File winFile;
	private File macFile;
	private JarOutputStream winJar;
	private JarOutputStream macJar;
	
	public UpdateBuilder(File home, String program) throws IOException {
		this.home = home;
		this.program = program;
		// Both archives are created under home as soon as the builder exists, named from program,
		// e.g. gensynd-update-win.jar.
		winFile = new File(home, program + "-update-win.jar");
		winJar = new JarOutputStream(new FileOutputStream(winFile));

		macFile = new File(home, program + "-update-mac.jar");
		macJar = new JarOutputStream(new FileOutputStream(macFile));
	}

	public void addFile(String path, File file) throws IOException {
		System.out.println("UpdateBuilder: adding file " + file + " under path '" + path + "'");
		// A null path puts the file at the archive root; otherwise a slash is appended. So path
		// "lib" with file a.jar gives the Windows entry lib/a.jar and, with java16 false, the Mac
		// entry Contents/Java/lib/a.jar.
		path = (path == null ? "" : path + "/");
		addWindowsFile(path, file);
		
		if (java16)
			addMacFile("Contents/Resources/Java/" + path, file);
		else
			addMacFile("Contents/Java/" + path, file);
	}

	public void addWindowsFile(String path, File file) throws IOException {
		// A slash is added only when missing, so direct callers may pass "lib" or "lib/"; a null
		// or empty path puts the entry at the root.
		if (path != null && path.length() > 0 && !path.endsWith("/"))
			path += "/";
		winJar.putNextEntry(new ZipEntry(path + file.getName()));
		FileInputStream is = new FileInputStream(file);
		Update.copyStream(is, winJar);
		is.close();
	}

	public void addMacFile(String path, File file) throws IOException {
		if (path != null && path.length() > 0 && !path.endsWith("/"))
			path += "/";
		macJar.putNextEntry(new ZipEntry(path + file.getName()));
		FileInputStream is = new FileInputStream(file);
		Update.copyStream(is, macJar);
		is.close();
	}
	
	/**
	 * The version string is stored under the key version in <program>-update.properties; the jars
	 * accept no more entries after this.
	 */
	public void build(String version) throws IOException {
		winJar.close();
		System.out.println("UpdateBuilder: file " + winFile + " created");

		macJar.close();
		System.out.println("UpdateBuilder: file " + macFile + " created");
		
		Properties props = new Properties();
		props.put("version", version);
		File versionFile = new File(home, program + "-update.properties");
		FileOutputStream os = new FileOutputStream(versionFile);
		try {
			props.store(os, program + " update properties file");
		}
		finally {
			os.close();
		}

		System.out.println("UpdateBuilder: version file " + versionFile + " created, version=" + version);
	}
	
	private boolean java16 = false;
	
	public void setJava16(boolean java16) {
		this.java16 = java16;
	}
	
	public static void main(String[] args) {
		try {
			File home = new File(System.getProperty("user.dir") + "/../gensynd").getCanonicalFile();
			
			UpdateBuilder ub = new UpdateBuilder(home, "gensynd");
			ub.addFile(null, new File(home, "jar/gensynd.jar"));
			ub.build("2710");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
