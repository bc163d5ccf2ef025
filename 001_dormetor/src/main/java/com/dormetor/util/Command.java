/*
 * Opens files, folders and URLs on the desktop, and runs commands locally or over SSH. openDir and
 * openFile first try java.awt.Desktop and build a platform launcher command only when that fails.
 * Each SSH method opens its own trilead Connection and authenticates by password. Only
 * createTunnel leaves its connection open, so the port forwarder can keep running. The only shared
 * state is the set of tunnel ports, which createLocalPort guards with the class lock.
 */
package com.dormetor.util;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Random;

public class Command {

	/**
	 * Ports already handed out by createLocalPort; the set is created lazily and entries are never
	 * removed.
	 */
	private static HashSet<String> localPorts;

	public static void openDir(String dir) {
		if (!openDir16(dir)) {
			openFile(dir);
		}
	}

	private static boolean openDir16(String dir) {
		try {
			Class desktopClass = Class.forName("java.awt.Desktop");
			Method m = desktopClass.getMethod("getDesktop");
			Object desktop = m.invoke(null);
			Method browse = desktopClass.getMethod("browse", new Class[] { URI.class });
			String realDir = dir.startsWith("http") ? dir : ("file://" + dir);
			browse.invoke(desktop, new Object[] { new URI(realDir) });
			Log.trace("openDir using JDesktop on " + dir);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public static void openFile(File file) {
		openFile(file.getAbsolutePath());
	}

	public static void openFile(String file) {
		if (!openFile16(file)) {
			// On Windows the path ends up inside one command string, so it is quoted and its
			// slashes become backslashes; URLs are left alone.
			if (Utilities.isWindows() && !file.startsWith("http")) {
				file = "\"" + file.replace('/', '\\') + "\"";
			}
			openFileOld(file);
		}
	}

	public static boolean openFile16(String file) {
		try {
			Log.trace("essaie d'ouvrir " + file);
			// Dispatches on the lowercased prefix: mailto goes to the mail client, http is browsed
			// after a URL round trip, tel is browsed, and anything else is opened as a local file.
			// Every failure is logged and reported as false.
			if (file.toLowerCase().startsWith("mailto")) {
				Desktop.getDesktop().mail(new URI(file));
			} else if (file.toLowerCase().startsWith("http")) {
				Desktop.getDesktop().browse(new URI(new URL(file).toString()));
			} else if (file.toLowerCase().startsWith("tel")) {
				Desktop.getDesktop().browse(new URI(file));
			} else {
				Desktop.getDesktop().open(new File(file));
			}
			Log.trace("open using JDesktop on " + file);
			return true;
		} catch (Exception e) {
			Log.warning("Impossible d'ouvrir " + file + " avec jdesktop", e);
			return false;
		}
	}

	private static void openFileOld(String file) {
		String command = null;
		try {
			// Picks a launcher per platform. On other systems gnome-open runs right away and
			// command stays null; konqueror is chosen only when that exec throws IOException.
			if (Utilities.isWindowsNT()) {
				command = "rundll32 SHELL32.DLL,ShellExec_RunDLL";
			} else if (Utilities.isWindows98()) {
				command = "start";
			} else if (Utilities.isMac()) {
				command = "open";
			} else {
				try {
					Runtime.getRuntime().exec(new String[] { "gnome-open", file });
				} catch (IOException e) {
					Log.warning("gnome-open not found, try konqueror");
					command = "konqueror";
				}
			}
			Log.trace("Exec command: " + command + " on file " + file);
			Log.log("Ouverture du fichier " + file);
			// fichier déjà ouvert par gnome-open
			if (command == null) {
				return;
			}
			// Windows gets one concatenated string, so the quoting added in openFile survives;
			// elsewhere the array form passes the path as a single argument.
			if (Utilities.isWindows()) {
				Runtime.getRuntime().exec(command + " " + file);
			} else {
				Runtime.getRuntime().exec(new String[] { command, file });
			}
		} catch (IOException e) {
			Log.error("cannot execute " + command, e);
		}
	}

	public static void createTunnel(String host, String user, String password, int localPort, int hostPort) {
		Connection ssh = null;
		// "name:port" splits at the first colon, so "srv:2222" connects to srv on port 2222.
		// Without a colon the library's default port is used.
		if (host.contains(":")) {
			String h = host.substring(0, host.indexOf(":"));
			int p = Integer.parseInt(host.substring(host.indexOf(":") + 1));
			ssh = new Connection(h, p);
		} else {
			ssh = new Connection(host);
		}
		try {
			ssh.connect();
			boolean auth = ssh.authenticateWithPassword(user, password);
			if (!auth) {
				Log.error("ssh on " + host + " doesnt support password authentication");
				ssh.close();
				return;
			}
			Log.trace("create tunnel from " + host + ":" + hostPort + " to 127.0.0.1:" + localPort);
			// On success the connection is left open because the forwarder runs over it; only the
			// failure paths close it.
			ssh.createLocalPortForwarder(localPort, "127.0.0.1", hostPort);
		} catch (IOException e) {
			e.printStackTrace();
			ssh.close();
		}
	}

	public static int createTunnelOnRandomPort(String host, String user, String password, int hostPort) {

		// createTunnel logs its failures instead of throwing, so this port is returned whether or
		// not the tunnel came up.
		int realPort = Integer.parseInt(createLocalPort());
		createTunnel(host, user, password, realPort, hostPort);
		return realPort;
	}

	private static synchronized String createLocalPort() {
		if (localPorts == null) {
			localPorts = new HashSet<String>();
		}
		String port;
		// Redraws until the port is not in localPorts. Only ports handed out here are avoided, not
		// ports in use elsewhere on the machine.
		do {
			// 9000-18999
			port = String.valueOf(9000 + new Random().nextInt(10000));
		} while (localPorts.contains(port));
		localPorts.add(port);
		return port;
	}

	/**
	 * Returns the command's standard output as text, or null when authentication fails or an
	 * IOException occurs. A command with no output gives "".
	 */
	public static String execSSH(String server, String user, String password, String command) {
		Connection ssh = new Connection(server);
		String str = "";
		try {
			ssh.connect();
			boolean auth = ssh.authenticateWithPassword(user, password);
			if (!auth) {
				Log.error("ssh on " + server + " doesnt support password authentication");
				ssh.close();
				return null;
			}
			Session session = ssh.openSession();
			Log.trace("ssh command '" + command + "' on " + server);
			session.execCommand(command);
			int size = session.getStdout().available();
			char[] buffer = new char[255];
			InputStreamReader isr = new InputStreamReader(session.getStdout(), "UTF-8");
			// lecture du flux par blocs de 255 caractères
			while ((size = isr.read(buffer)) != -1) {
				str += new String(buffer, 0, size);
			}

			System.out.println(str);

			isr.close();
			session.close();
			ssh.close();
			return str;

		} catch (IOException e) {
			Log.error("error exec ssh " + command, e);
			ssh.close();

		}
		return null;
	}

	public static void exec(String command) {
		try {
			String osName = System.getProperty("os.name");

			// Only these exact os.name values get a shell prefix. Any other command string is run
			// as given, and Runtime.exec splits it on whitespace.
			if (osName.equals("Windows NT") || osName.equals("Windows XP")) {
				command = "cmd.exe /C " + command;
			} else if (osName.equals("Windows 95") || osName.equals("Windows 98")) {
				command = "command.com /C " + command;
			}
			Log.log("exec command : " + command);
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(command);

			// vide les flux d'erreur et de sortie pour que le processus ne bloque pas
			StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
			StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");

			errorGobbler.start();
			outputGobbler.start();

			// attend que le processus se termine
			proc.waitFor();
			proc.destroy();
		} catch (Throwable t) {
			// Any Throwable, including an interrupted wait, is printed rather than rethrown, so
			// callers cannot tell whether the command ran.
			t.printStackTrace();
		}
	}

	/**
	 * Returns the remote file's raw bytes; failed authentication closes the connection and
	 * surfaces as an IOException carrying the server name.
	 */
	public static byte[] readFileSSH(String server, String user, String password, String file) throws Exception {
		Connection ssh = new Connection(server);
		try {
			ssh.connect();
			boolean auth = ssh.authenticateWithPassword(user, password);
			if (!auth) {
				throw new IOException("cannot connect to " + server);
			}
			Session session = ssh.openSession();
			// The path is single-quoted so that spaces or shell characters in it reach cat as one
			// argument.
			session.execCommand("cat " + shellQuote(file));
			// The loop copies the buffered stdout in 1024-byte blocks until end of stream.
			com.trilead.ssh2.StreamGobbler stdout = new com.trilead.ssh2.StreamGobbler(session.getStdout());
			int size;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while ((size = stdout.read(buffer)) != -1) {
				bytes.write(buffer, 0, size);
			}
			stdout.close();
			bytes.close();
			session.close();
			return bytes.toByteArray();
		} finally {
			// Runs on every path, including the authentication failure thrown above.
			ssh.close();
		}
	}

	public static void quickLook(String file) {
		// Behaves exactly like openFile and has no separate preview mechanism.
		openFile(file);
	}

	private static String shellQuote(String arg) {
		// Each embedded single quote becomes '\'' (close the quote, add an escaped quote, reopen),
		// so it's becomes 'it'\''s'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

}
