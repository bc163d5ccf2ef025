/*
 * Opens one password-authenticated SSH connection and the one SFTP client that all SSHPath and
 * SSHCommands objects share. The connection and login happen in the constructor. sftp() can be
 * used right after construction, and close() must be called when the work is done.
 */
package com.dormetor.ext.filemanager.core.ssh;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.File;
import java.io.IOException;

public class SSHSession {

	private Connection ssh;
	private SFTPv3Client sftp;
	private String server;
	private String user;

	public SSHSession(String server, String user, String password) throws IOException {
		this(server, user, password, 22);
	}

	public SSHSession(String server, String user, String password, int port) throws IOException {
		this.server = server;
		this.user = user;
		this.ssh = new Connection(server, port);
		// The server's host key must be listed in the user's known_hosts, as for Network's
		// sessions; the password is sent only after it is accepted.
		File file = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
		final KnownHosts knownHosts = file.exists() ? new KnownHosts(file) : new KnownHosts();
		// known_hosts lists non-default ports as "[host]:port". Port 2222 on host h is looked up
		// as "[h]:2222", and port 22 as plain "h".
		final String host = port == 22 ? server : "[" + server + "]:" + port;
		this.ssh.connect(new ServerHostKeyVerifier() {
			public boolean verifyServerHostKey(String hostname, int p, String algorithm, byte[] key) throws Exception {
				// With no known_hosts file the key database is empty, so no key can be accepted
				// and the connection is refused.
				return knownHosts.verifyHostkey(host, algorithm, key) == KnownHosts.HOSTKEY_IS_OK;
			}
		});

		boolean auth = this.ssh.authenticateWithPassword(user, password);
		if (!auth) {
			// The connection is closed before the error is thrown, so a failed login leaves no
			// open socket.
			this.ssh.close();
			throw new IOException("cannot connect to " + server);
		}

		// Opened once here. Every caller of sftp() shares it until close().
		this.sftp = new SFTPv3Client(this.ssh);
	}

	/**
	 * Closes the SFTP client, then the SSH connection.
	 */
	public void close() {
		this.sftp.close();
		this.ssh.close();
	}

	public SFTPv3Client sftp() {
		return this.sftp;
	}

	public String getServer() {
		return server;
	}

	public String getUser() {
		return user;
	}
}
