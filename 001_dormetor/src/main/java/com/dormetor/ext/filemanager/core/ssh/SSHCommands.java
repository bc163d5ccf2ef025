/*
 * Runs SFTP operations over the session's shared client: making directories, creating empty files,
 * and moving files between the local disk and the server. Every public method catches IOException
 * itself. An error is printed, and transfers also show an error dialog, so callers never get an
 * exception. Downloads stream each remote file into a local file. Uploads stream one local file
 * into a newly created remote file. In both, a copy that does not finish is deleted.
 */
package com.dormetor.ext.filemanager.core.ssh;

import com.dormetor.ext.filemanager.core.Path;
import com.dormetor.ui.UIUtilities;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.SFTPv3FileAttributes;
import com.trilead.ssh2.SFTPv3FileHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JPanel;

public class SSHCommands {

	private SSHSession session;
	private SSHPath path;

	public SSHCommands(final SSHSession session, final SSHPath path) {
		this.session = session;
		this.path = path;
	}

	public void mkdir(final String name, final int mode) {
		try {
			// Mode is sent as the Unix permission bits of the new directory, such as 0755.
			this.session.sftp().mkdir(name, mode);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void createFile(final String path, final String fileName) {
		try {
			SFTPv3Client client = this.session.sftp();
			// Path and name are joined directly, so path must end with "/". The handle is closed
			// at once, which leaves an empty file.
			client.closeFile(client.createFile(path + fileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void download(final ArrayList<Path> sourcePaths, final String destinationFolder) {
		try {

			SFTPv3Client client = this.session.sftp();
			SFTPv3FileHandle fileHandler = null;

			for (Path sourcePath : sourcePaths) {
				final String source = sourcePath.path();
				File sourceFile = new File(sourcePath.path());
				// The destination folder and the name are joined with no separator, so the folder
				// must end with one. The name is the last part of the remote path.
				File localFile = new File(destinationFolder + sourceFile.getName());
				// The local stream is opened before the remote file, so the finally block below
				// always has a stream to close.
				FileOutputStream out = new FileOutputStream(localFile);
				boolean done = false;
				try {
					fileHandler = client.openFileRO(source);
					SFTPv3FileAttributes atts = client.stat(source);
					// The copy length comes from a stat of the remote file. The loop reads
					// 1024-byte blocks at offsets 0, 1024, 2048 and so on: a 2500-byte file takes
					// three reads.
					final long len = atts.size;
					final int SIZE = 1024;
					for (long offset_tmp = 0; offset_tmp < len; offset_tmp += SIZE) {
						byte[] data = new byte[SIZE];
						int count = client.read(fileHandler, offset_tmp, data, 0, SIZE);
						if (count != -1) {
							out.write(data, 0, count);
						}
					}
					done = true;
				} finally {
					try {
						if (fileHandler != null && !fileHandler.isClosed()) {
							client.closeFile(fileHandler);
						}
					} finally {
						out.close();
						// A failed copy removes the partial local file so no truncated copy
						// remains. The exception then ends the whole batch, and the files after it
						// are not fetched.
						if (!done) {
							localFile.delete();
						}
					}
				}
			}
			// Only the handle of the last file in the batch decides whether the success dialog is
			// shown.
			if (fileHandler != null && fileHandler.isClosed()) {
				UIUtilities.showInformationDialog(new JPanel(), "Les fichiers ont bien été reçus.");
			}
		} catch (IOException e) {
			e.printStackTrace();
			UIUtilities.showInformationDialog(new JPanel(), "Erreur lors de la réception des fichiers : " + e.getMessage());
		}
	}

	public void upload(final String sourcePath, final String destinationFolder) {
		try {
			SFTPv3Client client = this.session.sftp();
			File sourceFile = new File(sourcePath);

			int bytesRead = 0;
			long offset = 0;
			int SIZE = 1024;
			// The remote file is created in the destination folder, with "/" joining the folder
			// and the name.
			SFTPv3FileHandle fileHandler = client.createFile(destinationFolder + "/" + sourceFile.getName());
			FileInputStream in = null;
			boolean done = false;
			try {
				in = new FileInputStream(sourceFile);
				byte[] data = new byte[SIZE];

				// Reads up to 1024 bytes at a time. The remote offset advances by the number of
				// bytes actually read, so the last short chunk lands right after the data before
				// it.
				while ((bytesRead = in.read(data)) != -1) {
					client.write(fileHandler, offset, data, 0, bytesRead);
					offset += bytesRead;
				}
				done = true;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} finally {
					client.closeFile(fileHandler);
					if (!done) {
						// When the copy did not finish, the remote file is removed after its
						// handle closes, so no partial upload remains.
						client.rm(destinationFolder + "/" + sourceFile.getName());
					}
				}
			}
			if (fileHandler.isClosed()) {
				UIUtilities.showInformationDialog(new JPanel(), "Le fichier " + sourceFile.getName() + " a bien été transmis.");
			}
		} catch (IOException e) {
			e.printStackTrace();
			UIUtilities.showInformationDialog(new JPanel(), "Erreur lors de la transmission du fichier : " + e.getMessage());
		}
	}
}
