/*
 * Shows a remote SSH directory tree in a window with caller-supplied buttons and a cancel button,
 * and passes uploads and downloads to SSHCommands. The session and path are fixed when the object
 * is built. Each transfer builds its own SSHCommands on them. Buttons must be added through
 * addButton before showFiles, because the button row is filled only while the window is built. The
 * main method opens a standalone window with a list view and a tree view side by side on the same
 * root.
 */
package com.dormetor.ext.filemanager;

import com.dormetor.ext.filemanager.core.Path;
import com.dormetor.ext.filemanager.core.ssh.SSHCommands;
import com.dormetor.ext.filemanager.core.ssh.SSHPath;
import com.dormetor.ext.filemanager.core.ssh.SSHSession;
import com.dormetor.ext.filemanager.ui.ListFilesView;
import com.dormetor.ext.filemanager.ui.TreeFilesView;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class FileBrowser {

	private SSHSession session;
	private SSHPath path;
	protected final TreeFilesView treeView;
	/**
	 * Holds the buttons in the order they were added. showFiles reads this list once, so buttons
	 * added after it run do not appear.
	 */
	List<JButton> buttonList;

	public FileBrowser(final SSHSession session, SSHPath path) {

		this.session = session;
		this.path = path;
		this.treeView = new TreeFilesView();
		this.buttonList = new ArrayList<JButton>();
	}

	protected void upload(final String sourcePath, final String destinationFolder) {
		// A new SSHCommands is built for each call, but every one uses the session's single SFTP
		// client.
		SSHCommands actions = new SSHCommands(session, path);
		actions.upload(sourcePath, destinationFolder);
	}

	protected void download(final Path sourcePath, final String destinationFolder) {
		// Wraps the single path in a one-element list so both download overloads share the same
		// batch code.
		ArrayList<Path> list = new ArrayList<Path>();
		list.add(sourcePath);
		SSHCommands actions = new SSHCommands(session, path);
		actions.download(list, destinationFolder);
	}

	protected void download(final ArrayList<Path> sourceFiles, final String destinationFolder) {
		SSHCommands actions = new SSHCommands(session, path);
		actions.download(sourceFiles, destinationFolder);
	}

	public void addButton(final JButton button) {
		buttonList.add(button);
	}

	public void showFiles() {
		try {
			final JFrame f = new JFrame();

			// The path is given to the tree only now, so the tree shows the remote contents as
			// they are when the window opens.
			this.treeView.setPath(path);

			JPanel buttonPanel = new JPanel();
			JButton cancelButton = new JButton();
			cancelButton.setText("Annuler");
			cancelButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Closes only this window. The session stays open for the caller.
					f.dispose();
				}
			});

			JPanel panel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.CENTER, 5, true));
			panel.add(this.treeView);
			// Buttons appear in the order they were added, and cancel always comes last.
			for (JButton button : buttonList) {
				buttonPanel.add(button);
			}
			buttonPanel.add(cancelButton);
			panel.add(buttonPanel);

			f.setContentPane(panel);
			f.pack();
			UIUtilities.centerOnScreen(f);
			f.setVisible(true);

		} catch (Exception e) {
			// A failure while the window is built is only printed, so the caller gets no error.
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {

		try {
			// Host, user and password come from system properties with built-in defaults, and the
			// two-argument session connects on port 22.
			SSHSession session = new SSHSession(System.getProperty("filebrowser.host", "files.example"), System.getProperty("filebrowser.user", "demo"), System.getProperty("filebrowser.password", "PASSWORD"));
			SSHPath path = new SSHPath(session, "/");

			ListFilesView listView = new ListFilesView();
			listView.setPath(path);

			TreeFilesView treeView = new TreeFilesView();
			treeView.setPath(path);

			JSplitPane split = new JSplitPane();
			split.setContinuousLayout(true);
			split.setLeftComponent(listView);
			split.setRightComponent(treeView);

			JFrame f = new JFrame();
			// the session ends with its window
			f.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					session.close();
				}
			});
			f.setContentPane(split);
			f.pack();
			// Setting the size after pack replaces the packed size with a fixed 600 by 400 window.
			f.setSize(600, 400);
			UIUtilities.centerOnScreen(f);
			f.setVisible(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
