/*
 * Builds form rows on top of LinePanel, whose children are line containers, and keeps
 * FLOATING_COLUMN components, usually captions, ending at the same x across lines. Each addition
 * records the component's AlignType and sets needRecompute. The next getPreferredSize or doLayout
 * then runs recomputeWidths once, widening each FLOATING_COLUMN component by its line's shortfall.
 * invalidate, removeAll and recompute set the flag again.
 */
package com.dormetor.ui;

import com.dormetor.kit.view.ui.CLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FieldPanel2 extends LinePanel
{
    public enum AlignType
    {
        FLOATING, FLOATING_COLUMN
    };    
    
    private static int GAP = 3;    
    /**
     * AlignType per added component; Hashtable rejects null, so a null align throws
     * NullPointerException.
     */
    private Hashtable<Component, AlignType> constraints;
    private boolean needRecompute = true;
    private Color labelColor;
    
    public FieldPanel2()
    {
        super(5);
        constraints = new Hashtable<Component, AlignType>();
        setBorder(new EmptyBorder(GAP, GAP, GAP, GAP));
    }

    public JPanel addComponent(Component c)
    {
        return addComponent(c, AlignType.FLOATING);
    }
    
    public JPanel addComponent(Component c, AlignType align)
    {
        return addComponent(c, align, false);
    }
    
    public JPanel addComponent(Component c, AlignType align, boolean newLine)
    {
        return addComponent(c, align, newLine, null);
    }

    
    public JPanel addComponent(Component c, AlignType align, Object constraints)
    {
        return addComponent(c, align, false, constraints);
    }

    public JPanel addField(String title, Component field)
    {
        return addField(title, field, true);
    }

    public JPanel addField(String title, Component field, Object constraints)
    {
        return addField(title, field, constraints, true);
    }
    
    public JPanel addField(String title, Component field, boolean newLine)
    {
        return addField(title, field, null, newLine);
    }
    
    public JPanel addField(String title, Component field, Object constraints, boolean newLine)
    {
        CLabel label = new CLabel(title);
        if (getLabelColor() != null)
            label.setForeground(getLabelColor());
        addComponent(label, AlignType.FLOATING_COLUMN);
        // The caption is FLOATING_COLUMN and the field FLOATING; the returned panel is the
        // inherited line after both additions.
        JPanel l = addComponent(field, AlignType.FLOATING, constraints);
        if (newLine)
            newLine();
        return l;
    }
    
    @Override
    public CLabel addLabel(String title)
    {
        return addLabel(title, JLabel.LEFT);
    }
    
    public CLabel addLabel(String title, int horizontalAlignement)
    {
        CLabel label = new CLabel(title);
        if (labelColor != null)
            label.setForeground(labelColor);
        addComponent(label, AlignType.FLOATING_COLUMN);
        // Set after addComponent has applied the Graphe.LEFT_ALIGN alignment, so the argument
        // wins; labelColor only reaches labels created after it is set.
        label.setHorizontalAlignment(horizontalAlignement);
        return label;
    }
    
    public JPanel addComponent(Component c, AlignType align, boolean newLine, Object contraints)
    {
        if (newLine)
            newLine();
        add(c, contraints);
        if (c instanceof CLabel)
            ((JLabel)c).setHorizontalAlignment(Graphe.LEFT_ALIGN ? JLabel.LEFT : JLabel.RIGHT);
        constraints.put(c, align);
        needRecompute = true;
        return line;
    }
    
    @Override
    public void removeAll()
    {
        super.removeAll();
        // A fresh map drops the entries of the removed components.
        constraints = new Hashtable<Component, AlignType>();
        needRecompute = true;
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        if (needRecompute)
        {  
            recomputeWidths();
            needRecompute = false;
        }
        return super.getPreferredSize();
    }
    
    public void recompute()
    {
        needRecompute = true;
        doLayout();
    }
    
    @Override
    public void doLayout()
    {
        super.doLayout();
        // Runs after the layout pass, so the new preferred widths take effect on a later layout.
        if (needRecompute)
        {
            recomputeWidths();
            needRecompute = false;        
        }
    }
    
    // Pads the FLOATING_COLUMN components of each column so they line up across all lines
    private void recomputeWidths()
    {
        int cols = getMaxComponents();
        for (int i=0; i<cols; i++)
        {
            int maxBefore = 0;
            int max = 0;
            for (int j=getComponentCount()-1; j>=0; j--)
            {
                Container line = (Container) getComponent(j);
                if (i < line.getComponentCount())
                {
                    Component c = line.getComponent(i);
                    if (constraints.containsKey(c) && constraints.get(c) == AlignType.FLOATING_COLUMN)
                    {
                        // Clearing the preferred size first measures the natural width rather than
                        // the padding from the last pass.
                        c.setPreferredSize(null);
                        // Widths before column i include components already padded for earlier
                        // columns in this pass.
                        maxBefore = Math.max(maxBefore, computeWidthTo(line, i));
                        max = Math.max(max, c.getPreferredSize().width);
                    }
                }
            }
            for (int j=getComponentCount()-1; j>=0; j--)
            {
                Container line = (Container) getComponent(j);
                if (i < line.getComponentCount())
                {
                    Component c = line.getComponent(i);
                    if (constraints.containsKey(c) && constraints.get(c) == AlignType.FLOATING_COLUMN)
                    {
                        int maxBeforeLine = computeWidthTo(line, i);
                        // E.g. line A has 50 before the caption and a caption 40 wide, line B has
                        // 80 and 20: maxBefore 80, max 40, so A's caption becomes 70 and B's 40,
                        // and both end 120 from the line start.
                        int width = max + (maxBefore - maxBeforeLine);
                        c.setPreferredSize(new Dimension(width, c.getPreferredSize().height));
                    }
                }
            }
        }
    }
    
    public void resetLayout()
    {
        doLayout();
    }
    
    @Override
    public void invalidate()
    {
        needRecompute = true;
        super.invalidate();
    }
    
    public int computeWidthTo(Container c, int count)
    {
        int width = 0;        
        int ccount = c.getComponentCount();
        
        // E.g. count 3 with widths 10, 20, 30 and gap 5 gives 60 + 2*5 = 70; the line's layout
        // must be a JLayout for the gap cast.
        for (int i=0; i<count && i<ccount; i++)
        {
            width += c.getComponent(i).getPreferredSize().width;
        }
        
        if (count>1)
            width += (count-1)*((JLayout)c.getLayout()).getGap();
        
        return width;
    }
    
    private int getMaxComponents()
    {
        int max = 0;
        
        // Largest component count of any line, which is the number of columns recomputeWidths
        // scans.
        for (int i=getComponentCount()-1; i>=0; i--)
            max = Math.max(max, ((Container) getComponent(i)).getComponentCount());
        
        return max;
    }

    public Color getLabelColor()
    {
        return labelColor;
    }

    public void setLabelColor(Color labelColor)
    {
        this.labelColor = labelColor;
    }
    
    
}
