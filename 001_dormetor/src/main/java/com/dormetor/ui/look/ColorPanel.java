/*
 * Fills itself with a UIUtilities gradient from the start to the end color, or with its plain
 * background when no start color was given. The texture loaded at construction is drawn only by
 * paintTexture, which tiles it across the panel in image-sized steps.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class ColorPanel extends JPanel {
	
	private Color startColor, endColor;
	private int gradientType;
	private Image texture;

	public ColorPanel(Color startColor, Color endColor, int gradientType) {
		texture = Resources.getImage("images/bg.png");
		this.startColor = startColor;
		this.endColor = endColor;
		this.gradientType = gradientType;
	}

	@Override
	public void paintComponent(Graphics g) {
		paintGradient(g);
	}

	private void paintGradient(Graphics g) {
		Rectangle rect = getBounds();
		if (startColor == null) {
			g.setColor(getBackground());
			((Graphics2D)g).fill(new Rectangle(0,0, rect.width, rect.height));
		} else {
			UIUtilities.paintGradient(g, rect, startColor, endColor, gradientType);
		}
	}

	public void paintTexture(Graphics g) {
		Color old = g.getColor();
		Composite c = ((Graphics2D)g).getComposite();
		
		Rectangle rect = getBounds();
		
		int tw = texture.getWidth(null), th = texture.getHeight(null);
		// Example: a 64-pixel texture on a 100-pixel-wide panel is drawn at x 0 and 64, the second
		// tile running past the edge.
		for(int y=0; y<rect.height;y+=th) {
			for(int x=0; x<rect.width;x+=tw) {
				g.drawImage(texture, x,y,tw,th,null);
			}
		}
		((Graphics2D)g).setComposite(c);
		g.setColor(old);
	}
	


}
