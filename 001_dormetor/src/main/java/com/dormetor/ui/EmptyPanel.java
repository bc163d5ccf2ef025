/*
 * Transparent panel that, while it has no children, paints a text label and sizes itself to that
 * label. Colors follow Graphe.FLAT: flat mode uses the menu color with no shadow, otherwise the
 * label color with a shadow in the same color. updateUI applies these again after a look-and-feel
 * change, replacing any setShadowColor value.
 */
package com.dormetor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicPanelUI;

public class EmptyPanel extends JPanel
{
    private String label;
    private Color shadowColor;
    
    public EmptyPanel()
    {
        this(null, 12f);
    }
    
    public EmptyPanel(String label, float fontSize)
    {
        this.label = label;
        setOpaque(false);
        setLayout(new BorderLayout());
        setFont(new JLabel().getFont().deriveFont(Font.PLAIN, fontSize));
        setForeground(Graphe.FLAT ? Graphe.MENU_COLOR : Graphe.LABEL_COLOR);
        shadowColor = Graphe.FLAT ? null : Graphe.LABEL_COLOR;
        // Installs BasicPanelUI whatever look and feel is in use.
        setUI(new BasicPanelUI());        
    }
    
    @Override
    public void updateUI()
    {
        super.updateUI();
        setForeground(Graphe.FLAT ? Graphe.MENU_COLOR : Graphe.LABEL_COLOR);
        shadowColor = Graphe.FLAT ? null : Graphe.LABEL_COLOR;
    }

    public void setShadowColor(Color shadowColor)
    {
        this.shadowColor = shadowColor;
    }

    public void setEmptyLabel(String label)
    {
        this.label = label;
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        if (getComponentCount() == 0)
        {
            Dimension dim = new Dimension();
            FontMetrics fm = getFontMetrics(getFont());
            // Label width plus insets by one line height; with children, the normal layout size is
            // used instead.
            dim.width = SwingUtilities.computeStringWidth(fm, label);
            dim.height = fm.getHeight();
            Insets insets = getInsets();
            dim.width += insets.left + insets.right;
            dim.height += insets.top + insets.bottom;
            return dim;
        }
        else return super.getPreferredSize();
    }
    
    @Override
    public void paintComponent(Graphics g)
    {
        if ((getComponentCount() == 0) && (label != null))
            UIUtilities.paintShadowText(g, getBounds(), getFont(), shadowColor, Graphe.FLAT ? Graphe.MENU_COLOR : getForeground(), 10, label);
        super.paintComponent(g);
    }
}
