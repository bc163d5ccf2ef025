/*
 * A panel that shows a horizontally scrolling row of image labels, with three toolbar actions:
 * load an image file, remove the selected image, and save the selected image to disk. New images
 * go through addFile into addImage. That method can shrink the image to maxImageSize, subscribes
 * the viewer to the label's selection changes, and records the label in the labels list, the
 * ButtonGroup and the inner panel. The selection is always read back from the panel's children.
 * The save action is enabled or disabled from itemStateChanged as the selection changes.
 * maxImageSize and maxThumbSize only affect images added after they are set.
 */
package com.dormetor.ui;

import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

/**
 * A viewer panel of images.<br>
 * Contains an {@link ImagesPanel} to display and manage a list of images.
 */
public class ImagesViewer extends ActionPanel implements ItemListener {

    public static final int GAP = 5;
    public static final int NUM_THUMBS = 4;

    /** contains the images */
    private ImagesPanel panel;
    /** group of image items. implies only one can be selected */
    private ButtonGroup buttonGroup;
    /**
     * Labels in insertion order. updateDisplay uses a label's position here when it puts a label
     * back into the panel.
     */
    private List<ImageLabel> labels;
    /**
     * -1 means no resizing; addImage checks for this value before shrinking.
     */
    private int maxImageSize = -1;
    /**
     * Passed to ImageLabel as both thumbnail bounds; the -1 default is passed through unchanged.
     */
    private int maxThumbSize = -1;

    // actions
    private AbstractAction choose;
    private AbstractAction delete;
    private AbstractAction save;

