/*
 * A command-line tool that assembles an update package named compta in the working directory's
 * update folder. The package holds the application jar, a library jar and macOS bundle resources,
 * and is labelled with the revision read from the built jar.
 */
package com.dormetor.compta.misc;

import com.dormetor.util.Resources;
import com.dormetor.util.UpdateBuilder;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarFile;

public class OmniComptaUpdateBuilder
{
	private static String getVersion()
	{
		// Reads the revision property from version.properties inside jar/compta.jar. Any failure,
		// such as a missing jar or entry, returns null, which main passes to build unchanged.
		try (JarFile jar = new JarFile(new File(System.getProperty("user.dir") + "/jar/compta.jar"));
			InputStream in = jar.getInputStream(jar.getEntry("version.properties")))
		{
			Properties vp = new Properties();
			vp.load(in);
			String version = vp.getProperty("revision");
			in.close();
			return version;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void main(String[] args)
	{
		try
		{
			UpdateBuilder builder = new UpdateBuilder(new File(System.getProperty("user.dir") + "/update"), "compta");
			builder.addFile(".", Resources.getFile("jar/compta.jar"));
			builder.addFile("lib", Resources.getFile("../calm/jar/calm.jar"));
			builder.addMacFile("Contents/Resources", Resources.getFile("./install/mac/OmniCompta.app/Contents/Resources/omnicompta.icns"));
			builder.addMacFile("Contents", Resources.getFile("./install/mac/OmniCompta.app/Contents/Info.plist"));
			builder.build(getVersion());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
