/*
 * Lays out one radio button per label string in a row, all in a single button group, with the
 * first one preselected. The sel field tracks the chosen button. A click updates it and sends an
 * ItemEvent carrying the label text to registered listeners, while select(String) changes the
 * choice in code without notifying anyone.
 */
package com.dormetor.ui;

import java.awt.FontMetrics;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Ce panel contient des JRadioButton mutuellement exclusif. </p>
 * Il est immutable : une fois les items ajoutés on ne peut plus les modifier. </p>
 * Il implement également le ItemSelectable pour communiquer au monde extérieur
 * les changements de selections, et il fire des ItemEvent avec en object l'item
 * selectionné et en state SELECTED.
 */
public class ChoiceGroup extends JPanel implements ItemSelectable, Baseline {
    private ButtonGroup group;
    private List<ItemListener> listeners;
    /**
     * Null only when the group was built with no labels.
     */
    private JRadioButton sel;

    public ChoiceGroup(String... args) {
        setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.BOTTOM));
        setBorder(null);
        setOpaque(false);
        group = new ButtonGroup();

        for (int i = 0; i < args.length; i++) {
            JRadioButton b = new JRadioButton(args[i]);
            b.setOpaque(false);
            group.add(b);
            add(b);

            if (i == 0) {
                b.setSelected(true);
                sel = b;
            }
        }

        registerActionListener();
    }

    /**
     * Uses the first button's font ascent plus the panel and button top insets; with no buttons,
     * nextElement throws NoSuchElementException.
     */
    public int getBaseline() {
        AbstractButton b = group.getElements().nextElement();
        FontMetrics fm = b.getFontMetrics(b.getFont());

        int baseline = getInsets().top + fm.getMaxAscent() + b.getInsets().top;

        return baseline;
    }

    public Object[] getSelectedObjects() {
        if (sel == null) {
            return null;
        }

        // Only the label text is returned, not the button.
        return new Object[] { sel.getText() };
    }

    public void select(String selection) {
        // Searches from the last child, so with duplicate labels the last matching button wins,
        // and an unknown label changes nothing. Calling setSelected fires no action event, so
        // listeners are not told.
        for (int i = getComponentCount() - 1; i >= 0; i--) {
            JRadioButton b = (JRadioButton) getComponent(i);

            if (b.getText().equals(selection)) {
                b.setSelected(true);
                sel = b;

                return;
            }
        }
    }

    public String getSelection() {
        return (sel == null) ? null : sel.getText();
    }

    public int getSelectedIndex() {
        return UIUtilities.indexOf(this, sel);
    }

    private void registerActionListener() {
        ActionListener l = new ActionListener()
            {
                public void actionPerformed(ActionEvent e) {
                    JRadioButton src = (JRadioButton) e.getSource();

                    // Clicking the already chosen button still arrives here while selected, so
                    // listeners can receive the same selection twice.
                    if (src.isSelected()) {
                        sel = src;
                        fireItemEvent(src.getText());
                    }
                }
            };

        for (int i = getComponentCount() - 1; i >= 0; i--) {
            ((JRadioButton) getComponent(i)).addActionListener(l);
        }
    }

    public void addItemListener(ItemListener l) {
        if (listeners == null) {
            listeners = new ArrayList<ItemListener>();
        }

        listeners.add(l);
    }

    private void fireItemEvent(String selection) {
        if (listeners != null) {
            ItemEvent e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                    selection, ItemEvent.SELECTED);

            // Listeners are called in reverse order of registration.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).itemStateChanged(e);
            }
        }
    }

    public void removeItemListener(ItemListener l) {
        if ((listeners != null) && (l != null)) {
            listeners.remove(l);

            if (listeners.size() == 0) {
                // Dropping the empty list lets fireItemEvent skip creating the event.
                listeners = null;
            }
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The children are disabled too, since disabling the panel alone leaves its buttons
        // clickable.
        for (int i = getComponentCount() - 1; i >= 0; i--) {
            getComponent(i).setEnabled(enabled);
        }
    }
}
