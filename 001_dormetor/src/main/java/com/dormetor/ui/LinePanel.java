package com.dormetor.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel made of lines laid out top to bottom. Components are added to the current line;
 * newLine() starts another one. Each line is a JPanel laid out by a JLayout built from the line
 * layout (horizontal, baseline aligned by default).
 */
public class LinePanel extends JPanel
{
    /**
     * The current line, created on the first add after a newLine(), so that repeated newLine()
     * calls leave no empty line.
     */
    protected JPanel line;
    private JLayout lineLayout;

    /**
     * @param gap pixels between two lines and between two components of a line
     */
    public LinePanel(int gap)
    {
        super(new JLayout(JLayout.VERTICAL, JLayout.LEFT, gap));
        lineLayout = new JLayout(JLayout.HORIZONTAL, JLayout.BASELINE, gap);
        setOpaque(false);
    }

    /**
     * Lines created afterwards take the orientation, justification and gap of layout. A JLayout
     * cannot be shared (its clone shares the constraints), so each line gets its own copy.
     */
    public void setLineLayout(JLayout layout)
    {
        lineLayout = layout;
    }

    public void setVerticalGap(int gap)
    {
        ((JLayout) getLayout()).setGap(gap);
        revalidate();
    }

    public void newLine()
    {
        line = null;
    }

    /**
     * Adds c to the current line with the given JLayout constraints.
     */
    @Override
    public void add(Component c, Object constraints)
    {
        if (line == null)
        {
            line = new JPanel(new JLayout(lineLayout.getOrientation(), lineLayout.getJustification(), lineLayout.getGap()));
            line.setOpaque(false);
            super.add(line);
        }
        line.add(c, constraints);
    }

    public JLabel addLabel(String title)
    {
        JLabel label = new JLabel(title);
        add(label, null);
        return label;
    }

    @Override
    public void removeAll()
    {
        super.removeAll();
        line = null;
    }
}
