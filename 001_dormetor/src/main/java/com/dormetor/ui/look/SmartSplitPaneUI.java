/*
 * Split pane look whose divider is the basic divider, given an empty 4-pixel border and a 5-pixel
 * size right after the base installUI.
 */
package com.dormetor.ui.look;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class SmartSplitPaneUI extends BasicSplitPaneUI
{
    
    private Color color;
    
    
    public BasicSplitPaneDivider createDefaultDivider()
    {
        return new BasicSplitPaneDivider( this )
        {
        };
    }
    
    
    public static ComponentUI createUI( JComponent c)
    {
        return new SmartSplitPaneUI();
    }
    
    public void installUI( JComponent c )
    {
        super.installUI(c);
        
        // Must follow super.installUI, which creates the divider this configures.
        divider.setBorder( new EmptyBorder(4,4,4,4) );
        divider.setDividerSize(5);        
    }
    
    public void setColor(Color color)
    {
        this.color = color;
    }
    
}
