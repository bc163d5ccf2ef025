/*
 * Wires AWT drag and drop onto components. registerDropSupport installs a DropTarget that reports
 * drag enter, exit and over to a DropSupport. On drop, it accepts only if one of that support's
 * flavors is on offer, then hands over the Transferable. registerDragSupport installs a copy-only
 * gesture recognizer that asks a DragSupport whether to start, and for an image and the data. The
 * other helpers build drag images, JVM-local flavors and single-flavor transferables, and
 * FileDropSupport narrows drops to one file with an allowed extension.
 */
package com.dormetor.ui;

import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class DndManager {

	
	
	static {
		// On Windows only, an optional class is loaded by reflection and its static init is called
		// with its MODE_TEMP_FILES constant; any failure, including the class being absent, is
		// only traced.
		if (Utilities.isWindows()) {
			Class<?> ddclass;
			try {
				ddclass = Class.forName("de.wim.outldd.OutlookDD");
				Object tempFilesConst = ddclass.getField("MODE_TEMP_FILES").get(null);
				Method initMethod = ddclass.getMethod("init", new Class[] { Integer.TYPE });
				initMethod.invoke(null, tempFilesConst);
			} catch (Exception e) {
				Log.trace("outlook dnd not enabled, missing outldd.jar");
			}
		
		}
		
	}

	
	private static Component target;
	
	
	private boolean isTarget(Component c) {
		if (DndManager.target == c) return true;
		return false;
	}



	/**
	 * Contract used by registerDropSupport: setDragging(true) on dragEnter and false only on
	 * dragExit; drawDropSites on every dragOver with the pointer location; the flavors are read at
	 * drop time, where null rejects the drop; drop's result goes to dropComplete.
	 */
	public interface DropSupport {
        public DataFlavor[] getSupportedDataFlavors();
		public boolean drop(Transferable transferable, int a);
		public void drawDropSites(Point point);
		public void setDragging(boolean b);

        }

    
    public interface DropAction {
        public DataFlavor[] getSupportedDataFlavors();
        public void drop(Object object, Object object2);
    }


    public static void registerFileDropSupport(Component c, FileDropSupport support) {
    	DndManager.registerDropSupport(c, support);
    }

    public static void registerDropSupport(final Component c, final DropSupport dropSupport) {
    	// Replaces any drop target c already has.
    	c.setDropTarget(new DropTarget(c, new DropTargetListener() {

			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
				dropSupport.setDragging(true);
			}

			@Override
			public void dragExit(DropTargetEvent dte) {
				dropSupport.setDragging(false);
			}

			@Override
			public void dragOver(DropTargetDragEvent dtde) {
				dropSupport.drawDropSites(dtde.getLocation());
			}

			@Override
			public void drop(DropTargetDropEvent dtde) {
                DataFlavor[] flavors = dropSupport.getSupportedDataFlavors();
                if (flavors == null) {
                    dtde.rejectDrop();
                    return;
                }

                boolean success = false;
			
                // The results are ORed, so one offered flavor is enough; an empty array leaves
                // success false and the drop is rejected.
                for (DataFlavor flavor : flavors) {
                    success |= dtde.isDataFlavorSupported(flavor);
                }
                
                
                if (!success) {
	                dtde.rejectDrop();
	                return;
                } else {
	                // The drop must be accepted before its data can be read; it is accepted with
	                // the action the source requested.
	                dtde.acceptDrop(dtde.getDropAction());
                }
                
                
                boolean result = dropSupport.drop(dtde.getTransferable(), dtde.getDropAction());
                
                dtde.dropComplete(result);
			}

			@Override
			public void dropActionChanged(DropTargetDragEvent dtde) {
				
			}
		}));
    
    
    }
    
	public static void registerDragSupport(Component c, final DragSupport dragSupport) {
        // A drag source needs a display, so nothing is registered in headless mode.
        if (GraphicsEnvironment.isHeadless())
            return;

        // Build the drag gesture recognizer and create the listener
        DragGestureListener listener = new DragGestureListener() {
                public void dragGestureRecognized(DragGestureEvent dge) {
                    // The implementation can veto the drag by returning false.
                    if (!dragSupport.startDrag())
                        return;

	                final Point dragOrigin = dge.getDragOrigin();
                	Point dragOffset = new Point();

	                // Example: a press at (30,10) gives an offset of (-30,-10), so the image's
	                // top-left sits where the component's top-left is relative to the cursor.
	                dragOffset.translate(-dragOrigin.x, -dragOrigin.y);
                	Image dragImage = dragSupport.getDragImage(dragOffset);

                    if (DragSource.isDragImageSupported()) {
                        dge.startDrag(Cursor.getDefaultCursor(), dragImage, dragOffset, dragSupport.getTransferable(), new DragSourceAdapter() {

								public void dragDropEnd(DragSourceDropEvent dsde) {
									Log.trace("end drag");
								}

							});
				} else {
					// Without drag-image support, the image is copied into an ARGB buffer and used
					// as a custom cursor with its hotspot at the top-left, and the drag starts
					// with no image.
					BufferedImage img = new BufferedImage(dragImage.getWidth(null), dragImage.getHeight(null),
							BufferedImage.TYPE_INT_ARGB_PRE);
					Graphics g = img.getGraphics();
					g.drawImage(dragImage, 0, 0, dragImage.getWidth(null), dragImage.getHeight(null), null);
					Cursor cursor = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0, 0), "toto");
					dge.startDrag(cursor, null, new Point(0, 0), dragSupport.getTransferable(), null);
				}

            }
        };

        // Only ACTION_COPY gestures are recognized on c.
        DragSource ds = DragSource.getDefaultDragSource();
        // register and map the drag action
        ds.createDefaultDragGestureRecognizer(c, DnDConstants.ACTION_COPY, listener);
    }



    /**
     * Snapshot of c at its current size; a zero width or height makes the BufferedImage
     * constructor throw, so c must already be laid out.
     */
    public static Image createDragImage(final Component c) {
        final Dimension dim = c.getSize();
        final BufferedImage img = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
        final Graphics g = img.getGraphics();
        c.paint(g);
        g.dispose();
        return img;
    }
    



    /**
     * Uses the JVM-local object MIME type, so the data passes only between components in the same
     * JVM; the flavor also reports its class as non-serializable.
     */
    public static DataFlavor createJavaDataFlavor(Class clazz) {
        DataFlavor flavor = new DataFlavor(clazz, DataFlavor.javaJVMLocalObjectMimeType)
        {
            public boolean isRepresentationClassSerializable()
            {
                return false;
            }

        };
        return flavor;
    }
    



    public static Transferable createBasicTransferable(final DataFlavor objectFlavor, final Object object) {
        Transferable t = new Transferable() {

                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] {objectFlavor};
                }

                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    // Flavors are compared by identity, so callers must pass this same DataFlavor
                    // instance; getTransferData returns the object whatever flavor is asked for.
                    if (objectFlavor == flavor) return true;
                    return false;
                }

                public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                    return object;
                }

            };
        return t;
    }

    


	public static interface DragSupport {

		Image getDragImage(Point dragOffset);

		boolean startDrag();

		Transferable getTransferable();

	}




	/**
	 * Same identity rule as createBasicTransferable, but getData produces the data at each
	 * transfer request rather than holding it up front.
	 */
	public abstract static class BasicTransferable implements Transferable {

		private DataFlavor flavor;

		public BasicTransferable(DataFlavor flavor) {
			this.flavor = flavor;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { flavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			if (flavor == this.flavor) return true;
			return false;
		}

		public Object getTransferData(final DataFlavor flavor)
				throws UnsupportedFlavorException, IOException {
			return getData();
		}

		protected abstract Object getData();

	}

	/**
	 * Use this handler to wait for file only drops.
	 * 
	 */
	public static abstract class FileDropSupport implements
			DropSupport {

		/**
		 * Suffixes are matched against the lowercased file name, so they must be lowercase: ".pdf"
		 * accepts "Report.PDF" but "PDF" matches nothing. Null or empty accepts any file.
		 */
		private String[] extensions;

		public FileDropSupport(final String... extensions) {
			this.extensions = extensions;
		}




		public void setDragging(boolean b)
		{
			
		}

		public DataFlavor[] getSupportedDataFlavors() {
			return new DataFlavor[] { DataFlavor.javaFileListFlavor };
		}

		@Override
		public void drawDropSites(Point point)
		{
			System.out.println("draw");
			
		}

		public boolean drop(Transferable transferable, int dropAction) {
			System.out.println("t="+transferable);
			try {
				List<File> files = (List<File>)transferable.getTransferData(DataFlavor.javaFileListFlavor);
				// Only drops of exactly one file are taken; zero or several return false.
				if (files.size() != 1) return false;

				File file = files.get(0);
				String name = file.getName();
				boolean efound = false;

				if (extensions != null && extensions.length != 0) {
					for (String extension : extensions) {
						if (name.toLowerCase().endsWith(extension)) {
							efound = true;
						}
					}
				} else {
					efound = true;
				}

				if (!efound)
					return false;
				// The subclass's result becomes the value passed to dropComplete; any exception,
				// including a failed cast, is printed and reported as a failed drop.
				return fileDropped(file, dropAction);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (false);
		}




		/**
		 * Called only after the single-file and extension checks pass; return true when the file
		 * was handled.
		 */
		public abstract boolean fileDropped(File file, int dropAction);

	}
}