    public ImagesViewer() {
        super(true);

        setOpaque(false);
        setIconStyle(getIconStyle());

        panel = new ImagesPanel();
        panel.setOpaque(false);
        // Thumbnails sit in a single row, each centred vertically, packed from the left, with
        // JLayout's default gap of 1 pixel.
        panel.setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER));

        JScrollPane scroll = new JScrollPane(panel);
        scroll.setOpaque(false);
        // The viewport is made non-opaque too, otherwise it would paint over the transparent panel
        // and scroll pane.
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(UIUtilities.createRoundTitledBorder(null));

        add(scroll, BorderLayout.CENTER);

        // create
        buttonGroup = new ButtonGroup();
        labels = new ArrayList<ImageLabel>();

        // create actions

        // choose image to load
        choose = new AbstractAction("", Resources.getIcon("img/add.png")) {
            public void actionPerformed(ActionEvent e) {
                // The chooser starts in getAddBaseDir, which subclasses may override. It returns
                // null when the user cancels, so nothing is added.
                File file = UIUtilities.chooseFile((Component) e.getSource(), "choisir image",
                        getAddBaseDir(), UIUtilities.FileChooserType.LOAD);
                if (file != null) {
                    // The file name becomes the image's name, which the save action later offers
                    // as the default file name.
                    addFile(file.getName(), file);
                }
            }
        };
        // The icon path is stored under "iconName" next to the icon itself.
        choose.putValue("iconName", "img/add.png");
        choose.putValue(Action.SHORT_DESCRIPTION, "Choisir une image");
        addTopAction(choose);

        // delete image
        delete = new AbstractAction("", Resources.getIcon("img/remove.png")) {
            public void actionPerformed(ActionEvent e) {
                ImageLabel sel = getSelectedLabel();
                if (sel != null) {
                    removeImage(sel);
                }
            }
        };
        delete.putValue("iconName", "img/remove.png");
        delete.putValue(Action.SHORT_DESCRIPTION, "Supprimer l'image");
        addTopAction(delete);

        // save image to file
        save = new AbstractAction("", Resources.getIcon("img/save.png")) {
            public void actionPerformed(ActionEvent e) {
                ImageLabel sel = getSelectedLabel();
                if (sel != null) {
                    String name = sel.getImageModel().getName();

                    // The proposed save location is the base directory joined with the image's
                    // stored name.
                    File file = new File(getBaseDir() + File.separator + name);
                    file = UIUtilities.chooseFile((Component) e.getSource(), "Enregistrer l'image",
                            file.getAbsolutePath(), UIUtilities.FileChooserType.SAVE);
                    if (file != null) {
                        try {
                            Image baseImage = sel.getImageModel().getImage();
                            // ImageIO.write takes a RenderedImage, so the model's Image is first
                            // converted to a BufferedImage.
                            BufferedImage image = UIUtilities.createBufferedImage(baseImage);

                            // The file extension is used as the ImageIO format name. With no
                            // extension, written stays false and the IOException below reports it.
                            String ext = Utilities.getFileExtension(file);
                            boolean written;
                            if (ext == null)
                                written = false;
                            else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
                                // jpeg has no alpha channel: redraw on an opaque image
                                BufferedImage image2 = new BufferedImage(image.getWidth(), image
                                        .getHeight(), BufferedImage.TYPE_INT_BGR);
                                Graphics g = image2.getGraphics();
                                g.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
                                image2.flush();
                                // ImageIO.write returns false rather than throwing when no writer
                                // is registered for the format name.
                                written = ImageIO.write(image2, ext, file);
                                g.dispose();
                            } else
                                written = ImageIO.write(image, ext, file);
                            // Turning a false result into an IOException sends every save failure
                            // to the same error dialog.
                            if (!written)
                                throw new IOException("Format d'image non supporté : " + ext);
                        } catch (IOException ex) {
                            UIUtilities.showErrorDialog((Component) e.getSource(),
                                    "Erreur lors de l'enregistrement de l'image", ex);
                        }
                    }
                }
            }
        };
        save.putValue(Action.SHORT_DESCRIPTION, "Enregistrer l'image");
        save.putValue("iconName", "img/save.png");
        addTopAction(save);
    }

    public ImagesPanel getImagesPanel() {
        return panel;
    }

    public String getAddBaseDir() {
        return getBaseDir();
    }

    /**
     * The system temporary directory is the default folder for both loading and saving.
     */
    public String getBaseDir() {
        return System.getProperty("java.io.tmpdir");
    }

    /** return the current selected image label or null */
    private ImageLabel getSelectedLabel() {
        // Walks the panel's children in display order and casts each one, so the panel must hold
        // only ImageLabels. The ButtonGroup allows at most one selected label. Returns null when
        // the panel is empty or nothing is selected.
        for (Component c : panel.getComponents())
            if (((ImageLabel) c).isSelected())
                return (ImageLabel) c;
        return null;
    }

    /**
     * Builds a new list in panel display order; changing it does not change the viewer.
     */
    public List<ImageLabel.ImageModel> getImages() {
        List<ImageLabel.ImageModel> images = new ArrayList<ImageLabel.ImageModel>();
        for (int i = 0; i < panel.getComponentCount(); i++)
            images.add(((ImageLabel) panel.getComponent(i)).getImageModel());
        return images;
    }

    /** clear images ui */
    public void removeAllImages() {
        // Only the panel's children are removed here; labels and buttonGroup are left as they are.
        panel.removeAll();
        revalidate();
    }

    /** remove from ui */
    protected void removeImage(ImageLabel c) {
        // The label is dropped from labels first. It still has the panel as parent, so
        // updateDisplay takes the removal branch.
        labels.remove(c);
        updateDisplay(c);
    }

    /** update ui */
    private void updateDisplay(ImageLabel label) {
        // Toggles presence. A label in the panel is removed; a label without a parent is inserted
        // at its index in labels.
        if (label.getParent() != null)
            panel.remove(label);
        else
            panel.add(label, labels.indexOf(label));
        revalidate();
    }

    public void addFile(String name, File file) {
        addFile(name, Utilities.readFileData(file));
    }

    public void addFile(String name, byte[] data) {
        addImage(name, data);
    }

    /** add the image to the list of managed images */
    public ImageLabel addImage(String name, byte[] data) {
        ImageLabel label = createImageLabel(name, data);
        // resize ?
        if (label.getImageModel().isImage() && this.maxImageSize != -1) {
            Log.trace("resize image, max=" + maxImageSize);
            Image orig = label.getImageModel().getImage();
            Image resized = UIUtilities.resize(orig, this.maxImageSize);
            label.getImageModel().setImage(resized);
        }

        // The viewer hears every select and deselect of this label, which keeps the save action's
        // enabled state current.
        label.addItemListener(this);

        // add after selection
        ImageLabel sel = getSelectedLabel();
        // With no selection, index is size-1, so add(index+1) appends: with 3 labels, the new one
        // goes to position 3. With a selected label at panel index 0, the new label goes to
        // position 1 in labels.
        int index = labels.size() - 1;
        if (sel != null)
            index = UIUtilities.indexOf(panel, sel);

        labels.add(index + 1, label);

        // add to button group + panel
        buttonGroup.add(label);
        // panel.add appends the label at the end of the row.
        panel.add(label);

        // update actions
        updateActions();
        revalidate();

        return label;
    }

    protected ImageLabel createImageLabel(String name, byte[] data) {
        // Subclasses may override this to return another ImageLabel. maxThumbSize is used for both
        // the width and the height bound.
        return new ImageLabel(name, data, this.maxThumbSize, maxThumbSize);
    }

    private void updateActions() {
        // Only save depends on the selection; choose and delete keep their current state.
        save.setEnabled(getSelectedLabel() != null);
    }

    public void itemStateChanged(ItemEvent e) {
        updateActions();
    }

    /**
     * super runs first so the selection rule for save is applied after the blanket enable or
     * disable.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateActions();
    }

    public int getMaxImageSize() {
        return maxImageSize;
    }

    public void setMaxImageSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    public void setMaxThumbSize(int maxThumbSize) {
        this.maxThumbSize = maxThumbSize;
    }

    /**
     * Scrollable so that the panel follows the viewport's height and scrolls only horizontally. It
     * asks for a 415x100 viewport and scrolls in 100-pixel steps.
     */
    @SuppressWarnings("serial")
    private class ImagesPanel extends JPanel implements Scrollable {
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(415, 100);
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 100;
        }

        /**
         * Tracking the viewport height removes the need for vertical scrolling.
         */
        public boolean getScrollableTracksViewportHeight() {
            return true;
        }

        /**
         * Width is not tracked, so the row keeps its preferred width and the scroll pane scrolls
         * horizontally when it overflows.
         */
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 100;
        }
    }
}
