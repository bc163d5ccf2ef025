/*
 * Separator that paints a horizontal line along its top edge, fading from fully transparent at
 * both ends to the border colour at alpha 100 in the middle. It draws two fading segments that
 * meet at half the width, so the strongest point stays centred at any width.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JSeparator;

public class SmartSeparator extends JSeparator
{
    private Color color = UIUtilities.getAlphaColor(Graphe.BORDER_COLOR,100);
    private Color endColor = UIUtilities.getAlphaColor(Graphe.BORDER_COLOR,0);
    
    public SmartSeparator()
    {        
        super();
    }
    
    public void paintComponent(Graphics g)
    {
        Rectangle rect = getBounds();
        System.out.println("bounds="+rect);
        int y = 0;
        UIUtilities.drawFadingLine(g, new Point2D.Double(0,y), endColor, new Point2D.Double(getWidth() / 2,y), color);
        UIUtilities.drawFadingLine(g, new Point2D.Double(getWidth() / 2,y), color, new Point2D.Double(getWidth(),y), endColor);
    }
    
    
    
    
}
