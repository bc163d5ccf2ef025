/*
 * Edits an image or file field of a CObject inside an ActionPanel. The user supplies a file by
 * dropping it on the image label or through the choose action, or clears it with the delete
 * action, and drops and the chooser both go through updateContent. updateContent loads the bytes
 * into the label, copies the file name into the field's name field and sets the changed flag.
 * setValue shows a stored value, fetching file-type values on a background thread through the
 * session's network provider. getValue returns the edited content only while changed is set, and
 * the object's stored value otherwise, so setObject must have supplied an object first.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CNetworkProvider;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CDataField;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.ImageLabel;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.ThumbGenerator;
import com.dormetor.util.Utilities;

import java.awt.Component;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public class CDataFieldView extends ActionPanel implements CFieldView {
	
	/**
	 * Flavor for a single java.net.URL; it stays null if the DataFlavor constructor throws
	 * ClassNotFoundException.
	 */
	static DataFlavor urlFlavor;
	static {
	    try {
	        urlFlavor = new DataFlavor("application/x-java-url; class=java.net.URL");
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Drop handling bound to one component: accept judges the transferable's URL or file list,
	 * drop turns it into a File and passes it to the subclass through fileDropped, and isEnabled
	 * lets the subclass report whether the owning view is editable.
	 */
	abstract static class DataDropTargetHelper extends DropTargetAdapter {
		private Component target;
		private DropTarget dropTarget;
		private boolean imageOnly=true;
		private static String[] ImageExtensions = {"png","jpg","jpeg","gif","tif","tiff"};
		
		/**
		 * Matches by suffix on a name the callers have already lower-cased, so "photo.JPG" passes
		 * as "photo.jpg"; with imageOnly off every name passes.
		 */
		private boolean isAccepting(String name) {
			if (!imageOnly) return true;
			for (String extension : ImageExtensions)
				if (name.endsWith(extension)) return true;
			return false;
		}
		/**
		 * The DropTarget is registered at once; the anonymous helper built in the view's
		 * constructor is kept nowhere else, and the DropTarget set on the component keeps it
		 * reachable.
		 */
		public DataDropTargetHelper(Component t,boolean imageOnly) {
			target=t;
			this.imageOnly=imageOnly;
			createDropTarget();
		}
		/**
		 * Accepting here with copy-or-move is what lets the cursor show a valid drop over the
		 * label.
		 */
		public void dragEnter(DropTargetDragEvent dtde) {
			System.out.println("drag enter, accept="+accept(dtde.getTransferable()));
			if (accept(dtde.getTransferable())) dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
			else dtde.rejectDrag();
		}
		public void dragOver(DropTargetDragEvent dtde) {
			System.out.println("drag over");
		}
		void createDropTarget() {
			dropTarget=new DropTarget(target,this);
		}
		
		/**
		 * On a read-only view the enclosing CEditView is first switched to edit mode, so a drop
		 * can start editing. The drop is acknowledged before the content check, and dropComplete
		 * reports success only if a File was actually obtained.
		 */
		public void drop(DropTargetDropEvent e) {
        	if (!isEnabled()) {
        		CEditView objectView=(CEditView)SwingUtilities.getAncestorOfClass(CEditView.class,target);
        		objectView.edit();
        	}
        	Log.trace("drop on CDataFieldView");
        	e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
        	if (accept(e.getTransferable())) {
        		Log.trace("accepting drop");
        		File file=getDroppedFile(e.getTransferable());
        		fileDropped(file);
        		e.dropComplete(file!=null);
        	} else
        		e.dropComplete(false);
		}

		protected abstract void fileDropped(File file);
		protected abstract boolean isEnabled();

		/**
		 * The URL flavor is checked before the file list, and the URL path or the single file name
		 * is tested against the image extensions. A list of zero or several files is refused,
		 * while a null list or a failure to read the data counts as acceptance.
		 */
		public boolean accept(Transferable t) {
			if (t.isDataFlavorSupported(urlFlavor)) {
				try {
					URL url=(URL)t.getTransferData(urlFlavor);
					String name=url.getPath().toLowerCase();
		    		return isAccepting(name);
				} catch(Exception e) {
					Log.trace("error accepting drag, cannot retrieve data, force accept");
					return true;
				}
			} else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				try {
					List list=(List)t.getTransferData(DataFlavor.javaFileListFlavor);
		    		if (list==null) {
		    			Log.trace("no data on drag enter, force accept");
		    			return true;
		    		}
		    		if (list.size()!=1) return false;
		    		File file=(File)list.get(0);
		    		String name=file.getName().toLowerCase();
		    		return isAccepting(name);
				} catch(Exception e) {
					Log.trace("error accepting drag, cannot retrieve data, force accept");
					return true;
				}
			} else
				return false;
		}
		
		/**
		 * Prefers the file list over the URL, the reverse of accept's order; a URL is handed to
		 * Utilities.wget and the File it returns is used. Any exception is printed and gives null,
		 * which drop reports as a failed drop.
		 */
		public File getDroppedFile(Transferable t) {
			try {
				File file;
	        	if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					List list=(List)t.getTransferData(DataFlavor.javaFileListFlavor);
	        		file=(File)list.get(0);
	        		return file;
	        	} else if (t.isDataFlavorSupported(urlFlavor)) {
	        		URL url=(URL)t.getTransferData(urlFlavor);
	        		file=Utilities.wget(url);
		        	return file;
	        	}
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	ImageLabel imgLabel;
    private File file;
    private CDataField field;
	private CObject object;
    /**
     * Set when the user picks, drops or deletes content; getValue then returns the edited content
     * instead of the object's stored value, and setValue clears it.
     */
    private boolean changed;
    /**
     * Generation counter for background loads: each null value and each new network load
     * increments it, and a finished load is applied only if the id it captured still matches.
     */
    private int loadId;
    
	/**
	 * The drop helper accepts only image extensions and forwards files to updateContent, as the
	 * choose action does with the chooser's result. Delete clears the file and the image and sets
	 * changed, so getValue reads the cleared state instead of the object.
	 */
	public CDataFieldView(CDataField field) {
        super(true);
        this.field=field;

        imgLabel=createImageLabel();
        add(imgLabel);
        new DataDropTargetHelper(imgLabel,true) {
    		protected boolean isEnabled() {
    			return CDataFieldView.this.isEnabled();
    		}
			@Override
			protected void fileDropped(File file) {
				updateContent(file);
			}
        };
    	
        AbstractAction choose=new AbstractAction("",UIUtilities.getDarkContrastIcon("img/add.png")) {

            public void actionPerformed(ActionEvent e) {
            	// updateContent stores a null file as is but records no change and leaves the
            	// image shown.
            	File f=UIUtilities.chooseFile((Component)e.getSource(),"choisir image",null,UIUtilities.FileChooserType.LOAD);
            	updateContent(f);
            }};
        choose.putValue(Action.SHORT_DESCRIPTION,"Choisir une image");
        addTopAction(choose);
        AbstractAction delete=new AbstractAction("",UIUtilities.getDarkContrastIcon("img/trash.png")) {

			public void actionPerformed(ActionEvent e) {
				file=null;
				imgLabel.setImage(null);
				changed=true;
			}};
		delete.putValue(Action.SHORT_DESCRIPTION,"Supprimer l'image");
        addTopAction(delete);
	}
	
    /**
     * Factory hook for subclasses, called once from the constructor before the drop target is
     * attached.
     */
    protected ImageLabel createImageLabel() {
    	return new ImageLabel();
    }
    
	/**
	 * Reads the whole file into an ImageModel named after the file; the name also goes to the
	 * field's name field when one is configured.
	 */
	private void updateContent(File f) {
		file=f;
		if (file!=null) {
			ImageLabel.ImageModel model=new ImageLabel.ImageModel(file.getName(),Utilities.readFileData(f));
			imgLabel.setImageModel(model);
			if (field.getNameField()!=null)
				object.setValue(field.getNameField(),file.getName());
			changed=true;
		}
	}

	/**
	 * For file-type fields the edited value is the File itself; otherwise it is the raw bytes held
	 * by the label's model.
	 */
	public Object getValue() {
		if (changed) 
			if (field.isFileType()) return file;
			else return imgLabel.getImageModel().getData();
		else 
			return object.getValue(field);
	}

	public void setEditable(boolean editable) {
		super.setEnabled(editable);
		setTopButtonsVisible(editable);
	}

	/**
	 * Clears the pending file but leaves changed and the displayed image untouched.
	 */
	public void setObject(CObject object) {
		file=null;
		this.object=object;		
	}

	/**
	 * A null value clears the label and bumps loadId, so any load still running is discarded. A
	 * file-type value is a file name fetched on a new thread while the label shows busy; any other
	 * value is decoded from bytes at once, with its caption read from the object's name field.
	 */
	public void setValue(final Object value) {
		if (value==null) {
			loadId++;
			imgLabel.setBusy(false);
			imgLabel.setImage(null);
			imgLabel.setName(null);
		} else {
			if (field.isFileType()) {
				try {
					CNetworkProvider provider=getNetworkProvider();
					if (provider!=null) {
						imgLabel.setImage(null);
						imgLabel.setBusy(true);
						// Example: two quick calls take ids 1 and 2; when the first fetch ends,
						// loadId is 2, so its result is dropped and only the second image is
						// shown.
						final int id=++loadId;
						Thread t=new Thread() {
							public void run() {
								// Runs off the event thread; every label update is posted back
								// with invokeLater.
								final String file=(String)value;
								final byte[] content=provider.readFile(object,field,file,null);
								if (content!=null) {
									final ImageLabel.ImageModel model=new ImageLabel.ImageModel(file,content);
									ThumbGenerator.createThumb(content,imgLabel.getThumbSize());
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											if (id!=loadId) return;
											imgLabel.setImageModel(model);
											imgLabel.setBusy(false);
										}
									});
								} else {
									Log.error("unable to load file "+file);
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											if (id!=loadId) return;
											imgLabel.setImage(null);
											imgLabel.setName(null);
											imgLabel.setBusy(false);
										}
									});
								}
							}
						};
						t.start();
					} else
						Log.error("cannot read data file, CSession.networkProvider is not set");
				} catch (Exception e) {
					Log.error("unable to read ssh file",e);
				}
				// changed is cleared before the background load ends, so getValue returns the
				// object's stored value while loading.
				changed=false;
				return;
			} else try {
				Image image=UIUtilities.createImage((byte[])value);
				Image img=UIUtilities.createBufferedImage(image);
				imgLabel.setImage(img);
				if (field.getNameField()!=null)
					imgLabel.setName((String)object.getCurrentValue(field.getNameField()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		changed=false;
	}
	
	/**
	 * Walks field, class, model and session; a null provider makes setValue log an error and leave
	 * the label as it was.
	 */
	protected CNetworkProvider getNetworkProvider() {
		return field.getCClass().getModel().getSession().getNetworkProvider();
	}
	
}
