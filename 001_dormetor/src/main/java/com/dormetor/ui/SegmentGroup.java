package com.dormetor.ui;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ButtonUI;

/**
 * Row of joined toggle buttons (segmented control). In radio mode one segment is selected at a
 * time, and the first segment added starts selected; otherwise each segment toggles on its own.
 * Change listeners are told of every selection change, whether made by a click or by code.
 */
public class SegmentGroup extends JPanel
{
    private List<SegmentButton> segments = new ArrayList<SegmentButton>();
    private ButtonGroup group;
    private boolean dark = false;
    private Insets margin;
    private ButtonUI buttonUI;
    /** true while select(index, false) runs, so its change is not notified */
    private boolean silent = false;

    /** radio mode group holding the given segments */
    public SegmentGroup(String... texts)
    {
        this(true, texts);
    }

    /** count segments without text, to be filled by setSegmentText or setAction */
    public SegmentGroup(int count, boolean radioMode)
    {
        this(radioMode);
        for (int i = 0; i < count; i++)
            addSegment(null, null);
    }

    public SegmentGroup(boolean radioMode, String... texts)
    {
        super(new JLayout(JLayout.HORIZONTAL, JLayout.EXPAND, 0));
        setOpaque(false);
        setRadioMode(radioMode);
        for (String text : texts)
            addSegment(text);
    }

    public void setRadioMode(boolean radioMode)
    {
        if (group != null)
            for (SegmentButton b : segments)
                group.remove(b);
        group = radioMode ? new ButtonGroup() : null;
        if (group != null)
        {
            for (SegmentButton b : segments)
                group.add(b);
            if (getSelectedIndex() == -1 && !segments.isEmpty())
                select(0, false);
        }
    }

    public SegmentButton addSegment(String text)
    {
        return addSegment(text, null);
    }

    public SegmentButton addSegment(Icon icon)
    {
        return addSegment(null, icon);
    }

    public SegmentButton addSegment(String text, Icon icon)
    {
        SegmentButton b = new SegmentButton(text, icon);
        segments.add(b);
        if (group != null)
            group.add(b);
        add(b);
        // Only the two ends are rounded: "first" and "last" are read by SmartButtonUI.
        for (int i = segments.size() - 1; i >= 0; i--)
            segments.get(i).putClientProperty("JButton.segmentPosition", segments.size() == 1 ? null
                    : i == 0 ? "first" : i == segments.size() - 1 ? "last" : "middle");
        // The first segment of a radio group is selected without notifying.
        if (group != null && segments.size() == 1)
            select(0, false);
        revalidate();
        repaint();
        return b;
    }

    public void removeSegment(SegmentButton b)
    {
        segments.remove(b);
        if (group != null)
            group.remove(b);
        remove(b);
        revalidate();
        repaint();
    }

    public int getSegmentCount()
    {
        return segments.size();
    }

    public SegmentButton getSegment(int index)
    {
        return segments.get(index);
    }

    public String getSegmentText(int index)
    {
        return segments.get(index).getText();
    }

    public void setSegmentText(int index, String text)
    {
        segments.get(index).setText(text);
    }

    /**
     * @return the index of the first segment whose text equals text, or -1
     */
    public int indexOf(String text)
    {
        for (int i = 0; i < segments.size(); i++)
            if (text.equals(segments.get(i).getText()))
                return i;
        return -1;
    }

    /**
     * @return the index of the first selected segment, or -1 when none is selected
     */
    public int getSelectedIndex()
    {
        for (int i = 0; i < segments.size(); i++)
            if (segments.get(i).isSelected())
                return i;
        return -1;
    }

    public void select(int index)
    {
        select(index, true);
    }

    /**
     * Selects the segment. Listeners are told only when notify is set and the selection changes.
     */
    public void select(int index, boolean notify)
    {
        silent = !notify;
        segments.get(index).setSelected(true);
        silent = false;
    }

    public void addChangeListener(ChangeListener l)
    {
        listenerList.add(ChangeListener.class, l);
    }

    protected void fireStateChanged()
    {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
            l.stateChanged(e);
    }

    /** draws the segments with the dark (menu coloured) style of SmartButtonUI */
    public void setDark(boolean dark)
    {
        this.dark = dark;
        for (SegmentButton b : segments)
            b.putClientProperty("dark", dark ? Boolean.TRUE : null);
        repaint();
    }

    /** space around each segment's text and icon */
    public void setMargin(Insets margin)
    {
        this.margin = margin;
        for (SegmentButton b : segments)
            b.setBorder(new EmptyBorder(margin));
        revalidate();
    }

    /** the UI shared by all segments, kept when the look and feel changes */
    public void setButtonUI(ButtonUI buttonUI)
    {
        this.buttonUI = buttonUI;
        for (SegmentButton b : segments)
            b.updateUI();
        revalidate();
        repaint();
    }

    /**
     * The font of the segments. JPanel's constructor reads and sets the font before the segment
     * list exists, hence the null checks.
     */
    @Override
    public Font getFont()
    {
        return segments == null || segments.isEmpty() ? super.getFont() : segments.get(0).getFont();
    }

    @Override
    public void setFont(Font font)
    {
        super.setFont(font);
        if (segments != null)
            for (SegmentButton b : segments)
                b.setFont(font);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        for (SegmentButton b : segments)
            b.setEnabled(enabled);
    }

    /**
     * The baseline of the first segment; all segments get the full height of the group.
     */
    @Override
    public int getBaseline(int width, int height)
    {
        if (segments.isEmpty())
            return -1;
        Insets insets = getInsets();
        SegmentButton b = segments.get(0);
        return insets.top + b.getBaseline(b.getPreferredSize().width, height - insets.top - insets.bottom);
    }

    public class SegmentButton extends JToggleButton
    {
        public SegmentButton(String text, Icon icon)
        {
            super(text, icon);
            putClientProperty("rounded", Boolean.TRUE);
            if (dark)
                putClientProperty("dark", Boolean.TRUE);
            setFocusPainted(false);
            addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    // In radio mode only the newly selected segment notifies, not the one it
                    // replaces.
                    if (!silent && (group == null || e.getStateChange() == ItemEvent.SELECTED))
                        SegmentGroup.this.fireStateChanged();
                }
            });
        }

        @Override
        public void updateUI()
        {
            if (buttonUI != null)
                setUI(buttonUI);
            else
                super.updateUI();
            if (SegmentGroup.this.margin != null)
                setBorder(new EmptyBorder(SegmentGroup.this.margin));
        }
    }
}
