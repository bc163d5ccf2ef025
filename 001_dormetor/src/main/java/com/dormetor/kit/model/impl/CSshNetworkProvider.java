/*
 * Reads and writes field files on a remote host over SSH, joining the base path, the field's
 * relative path and the file name with slashes. The Network connection is opened on first use by
 * maybeInitSession and then kept for later calls. Both public methods are synchronized, so they
 * use that connection one call at a time. A write first stores the bytes in a local temporary file
 * and uploads that file. Any failure becomes a CException naming the remote path and host.
 */
package com.dormetor.kit.model.impl;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CNetworkProvider;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CDataField;
import com.dormetor.util.Network;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;

public class CSshNetworkProvider implements CNetworkProvider {
	
	String host;
	int port;
	String login;
	String password;
	String path;
	private Network network;
	
	public CSshNetworkProvider(String host, int port, String login, String password, String path) {
		this.host = host;
		this.port = port;
		this.login = login;
		this.password = password;
		this.path = path;
	}
	
	@Override
	public synchronized byte[] readFile(CObject object, CDataField field, String file, ProgressHandler progress) {
		String f = path+"/"+field.getRelativePath()+"/"+file;
		try {
			maybeInitSession();
			return network.readFileSSH(f, progress);
		}
		catch(Exception e) {
			throw new CException("error reading "+f+" on host "+host, e);
		}
	}
	
	private void maybeInitSession() throws Exception {
		if (network == null) {
			network = new Network();
			network.connect(host, port, login, password);
		}
	}

	@Override
	public synchronized void writeField(CObject object, CDataField field, String file, byte[] data, ProgressHandler progress) {
		String f = path+"/"+field.getRelativePath()+"/"+file;
		try {
			File tmpFile = Utilities.getTmpFile(null, file);
			Utilities.writeBytesToFile(data, tmpFile);
			maybeInitSession();
			network.writeFileSSH(tmpFile, f, progress);
		}
		catch(Exception e) {
			throw new CException("error writing "+f+" on host "+host, e);
		}
	}
}
