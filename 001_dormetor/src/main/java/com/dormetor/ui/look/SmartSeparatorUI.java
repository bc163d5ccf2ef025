/*
 * Separator look that paints a relief border over the separator's full size instead of a line. A
 * single static ReliefBorder serves every separator that uses this look.
 */
package com.dormetor.ui.look;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class SmartSeparatorUI extends BasicSeparatorUI
{
    private static ReliefBorder b = new ReliefBorder();
    
    public static ComponentUI createUI(JComponent c)
    {
        return new SmartSeparatorUI();
    }
    
    public void paint(Graphics g, JComponent c)
    {
        Dimension dim = c.getSize();
        b.paintBorder(c, g, 0, 0, dim.width, dim.height);
    }
}
