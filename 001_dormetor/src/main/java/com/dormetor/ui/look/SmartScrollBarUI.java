/*
 * Scroll bar look with a flat track, custom arrow buttons and a painted thumb whose gradient
 * depends on whether the thumb is dragged, hovered or idle. A ThumbListener installed alongside
 * the base listeners tracks the pointer and updates isOver through setIsOver, which repaints only
 * when the flag changes. paintThumb reads isOver and the inherited isDragging flag, and adds three
 * small relief markers centred along the thumb.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class SmartScrollBarUI extends BasicScrollBarUI
{
    /**
     * Created in installListeners and kept so that uninstallListeners removes the same instance.
     */
    private ThumbListener listener;
    
    private boolean isOver = false;
    
    /**
     * Private, so instances come only from createUI.
     */
    private SmartScrollBarUI()
    {
    }
    
    public static ComponentUI createUI(JComponent c)
    {
        return new SmartScrollBarUI();
    }
    protected void installListeners()
    {
        super.installListeners();
        listener = new ThumbListener();
        scrollbar.addMouseListener(listener);
        scrollbar.addMouseMotionListener(listener);
    }
    protected void uninstallListeners()
    {
        super.uninstallListeners();
        scrollbar.removeMouseMotionListener(listener);
        scrollbar.removeMouseListener(listener);
    }
    
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
    {
        // Returns before the translate below, so this path has no origin to restore. Disabled bars
        // show no thumb.
        if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
        {
            return;
        }
        
        int w = thumbBounds.width;
        int h = thumbBounds.height;
        
        // Moves the origin to the thumb so the drawing below uses local coordinates. The translate
        // back at the end must run, or later painting in the bar is offset.
        g.translate( thumbBounds.x, thumbBounds.y );
        
        g.setColor(Graphe.DARKER_COLOR);
        
        g.drawRect( 0, 0, w-1, h-1 );
        
        g.setColor( Graphe.DARKER_COLOR );
        g.fillRect(0, 0, w-1, h-1);
        
        // Dragging takes precedence over hover: a dragged thumb uses the middle-to-bright gradient
        // even while the pointer is over it.
        if(isDragging)
        {
            UIUtilities.paintGradient( g, new Rectangle(0, 0, w-1, h-1), Graphe.MIDDLE_COLOR, Graphe.BRIGHTER_COLOR, 1);
        } else if(isOver)
        {
            g.setColor( Graphe.MIDDLE_COLOR );
            UIUtilities.paintGradient( g, new Rectangle(0, 0, w-1, h-1), Graphe.BRIGHTER_COLOR, Graphe.MIDDLE_COLOR, 1);
        } else
        {
            UIUtilities.paintGradient( g, new Rectangle(0, 0, w-1, h-1), Graphe.BRIGHTER_COLOR, Graphe.MIDDLE_DARKER_COLOR, 1);
        }
        
        
        // une ligne claire au dessus
        g.setColor( Graphe.BRIGHTER_COLOR );
        g.drawLine( 1,1, 1,h-2 );
        g.drawLine( 2,1, w-3, 1);
        
        // une ligne claire en dessous
        g.setColor( Graphe.BRIGHTER_COLOR );
        g.drawLine( 2,h-2, w-2, h-2);
        g.drawLine( w-2,1, w-2, h-3 );
        
        
        ReliefBorder b = new ReliefBorder();
        
        // Three markers 2 pixels thick with 1-pixel gaps span 3*2+2*1 = 8 pixels. On a
        // 40-pixel-tall vertical thumb the first starts at (40-8)/2 = 16, and the others at 19 and
        // 22. Each marker is inset 4 pixels from both sides across the thumb.
        int numMarker = 3;
        int size = 2;
        int margin = 4;
        int gap = 1;
        
        if( scrollbar.getOrientation() == SwingConstants.VERTICAL )
        {
            int y = ( h - ( ( gap * ( numMarker-1 ) + ( size * numMarker ) ) ) ) / 2 ;
            
            for( int i = 0; i < numMarker; i++ )
            {
                b.paintBorder( c, g, margin,  y, w - ( margin * 2 ), size );
                y += gap + size;
            }
        } else
        {
            int x = ( w - ( ( gap * ( numMarker-1 ) + ( size * numMarker ) ) ) ) / 2 ;
            
            for( int i = 0; i < numMarker; i++ )
            {
                b.paintBorder( c, g, x,  margin, size, h - ( margin * 2 ) );
                x += gap + size;
            }
        }
        
        
        g.translate( -thumbBounds.x, -thumbBounds.y );
    }
    
    /**
     * Compares first, so pointer moves that stay inside or outside the thumb do not repaint on
     * every event.
     */
    protected void setIsOver( boolean v )
    {
        if( isOver != v )
        {
            isOver = v;
            scrollbar.repaint();
        }
    }
    
    /**
     * Fills the whole track with the background colour instead of using the base track painting.
     */
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
    {
        g.setColor( Graphe.BACKGROUND );
        g.fillRect( trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height );
    }
    
    protected JButton createDecreaseButton(int orientation)
    {
        return new SmartArrowButton( orientation );
    }
    
    protected JButton createIncreaseButton(int orientation)
    {
        return new SmartArrowButton( orientation );
    }
    
    
    
    /**
     * Hover tracking for the thumb: each move sets isOver from whether the pointer lies in
     * getThumbBounds, and leaving the bar clears it.
     */
    protected class ThumbListener extends MouseAdapter implements MouseMotionListener
    {
        public void mouseDragged(MouseEvent e)
        {
        }
        
        public void mouseExited(MouseEvent e)
        {
            setIsOver(false);
            
            ((Component)e.getSource()).repaint();
        }
        
        /**
         * A press on the thumb repaints the bar so the drag gradient can appear.
         */
        public void mousePressed(MouseEvent e)
        {
            if( getThumbBounds().contains( e.getX(), e.getY() ) )
            {
                ((Component)e.getSource()).repaint();
            }
        }
        
        public void mouseMoved(MouseEvent e)
        {
            setIsOver( getThumbBounds().contains( e.getX(), e.getY() ) );
            
        }
    }
}
