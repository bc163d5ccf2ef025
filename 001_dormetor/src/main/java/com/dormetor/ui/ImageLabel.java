/*
 * Shows a named byte payload, an image or another document, as a selectable thumbnail button. An
 * ImageModel holds the name, the raw bytes and the decoded image: bytes can be decoded, an image
 * can be re-encoded to bytes, and a missing name is made up from the detected format. The
 * constructor builds a thumbnail from the bytes, then, when isImage judges the content an image,
 * decodes it and replaces the icon with a resized copy. A double click shows the full image in a
 * dialog, or writes other content to a temporary file and opens it.
 */
package com.dormetor.ui;

import com.dormetor.util.Command;
import com.dormetor.util.Log;
import com.dormetor.util.ThumbGenerator;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXBusyLabel;

public class ImageLabel extends JToggleButton implements UnDoubleClickable{
	public static final int THUMB_WIDTH = 100;
	public static final int THUMB_HEIGHT = 100;
	
	private ImageModel model;
	private int thumbWidth, thumbHeight;
	private JXBusyLabel busyLabel;

	public ImageLabel() {
		this(null, null);
	}

	public ImageLabel(int thumbWidth, int thumbHeight) {
		this(null, null, thumbWidth, thumbHeight);
	}

	public ImageLabel(String name, byte[] data) {
		this(name, data, THUMB_WIDTH, THUMB_HEIGHT);
	}

