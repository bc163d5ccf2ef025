package com.dormetor.ext.filemanager.core.ssh;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SFTPv3Client;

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
		this.ssh.connect();

		boolean auth = this.ssh.authenticateWithPassword(user, password);
		if (!auth) {
			this.ssh.close();
			throw new IOException("cannot connect to " + server);
		}

		this.sftp = new SFTPv3Client(this.ssh);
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
