/*
 * Progress bar look that draws a rounded outline in the foreground colour and clips painting to
 * it, so the standard determinate fill is cut to the rounded shape. In indeterminate mode it
 * paints its own rounded moving box instead of calling the base painter.
 */
package com.dormetor.ui.look;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class SmartProgressBarUI extends BasicProgressBarUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new SmartProgressBarUI();
    }
    protected void paintDeterminate(Graphics g, JComponent c)
    {
        int width = c.getWidth();
        int height = c.getHeight();
        ((Graphics2D)g).setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c.getForeground());
        // Using width-1 and height-1 keeps the one-pixel stroke inside the component. The 8-pixel
        // arcs match the fillRoundRect corners in paintIndeterminate.
        RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, width-1, height-1,8.0,8.0);
        ((Graphics2D)g).draw(rect);
        g.setClip(rect);
        super.paintDeterminate(g, c);
    }
    
    protected void paintIndeterminate(Graphics g, JComponent c) 
    {
        int width = c.getWidth();
        int height = c.getHeight();
        ((Graphics2D)g).setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c.getForeground());
        RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, width-1, height-1,8.0,8.0);
        ((Graphics2D)g).draw(rect);
        g.setClip(rect);
        
        // getBox updates the inherited box rectangle for the current animation frame. A null
        // result means there is nothing to fill.
        boxRect = getBox(boxRect);
        if (boxRect != null)
        {
            g.setColor(progressBar.getForeground());
            g.fillRoundRect( boxRect.x, boxRect.y, boxRect.width, boxRect.height,8,8);
        }            
    }
}
