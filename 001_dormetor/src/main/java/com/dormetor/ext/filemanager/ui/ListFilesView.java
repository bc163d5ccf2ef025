/*
 * Shows one directory at a time as a single-selection JList and moves to another directory when a
 * directory row is clicked. setPath stores the current path and rebuilds the whole model from the
 * filtered listing. When the path has a parent, that parent goes in as row 0. The cell renderer
 * reads the stored path to decide whether row 0 is that up entry. Rows can be dragged out through
 * the handler that FilesView installs.
 */
package com.dormetor.ext.filemanager.ui;

import com.dormetor.ext.filemanager.core.Path;
import com.dormetor.util.Resources;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class ListFilesView extends FilesView
{
	/**
	 * The renderer reads these icons when a row is painted, not when the view is built. So they
	 * are set by then, even though createView runs before this initializer.
	 */
	private Icon folderIcon = Resources.getIcon("img/files/folder-16.png");
	private Icon fileIcon = Resources.getIcon("img/files/document-16.png");
	private Icon upIcon = Resources.getIcon("img/files/up-16.png");

	private JList list;
	/**
	 * The directory on display. The renderer needs it to tell whether row 0 holds the parent.
	 */
	private Path path;

	/**
	 * Runs from the FilesView constructor, so list is assigned here before this class's
	 * initializers run; list has none, so the value holds.
	 */
	protected JComponent createView()
	{
		list = new JList();
		// Single selection matches getSelectedPath, which reads only one value.
		list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Path p = (Path) value;
				l.setIcon(p.isDirectory() ? folderIcon : fileIcon);
				// Row 0 is drawn as the up entry, with the up icon and its name, when setPath put
				// the parent there.
				if (index == 0 && path.parent() != null)
				{
					l.setText("Remonter à " + p.name());
					l.setIcon(upIcon);
				}
				return l;
			}
		});
		list.setDragEnabled(true);
		list.setDropMode(DropMode.ON_OR_INSERT);
		// Installs the shared handler, so a drag exports the one selected Path, which may be the
		// up row.
		prepareDnd(list);

		list.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				int index = list.locationToIndex(e.getPoint());
				// -1 when the list is empty
				if (index < 0)
					return;
				Path p = (Path) list.getModel().getElementAt(index);
				// Files are ignored. Any click on a directory navigates, including the up row, since
				// mouseClicked fires on every click.
				if (p.isDirectory())
				{
					setPath(p);
				}
			}

		});
		return list;
	}

	/**
	 * Returns null when no row is selected. It returns the parent when row 0 is the selected up
	 * row.
	 */
	protected Path getSelectedPath()
	{
		return (Path) list.getSelectedValue();
	}

	/**
	 * Each call builds a fresh model, which drops the old selection. Example: a path with a parent
	 * and three entries that pass the filter gives four rows, with the parent at index 0 and the
	 * entries at 1 to 3.
	 */
	public void setPath(Path path)
	{
		this.path = path;
		DefaultListModel model = new DefaultListModel();
		// At a root, parent() is null, so there is no up row and row 0 is an ordinary entry, as
		// the renderer's check expects.
		if (path.parent() != null)
			model.addElement(path.parent());
		for (Path c : path.ls(pathFilter))
		{
			model.addElement(c);
		}
		list.setModel(model);
	}

}
