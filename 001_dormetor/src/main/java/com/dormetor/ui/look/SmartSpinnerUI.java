/*
 * Spinner look with borderless arrow buttons and a hand-drawn divider: paint adds a vertical line
 * to the left of the buttons and a short horizontal line between them. The buttons and the line
 * positions are both computed from arrowWidth and offset, so they stay aligned.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.ArrowIcon;
import com.dormetor.ui.Graphe;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSpinnerUI;

public class SmartSpinnerUI extends BasicSpinnerUI
{
    /**
     * Top and bottom inset of each arrow button; paint also uses it to place the divider.
     */
    private static int offset=5;    

    private static int arrowWidth=8;
    
    public static ComponentUI createUI(JComponent c)
    {        
        return new SmartSpinnerUI();
    }
    
    public void installUI(JComponent c)
    {
        super.installUI(c);
        c.setFont(Graphe.TEXT_FONT);
    }
    
    
    public void paint(Graphics g, JComponent c)
    {
        super.paint(g, c);
        // The lines are drawn only while the spinner's first child is visible.
        if( c.getComponent(0).isVisible() )
        {
            g.setColor( Graphe.BORDER_COLOR );
            // o = 5*2+8 = 18, matching a 5-pixel side inset, the 8-pixel arrow and another 5-pixel
            // inset. On a 100-pixel-wide spinner the vertical line sits at x = 82, and the
            // horizontal one runs from 84 to 97 at half the height.
            int o = offset*2+arrowWidth;
            g.drawLine( c.getWidth()-o , 2, c.getWidth()-o,c.getHeight()-4 );
            g.drawLine( c.getWidth()-o+2, c.getHeight()/2-1,c.getWidth()-3,c.getHeight()/2-1 );
        }
    }
    
    protected Component createNextButton()
    {
        JButton c = createArrowButton( SwingConstants.NORTH );
        installNextButtonListeners(c);
        return c;
    }
    
    protected Component createPreviousButton()
    {
        JButton c = createArrowButton( SwingConstants.SOUTH );
        installPreviousButtonListeners(c);
        return c;
    }
    
    private JButton createArrowButton(int direction)
    {
        JButton c = new JButton( new ArrowIcon( direction, arrowWidth, Graphe.BORDER_COLOR )  )
        {
            public void paintComponent(Graphics g)
            {
                // décale l'icône d'un pixel quand le bouton est enfoncé
                if( getModel().isPressed() )
                {
                    g.translate( 1, 1 );
                }
                super.paintComponent( g );
                if( getModel().isPressed() )
                {
                    g.translate( -1, -1 );
                }
            }
        };
        // The buttons never take focus, so clicking an arrow does not move the keyboard focus.
        c.setRequestFocusEnabled(false);
        c.setFocusable(false);        
        // Transparent with no content area, so only the arrow icon is painted over the spinner
        // background.
        c.setOpaque(false);
        c.setContentAreaFilled(false);
        c.setBorder(new EmptyBorder(offset,5,offset,5));
        return c;
    }
}
