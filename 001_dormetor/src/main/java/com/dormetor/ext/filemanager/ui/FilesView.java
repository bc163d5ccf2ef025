/*
 * Abstract Swing panel that builds its inner view through the subclass's createView, puts that
 * view in a scroll pane, and gives subclasses a drag handler that exports the selected Path. The
 * constructor calls createView while the superclass is still being built. Subclass field
 * initializers therefore have not run yet, and a field that both has an initializer and is set in
 * createView would be overwritten once super() returns. Subclasses read the shared pathFilter
 * whenever they list a directory.
 */
package com.dormetor.ext.filemanager.ui;

import com.dormetor.ext.filemanager.core.BasicPathFilter;
import com.dormetor.ext.filemanager.core.Path;
import com.dormetor.ext.filemanager.core.PathFilter;
import com.dormetor.ui.DndManager;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

public abstract class FilesView extends JPanel
{
	/**
	 * One flavor for Path objects, shared by every view. Each transferable built in prepareDnd is
	 * tagged with it.
	 */
	static DataFlavor pathFlavor = DndManager.createJavaDataFlavor(Path.class);
	/**
	 * Read by subclasses each time they list a directory. It starts as a BasicPathFilter until
	 * setPathFilter replaces it.
	 */
	protected PathFilter pathFilter = new BasicPathFilter();
	
	protected FilesView()
	{
		JComponent view = createView();
		JScrollPane scroll = new JScrollPane(view);
		setLayout(new BorderLayout());
		add(scroll,BorderLayout.CENTER);
	}
	
	abstract protected JComponent createView();
	abstract protected Path getSelectedPath();
	abstract public void setPath(Path path);
	
	/**
	 * canImport returns true for any drop. A drag packs whatever getSelectedPath returns at drag
	 * start, which in TreeFilesView is null when nothing is selected.
	 */
	protected void prepareDnd(JComponent list)
	{
		list.setTransferHandler(new TransferHandler() {
            @Override
            public boolean canImport(TransferHandler.TransferSupport info) {
                return true;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                return DndManager.createBasicTransferable(pathFlavor, getSelectedPath());
            }

            @Override
            public int getSourceActions(JComponent c) {
                return COPY_OR_MOVE;
            }
        });
	}

	public PathFilter getPathFilter()
	{
		return pathFilter;
	}

	/**
	 * Only stores the filter, with no reload. It takes effect at the next listing, so the current
	 * display keeps its old entries until setPath runs again.
	 */
	public void setPathFilter(PathFilter pathFilter)
	{
		this.pathFilter = pathFilter;
	}
	
}
