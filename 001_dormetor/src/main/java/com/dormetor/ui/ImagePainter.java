/*
 * Paints a horizontally stretchable image in three slices: a fixed-width left cap, a center tile
 * repeated across the middle, and a right cap. The slicing constructor cuts one source image into
 * these parts scaled to height h; paint stretches each slice to the requested height and tiles the
 * center between the caps. As an Icon it reports its natural width and draws from the origin over
 * the component's full size.
 */
package com.dormetor.ui;

import com.dormetor.util.Resources;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ImagePainter implements Icon{
	private Image left;
	private Image center;
	private Image right;

	public ImagePainter(Image image, int gap) {
		this(image, gap, image.getHeight(null));
	}
	
	public ImagePainter(Image image, int gap, int h) {
		// Center width is the image width minus both caps, e.g. 30 wide with gap 5 gives 5, 20 and
		// 5; width must exceed 2*gap, since a BufferedImage of width zero or less throws.
		int w = image.getWidth(null) - gap* 2;

		Image left = new BufferedImage(gap, h, BufferedImage.TYPE_INT_ARGB);
		left.getGraphics().drawImage(image, 0, 0, gap, h, 0, 0, gap, image.getHeight(null), null);
		Image center = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		center.getGraphics().drawImage(image, 0, 0, w, h, gap, 0, image.getWidth(null) - gap, image.getHeight(null), null);
		Image right = new BufferedImage(gap, h, BufferedImage.TYPE_INT_ARGB);
		right.getGraphics().drawImage(image, 0, 0, gap, h, image.getWidth(null) - gap, 0, image.getWidth(null), image.getHeight(null), null);

		setImages(left, center, right);

	}

	public ImagePainter(Image left, Image center, Image right) {
		setImages(left, center, right);
	}

	private void setImages(Image left, Image center, Image right) {
		this.left = left;
		this.center = center;
		this.right = right;
	}
	
	public int getGap() {
		// Equals gap for the slicing constructor, since the left cap is cut gap pixels wide.
		return left.getWidth(null);
	}

	public void paint(Graphics g, int width, int height) {

		g.drawImage(left, 0, 0, left.getWidth(null), height, null);
		// With width 100, caps of 5 and a 20-wide center, tiles start at 5, 25, 45, 65 and 85; the
		// last is clipped to 10 pixels so it ends where the right cap starts, at 95.
		for(int x = left.getWidth(null); x < width - right.getWidth(null); x += center.getWidth(null)) {
			g.drawImage(center, x, 0, Math.min(width - x - right.getWidth(null), center.getWidth(null)), height, null);

		}
		g.drawImage(right, width - right.getWidth(null), 0, right.getWidth(null), height, null);
	}

	public static void main(String args[]) {
		final JFrame f = new JFrame();

		final ImagePainter painter2 = new ImagePainter(Resources.getImage("tests/glassButton-N.tiff"), 5);

		JPanel panel = new JPanel() {

			@Override
			public void paintComponent(Graphics g) {
				painter2.paint(g, getWidth(), getHeight());
			}
		};

		f.getContentPane().add(panel);
		f.pack();
		f.setBounds(200, 200, 300, 100);
		f.setVisible(true);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	@Override
	public int getIconHeight() {
		return left.getHeight(null);
	}

	@Override
	public int getIconWidth() {
		return left.getWidth(null) + center.getWidth(null) + right.getWidth(null);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		paint(g, c.getWidth(), c.getHeight());
	}

}
