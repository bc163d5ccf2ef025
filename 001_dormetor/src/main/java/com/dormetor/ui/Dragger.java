/*
 * Lets the user move a component, or a separate target, by dragging with the mouse. The Dragger
 * listens on the handle component: mousePressed records the press point, each mouseDragged shifts
 * the target by the pointer's offset from that point, and mouseReleased clears it. Before each
 * move, adjustLocation may clamp the location to the parent's size, or to the screen for windows.
 */
package com.dormetor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class Dragger implements MouseMotionListener, MouseListener
{
    /**
     * Press point in the handle's coordinates; -1 means no press is in progress, so drag events
     * are ignored.
     */
    int x, y;
    /**
     * When set, this is moved instead of the event source, while the handle stays the listening
     * component.
     */
    Component toMove;
    boolean constrained;
    boolean withInsets=false;
    
    public Dragger(Component c)
    {
        this(c, false); 
    }
    
    public Dragger(Component c, boolean withInsets)
    {
        this.withInsets = withInsets;
        c.addMouseMotionListener(this);
        c.addMouseListener(this);
        this.constrained = true;
        x = y = -1;
    }
    
    public Dragger(Component c, Component toMove)
    {
        this(c);
        this.toMove = toMove;
    }
    
    /**
     * Set this component draggable (movable). 
     * When constraint is true, the movement of the component is clamped within its parent container
     * @param c
     */
    
    public static Component setDraggable(Component c, boolean constraint)
    {
        Dragger d = new Dragger(c);
        d.setConstrained(constraint);
        return c;
    }
    
    public static Component setDraggable(Component c)
    {
        return setDraggable(c, true);
    }

    public void mouseDragged(MouseEvent e)
    {
        if (x == -1) return;
        Component c;
        if (toMove != null)
            c = toMove;
        else
            c = (Component) e.getSource();
        
        Point p = c.getLocation();
        // The offset from the press point is added to the current location; e.g. pressed at x 10,
        // a drag event at x 14 moves the target 4 pixels right.
        p.x += (e.getX()-x);
        p.y += (e.getY()-y);
        
        // adjustLocation edits p in place and its return value is not used here, so overrides must
        // change p itself.
        adjustLocation(c, p);
        c.setLocation(p);
    }
    
    /**
     * Method to override to restrict the dragging into limits or transformations.
     * @param c the moved component
     * @param p the position to adjust
     * @return adjusted position
     */
    
    protected Point adjustLocation(Component c, Point p)
    {
        if (constrained)
        {
            Dimension dim = new Dimension();

            if (c instanceof Window)
            {
                dim.width = Toolkit.getDefaultToolkit().getScreenSize().width;
                dim.height = Toolkit.getDefaultToolkit().getScreenSize().height;      
            }
            else
            {
                dim.width = c.getParent().getSize().width;
                dim.height = c.getParent().getSize().height;
            }
            // The right and bottom checks run last; e.g. parent width 300, target width 100, p.x
            // 250 becomes 200, and a target wider than its bounds ends with a negative x.
            if (p.x < 0) p.x = 0;
            if (p.y < 0) p.y = 0;
            if (p.x+c.getSize().width>dim.width)
                p.x = dim.width-c.getSize().width; 
            if (p.y+c.getSize().height>dim.height)
                p.y = dim.height-c.getSize().height;
        } 
        
        return p;
    }

    public void setConstrained(boolean value)
    {
        this.constrained = value;
    }

    public void mouseMoved(MouseEvent e)
    {        
    }

    public void mouseClicked(MouseEvent e)
    {        
    }

    public void mouseEntered(MouseEvent e)
    {        
    }

    public void mouseExited(MouseEvent e)
    {        
    }

    public void mousePressed(MouseEvent e)
    {
        x = e.getX();
        y = e.getY();
    }

    public void mouseReleased(MouseEvent e)
    {
        // Reads as x = y = -1, ending the drag.
        x = y =- 1;
    }
}
