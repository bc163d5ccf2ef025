/*
 * A border that draws an optional label above a rounded outline and fills the inside with a
 * translucent copy of the background color. The top inset is the label height plus the border
 * size, so content starts below the title, while the other sides use the size alone. The label is
 * sized once in the constructor and painted at the border origin.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class RoundTitledBorder implements Border {
	
	
		JLabel title;
	    protected Color borderColor;
	    protected Color bgColor;
	    int arc;
	    int size = 2;

	    public RoundTitledBorder(String title, Color borderColor, Color bgColor, int arc) {
	    	if(title!=null) {
	    		this.title = new JLabel(title) {
	    			@Override public void updateUI() {
	    				super.updateUI();
	    				setFont(Graphe.TITLE_FONT);
	    			}
	    		};
	    		this.title.setForeground(borderColor);
	    		// Indents the title by half the arc.
	    		this.title.setBorder(new EmptyBorder(0,arc/2,0,0));
	    		this.title.setSize(this.title.getPreferredSize());
	    	}
	        this.borderColor = borderColor;
	        this.bgColor = bgColor;
	        this.arc = arc;		
	    }

		public Insets getBorderInsets(Component c) {
			// Example: a 16-pixel-high title with size 2 gives insets of 18, 2, 2, 2.
			return new Insets((title!=null?title.getPreferredSize().height:0)+size, size, size, size);
		}

		public boolean isBorderOpaque() {
			return false;
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			((Graphics2D)g).addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
			
			// All drawing below uses coordinates relative to the border's origin until the reverse
			// translate.
			g.translate(x,y);
			int t=0;
			int bw = 2;
			if(title!=null) {
				title.setForeground(borderColor);
				title.paint(g);
				t= title.getPreferredSize().height;
			}
			
			Color save = g.getColor();
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			g.setColor(borderColor);
			// The outline starts below the title at t and spans the remaining height.
			g.drawRoundRect(0,t, width-1, height-1-t, arc,arc);
			// The fill keeps the background's RGB with alpha 100 and is inset by size on each
			// side.
			g.setColor(new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), 100));
			g.fillRoundRect(size,t+size, width-1-size-size, height-t-1-size-size, arc,arc);
			
			g.translate(-x,-y);
			
			g.setColor(save);
		}
}
