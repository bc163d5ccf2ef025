/*
 * Shows a directory's contents as a JTree whose root is hidden, so the top level lists the entries
 * of the path given to setPath. Each node is a PathNode that calls ls with the current filter only
 * when the tree first asks for its child count, then caches the result. Replacing the model in
 * setPath discards every cached listing. Selection can be read as one Path or as a list of Paths.
 */
package com.dormetor.ext.filemanager.ui;

import com.dormetor.ext.filemanager.core.Path;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeFilesView extends FilesView
{

	/**
	 * Assigned in createView during the FilesView constructor. It has no initializer, so that
	 * value survives.
	 */
	JTree tree;

	protected JComponent createView()
	{
		// The guard makes repeated calls return the same tree rather than a new one with no
		// handler.
		if (tree == null)
		{
			tree = new JTree();
			tree.setRootVisible(false);
			tree.setDragEnabled(true);
			tree.setDropMode(DropMode.ON_OR_INSERT);
			prepareDnd(tree);
		}
		return tree;
	}

	/**
	 * Takes the last node of the lead selection path. It returns null when nothing is selected.
	 */
	public Path getSelectedPath()
	{
		if (tree.getSelectionPath() != null)
		{
			PathNode sel = (PathNode) tree.getSelectionPath().getLastPathComponent();
			System.out.println("sel=" + sel);
			return sel.path;
		}
		else
			return null;
	}

	/**
	 * Gives one Path per selected row, in the order the tree reports them. When nothing is
	 * selected it returns null, not an empty list.
	 */
	public ArrayList<Path> getSelectedPaths()
	{
		if (tree.getSelectionPaths() != null)
		{
			ArrayList<Path> selectedPath = new ArrayList<Path>();
			for (TreePath treePath : tree.getSelectionPaths())
			{
				PathNode sel = (PathNode) treePath.getLastPathComponent();
				System.out.println("sel=" + sel);
				selectedPath.add(sel.path);
			}

			return selectedPath;
		}
		else
			return null;
	}

	public void setPath(Path path)
	{
		// A new root node has no cached children, so the contents are listed again with the
		// current pathFilter.
		DefaultTreeModel model = new DefaultTreeModel(new PathNode(path));
		tree.setModel(model);
	}

	/**
	 * Le Node : fait la liaison entre un Path et le TreeModel associé
	 */
	private class PathNode extends DefaultMutableTreeNode
	{
		private Path path;
		/**
		 * Null until getChildCount first runs. After that, later changes on disk or to the filter
		 * are not seen.
		 */
		private List<PathNode> children;

		public PathNode(Path path)
		{
			this.path = path;
		}

		@Override
		public int getChildCount()
		{
			if (children == null)
			{
				List<? extends Path> paths = path.ls(pathFilter);
				children = new ArrayList<PathNode>();
				// An ls result of null is treated as an empty directory with zero children.
				if (paths != null)
				{
					for (Path p : paths)
					{
						children.add(new PathNode(p));
					}
				}
			}
			return children.size();
		}

		@Override
		public TreeNode getChildAt(int childIndex)
		{
			// children is filled only by getChildCount, so that must have run before any index is
			// looked up here.
			return children.get(childIndex);
		}

		@Override
		public boolean isLeaf()
		{
			// A directory stays expandable even when its filtered listing turns out empty.
			return !path.isDirectory();
		}

		@Override
		public String toString()
		{
			// JTree's default renderer uses toString, so each node is labelled with the path's
			// name only.
			return path.name();
		}
	}
}
