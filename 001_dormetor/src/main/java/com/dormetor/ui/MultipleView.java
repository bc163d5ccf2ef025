/*
 * Stacks titled components vertically inside a vertically scrolling pane. Each addView call
 * appends a gray title label and its view, with a separator before every section but the first.
 * The inner panel tracks the viewport's width, so content wraps to the visible width and never
 * scrolls sideways; it scrolls by 40 px per step.
 */
package com.dormetor.ui;

import com.dormetor.kit.view.ui.CLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.JSeparator;
import javax.swing.Scrollable;
import javax.swing.border.EmptyBorder;

/**
 * A scroll pane that allows to stack components with titles.
 */
public class MultipleView extends JScrollPane
{
    private JPanel panel;
    private List<Component> views;
    private JLayout layout;
    /**
     * Top padding in pixels placed above every section title label.
     */
    private int topMargin;

    public MultipleView()
    {
        this(0);
    }
    
    /**
     * Creates a scroll pane that leaves the specified margin above each
     * section title.
     */
    public MultipleView(int topMargin)
    {
        this.topMargin = topMargin;
        panel = new BodyPanel();
        panel.setOpaque(false);
        // Vertical layout with expansion and zero gap between children.
        layout = new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 0, false);
        panel.setLayout(layout);
        views = new ArrayList<Component>();
        setOpaque(false);
        setBorder(null);
        setHorizontalScrollBarPolicy(
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        setViewportView(panel);
        getViewport().setBorder(null);
        getViewport().setOpaque(false);
    }

    public void addView(String title, Component view)
    {
        // Only sections after the first get a separator, so none appears above the first title.
        if (views.size() > 0)
        {
            panel.add(new JSeparator());
        }
        CLabel label = new CLabel (title);
        label.setForeground(Color.gray);
        label.setBorder(new EmptyBorder(topMargin, 5, 5, 0));
        panel.add (label, Integer.valueOf(1));
        panel.add(view);
        views.add(view);
    }

    private class BodyPanel extends JPanel implements Scrollable
    {
        public BodyPanel()
        {
            setOpaque(false);
        }

        public Dimension getPreferredScrollableViewportSize()
        {
            Dimension d = getPreferredSize();
            // Reports the parent's current height as the preferred viewport height, with the
            // preferred width unchanged.
            d.height = getParent().getHeight();
            return d;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect,
                                               int orientation,
                                               int direction)
        {
            return 40;
        }

        public boolean getScrollableTracksViewportHeight()
        {
            // Not tracking height lets content taller than the viewport scroll vertically.
            return false;
        }

        public boolean getScrollableTracksViewportWidth()
        {
            return true;
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect,
                                              int orientation,
                                              int direction)
        {
            // Arrow and track scrolling both move 40 px, whatever the direction or orientation.
            return 40;
        }
    }
}
