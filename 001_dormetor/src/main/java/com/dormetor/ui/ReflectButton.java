package com.dormetor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * Bouton à bascule montrant une vignette suivie de son reflet, et son texte dessous. La vignette
 * sélectionnée est entourée de la couleur de sélection.
 */
public class ReflectButton extends JToggleButton {

	/** Couleur du texte, prévue pour les fonds sombres où ces boutons sont posés. */
	public static final Color TEXT_COLOR = Color.white;

	/** Marge autour de la vignette, où passe le cadre de sélection. */
	private static final int MARGIN = 3;

	private Image image;
	/** Côté maximal de la vignette ; -1 garde la taille de l'image. */
	private int size = -1;

	/**
	 * text peut être null (vignette seule) ou du HTML.
	 */
	public ReflectButton(String text, Image image) {
		super(text);
		setHorizontalTextPosition(CENTER);
		setVerticalTextPosition(BOTTOM);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setImage(image);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// L'UI installée remet bordure, fond et police : on les retire à chaque changement de look.
		UIUtilities.configureButton(this);
		setForeground(TEXT_COLOR);
		setFont(Graphe.TEXT_FONT);
	}

	public void setImage(Image image) {
		this.image = image;
		updateIcons();
	}

	/**
	 * Réduit la vignette pour qu'elle tienne dans un carré de size pixels.
	 */
	public void updateSize(int size) {
		this.size = size;
		updateIcons();
	}

	private void updateIcons() {
		Image thumb = size > 0 ? UIUtilities.resize(image, size) : image;
		Image img = UIUtilities.createReflectedImage(thumb);
		int w = img.getWidth(null), h = img.getHeight(null);
		BufferedImage normal = new BufferedImage(w + 2 * MARGIN, h + 2 * MARGIN, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = normal.createGraphics();
		g.drawImage(img, MARGIN, MARGIN, null);
		g.dispose();
		// Le cadre entoure la vignette seule, pas son reflet.
		BufferedImage selected = UIUtilities.createBufferedImage(normal);
		g = selected.createGraphics();
		UIUtilities.antialias(g);
		g.setColor(Graphe.SELECTED_COLOR);
		g.setStroke(new BasicStroke(2f));
		g.drawRoundRect(1, 1, w + 2 * MARGIN - 2, thumb.getHeight(null) + 2 * MARGIN - 2, 6, 6);
		g.dispose();
		setIcon(new ImageIcon(normal));
		setSelectedIcon(new ImageIcon(selected));
		revalidate();
		repaint();
	}
}
