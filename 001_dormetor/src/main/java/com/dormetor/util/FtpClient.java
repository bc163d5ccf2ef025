/*
 * Uploads local files to an FTP server through the Apache Commons Net client held in one field.
 * Callers connect first, which logs in and switches to passive mode. They may then change
 * directory and upload with put. Disconnect drops the client, so every later cd or put fails as
 * not connected. Errors from each step surface as the unchecked FtpException, and an optional
 * listener receives byte counts while a file is sent.
 */
package com.dormetor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpClient {

	private FTPClient ftp;
	public FtpClient() {
		ftp = new FTPClient();
	}

	public void connect(String server, String user, String password) throws FtpException {
		try {
			// Any failure in this block, including the two explicit ones below, is caught and
			// rethrown as "error connecting to". The specific exception is kept as the cause.
			ftp.connect(server);
			if (!ftp.isConnected())
				throw new FtpException(new StringBuilder("cannot connect to ").append(server).toString());
			if (!ftp.login(user, password))
				throw new FtpException("invalid user/password");
			ftp.enterLocalPassiveMode();
		} catch (Exception ex) {
			throw new FtpException(new StringBuilder("error connecting to ").append(server).toString(), ex);
		}
	}

	public void disconnect() throws FtpException {
		try {
			if (this.ftp != null && this.ftp.isConnected())
				this.ftp.disconnect();
		} catch (Exception ex) {
			throw new FtpException("error disconnecting", ex);
		} finally {
			// Cleared on success and on failure alike, so later calls see this instance as not
			// connected.
			this.ftp = null;
		}
	}

	public void cd(String directory) {
		if (this.ftp == null || !this.ftp.isConnected()) 
			throw new FtpException("cannot cd, not connected");
		try {
			boolean changeOk = this.ftp.changeWorkingDirectory(directory);
			if (!changeOk)
				throw new FtpException(new StringBuilder("cannot change to directory ").append(directory).toString());
		} catch (IOException ex) {
			throw new FtpException(new StringBuilder("error changing to directory ").append(directory).toString(), ex);
		}
	}
	
	public void put(String remoteFile, File localFile) {
		put(remoteFile, localFile, null);
	}

	public void put(String remoteFile, File localFile, final FtpListener listener) {
		if (this.ftp == null || !this.ftp.isConnected()) 
			throw new FtpException("cannot put, not connected");
		try {
			InputStream is = null;
			if (listener != null) {
				// The length is read once before the upload and is passed as max to every progress
				// call. For a 10-byte file sent in one chunk, the listener gets (file, 10, 10).
				long size = localFile.length();
				is = new MonitoredInputStream(new FileInputStream(localFile), size) {
					@Override
					public void progress(long size, long max) {
						listener.ftpProgress(localFile, size, max);
					}
				};
			}
			else {
				is = new FileInputStream(localFile);
			}
			try {
				// Binary mode sends the bytes unchanged, and it is set again before each upload.
				this.ftp.setFileType(FTP.BINARY_FILE_TYPE);
				if (!this.ftp.storeFile(remoteFile, is))
					throw new FtpException(new StringBuilder("server refused ").append(remoteFile).toString());
			} finally {
				// Closes the stream, and with it the file, whether or not the server accepted the
				// upload.
				is.close();
			}
		} catch (Exception ex) {
			throw new FtpException(new StringBuilder("error put ").append(localFile).append(" to ").append(remoteFile).toString(), ex);
		}
	}

	public void get(String remoteFile, File localFile) {
		throw new NullPointerException("not implemented");
	}

	public class FtpException extends RuntimeException {
		public FtpException(String msg) {
			super(msg);
		}
		
		public FtpException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}
	
	public interface FtpListener {
		void ftpProgress(File file, long size, long max);
	}
	
	private abstract class MonitoredInputStream extends InputStream {
		private InputStream is;
		private long sizeInBytes;
		private long done = 0;
		
		public MonitoredInputStream(InputStream is, long sizeInBytes) {
			this.is = is;
			this.sizeInBytes = sizeInBytes;
		}
		
		@Override
		public int read() throws IOException {
			return is.read();
		}
		
		@Override
		public void close() throws IOException {
			is.close();
		}
		
		public abstract void progress(long done, long max);
		 
		/**
		 * Only this bulk read reports progress. It adds each chunk to the running total before
		 * reporting it, and end of stream reports nothing.
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int read = is.read(b, off, len);
			if (read != -1) {
				this.done += read;
				progress(this.done, sizeInBytes);
			}
			return read;
		}
	}
}