	public ImageLabel(String name, byte[] data, int thumbWidth, int thumbHeight) {
		// createImageModel is overridable and runs before subclass fields are initialized, so
		// overrides must not depend on them.
		this.model = createImageModel(name, data);
		// -1 selects the 100-pixel default for either side.
		this.thumbWidth = thumbWidth == -1 ? THUMB_WIDTH : thumbWidth;
		this.thumbHeight = thumbHeight == -1 ? THUMB_HEIGHT : thumbHeight;
		setToolTipText(name);
		setContentAreaFilled(false);
		setOpaque(false);
		setBorder( new CompoundBorder(Graphe.GRAY_BORDER, new EmptyBorder(4, 4, 4, 4)));
		Insets  borderInsets = getBorder().getBorderInsets(null);
		// The gray border is 1 pixel and the empty border 4 on each side, so default thumbnails
		// give a 110x110 preferred size.
		setPreferredSize(new Dimension(this.thumbWidth + borderInsets.left + borderInsets.right, this.thumbHeight + borderInsets.top + borderInsets.bottom));
		setFocusPainted(false);
		
		setImageModel(model);
		// With null name and null data, as from the no-argument constructor, isImage returns false
		// and nothing is decoded.
		if(model.isImage()) {
			setImage(Toolkit.getDefaultToolkit().createImage(data));
		}
		addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					onClick();
				}
			}
			
			
		});
		busyLabel = new JXBusyLabel();
		// Centers the initially hidden busy indicator over the thumbnail for setBusy.
		setLayout(new CenterLayout());
		busyLabel.setVisible(false);
		add(busyLabel);
	}
	
	public void setBusy(boolean b) {
		busyLabel.setVisible(b);
		busyLabel.setBusy(b);
	}
	
	protected void onClick() {
		Image image = model.getImage();
		if(image !=null) {
			JLabel label = new JLabel(new ImageIcon(UIUtilities.resize(image, 800)));
			label.setBorder( new CompoundBorder(Graphe.GRAY_BORDER, new EmptyBorder(4, 4, 4, 4)));
			ActionPanel panel = new ActionPanel(true);
			panel.addTopAction(UIUtilities.createPrintAction(label));
			panel.add(label, BorderLayout.CENTER);

			UIUtilities.showInformationDialog(this, panel);
			image.flush();
		} else {
			String name = model.getName();
			try {
				// Slashes become underscores so the name stays a single file-name suffix with its
				// extension at the end, e.g. "docs/a.pdf" becomes "docs_a.pdf".
				File tmpFile = File.createTempFile("xxx", name.replace("/", "_"));
				InputStream is = new ByteArrayInputStream(model.getData());
				OutputStream os = new FileOutputStream(tmpFile);
				
				try {
					Utilities.copyStream(is, os);
				} finally {
					os.close();
				}
				is.close();
				Command.openFile(tmpFile.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		}
	}

	protected ImageModel createImageModel(String name, byte[] data) {
		return new ImageModel(name, data);
	}

	@Override
	public void paintComponent(Graphics g) {
		// Content area filling is off and the button is non-opaque, so this fill is the only
		// background: the selection color when toggled, white otherwise.
		g.setColor(isSelected() ? Graphe.SELECTED_COLOR : Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}

	public void setImage(Image image) {
		if(image != null) {
			// Other Image kinds are copied into a BufferedImage because ImageModel.getData casts
			// the image to RenderedImage to encode it.
			if(!(image instanceof BufferedImage)) {
				image = UIUtilities.createBufferedImage(image);
			}
			model.setImage(image);
			Image thumbImg = UIUtilities.resize(image, Math.max(thumbWidth, thumbHeight));
			Icon icon = new ImageIcon(thumbImg);
			setIcon(icon);
			// Using the same icon for both states keeps the thumbnail shown when the button is
			// selected.
			setSelectedIcon(icon);

		} else {
			model.setImage(null);
			setIcon(null);
			setSelectedIcon(null);
		}
	}

	@Override
	public void setName(String name) {
		// Writes the model's name directly, which also changes how isImage and getData judge the
		// content.
		model.name = name;
		setToolTipText(name);
	}

	public ImageModel getImageModel() {
		return model;
	}

	public void setImageModel(ImageModel model) {
		this.model = model;
		Icon icon;
		if(model != null && model.getData() != null) {
			try {
				// Thumbnail failures are printed and leave the current icon in place.
				byte[] thumb = ThumbGenerator.createThumb(model.getData(), getThumbSize());
				icon = new ImageIcon(UIUtilities.createImage(thumb));
				setIcon(icon);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			setIcon(null);
		}
	}

	public int getThumbSize() {
		return Math.max(thumbWidth, thumbHeight);
	}

	public static class ImageModel {
		private static String[] ImageExtensions = new String[] { "png", "jpg", "jpeg", "gif", "tif", "tiff"};

		private static String[] NotImageExtensions = new String[] { "doc", "docx", "pdf", "odt", "csv"};

		private Image image, thumb;
		private String name;
		private byte[] data;

		public ImageModel(String name, byte[] data) {
			this.name = name;
			this.data = data;
		}

		/**
		 * Case-insensitive suffix match with no dot, so "xpng" also matches. Without a name, data
		 * counts as an image when an image reader recognises it, and null data yields false.
		 */
		protected boolean isImage() {
			if(name != null) {
				String lowcase = name.toLowerCase();
				for(String ext : ImageExtensions) {
					if(lowcase.endsWith(ext)) {
						return true;
					}
				}
				return false;
			} else {
				try {
					ByteArrayInputStream bStream = new ByteArrayInputStream(data);

					ImageInputStream imgStream = ImageIO.createImageInputStream(bStream);

					try {
						return ImageIO.getImageReaders(imgStream).hasNext();
					} finally {
						if(imgStream != null) {
							imgStream.close();
						}
					}


				} catch (Exception e) {
					return false;
				}

			}


		}

		public String getName() {
			if(name != null) {
				return name;
			} else {
				try {
					ByteArrayInputStream bStream = new ByteArrayInputStream(getData());

					ImageInputStream imgStream = ImageIO.createImageInputStream(bStream);


					try {
						Iterator<ImageReader> iter = ImageIO.getImageReaders(imgStream);
						ImageReader imgReader = iter.next();
						String formatName = imgReader.getFormatName();

						// Draws a fresh number 0..999 on every call, e.g. "images-42.png", since
						// the made-up name is not stored.
						return "images" + "-" + new Random().nextInt(1000) + "." + formatName;
					} finally {
						if(imgStream != null) {
							imgStream.close();
						}
					}
				} catch (Exception e) {
					// An empty reader iterator throws NoSuchElementException from next(), which
					// lands here with the "???.???" name.
					Log.warning("cannot guess image format");
					return "???.???";
				}
			}
		}

		public Image getImage() {
			return image;
		}

		public void setImage(Image img) {
			this.image = img;
			if(img != null) {
				// Bytes already present are kept, so setting an image later does not replace them.
				if(data == null) {
					data = UIUtilities.getImageContent(img);
				}
			}
		}

		public byte[] getData() {
			if(data != null) {
				return data;
			}
			if(image == null) {
				return null;
			}

			try {
				String type = "png";
				// Encodes as PNG unless the name ends in jpg or jpeg; the result is not stored, so
				// each call re-encodes.
				if(name != null && (name.toLowerCase().endsWith("jpg") || name.toLowerCase().endsWith("jpeg"))) {
					type = "jpg";
				}
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				ImageIO.write((RenderedImage) image, type, os);
				byte[] content = os.toByteArray();
				System.out.println("image size=" + content.length);
				os.close();
				return content;

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		public Image getThumb() {
			return thumb;
		}
	}

}
