/*
 * Represents a remote path reached through an SSHSession's SFTP client. A child keeps a link to
 * the SSHPath that listed it. File type comes from one lstat, done on first use and then kept.
 * Listing drops the "." and ".." entries and keeps the server's order. It adds no parent entry and
 * does no sorting.
 */
package com.dormetor.ext.filemanager.core.ssh;

import com.dormetor.ext.filemanager.core.Path;
import com.dormetor.ext.filemanager.core.PathAttributes;
import com.dormetor.ext.filemanager.core.PathFilter;
import com.dormetor.util.Log;
import com.trilead.ssh2.SFTPv3DirectoryEntry;
import com.trilead.ssh2.SFTPv3FileAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SSHPath extends Path {

	private SSHSession session;
	private String path;
	/**
	 * Set to the listing directory for children, and null for paths built with the two-argument
	 * constructor.
	 */
	private SSHPath parent;
	/**
	 * Filled by the first isDirectory call and never refreshed. Because it comes from lstat, a
	 * symbolic link to a directory counts as a file.
	 */
	private SFTPv3FileAttributes atts;

	public SSHPath(SSHSession session, String path) {
		this(session, null, path);
	}

	public SSHPath(SSHSession session, SSHPath parent, String path) {
		try {
			this.session = session;
			this.parent = parent;
			this.path = path;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<SSHPath> ls(PathFilter filter) {
		try {
			// Files, and paths that cannot be stat'ed, give null rather than an empty list.
			if (!isDirectory()) {
				return null;
			}

			List<SSHPath> children = new ArrayList<SSHPath>();
			Vector<SFTPv3DirectoryEntry> entries = session.sftp().ls(path);
			for (SFTPv3DirectoryEntry f : entries) {
				// skip the current and parent directory entries
				if (!f.filename.equals(".") &&
					!f.filename.equals("..")) {
					// Example: listing "/home" with an entry "a" gives a child with path
					// "/home/a".
					SSHPath child = new SSHPath(session, this, path() + "/" + f.filename);
					children.add(child);
				}
			}
			return children;

		} catch (IOException e) {
			Log.error("error retrieving path at "+path, e);
		}
		return null;
	}

	@Override
	public boolean isDirectory() {
		try {
			if (atts==null) {
				atts = session.sftp().lstat(path);
			}
			return atts.isDirectory();
		} catch (Exception e) {
			Log.error("cannot stat "+path(), e);
		}
		// A failed stat reports "not a directory", so ls on such a path gives null.
		return false;
	}

	@Override
	public String name() {
		if (path==null) {
			return null;
		}
		// Takes the text after the last "/": "/home/a" gives "a".
		return path.substring(path.lastIndexOf("/") + 1);
	}

	@Override
	public String path() {
		return path;
	}

	@Override
	public SSHPath parent() {
		return parent;
	}

	@Override
	public PathAttributes attributes() {
		return null;
	}
}
