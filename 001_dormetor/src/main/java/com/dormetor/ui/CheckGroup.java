/*
 * Shows a list model's items as a vertical stack inside a borderless, transparent scroll pane. In
 * editable mode each item is a check box the user can tick; otherwise only the selected items
 * appear, as plain labels. A multi-interval selection model holds the state. Ticking a box changes
 * that model, and its listener callback rebuilds every row, so the panel is always redrawn from
 * the selection model rather than edited in place. Replacing the list model also replaces the
 * selection model.
 */
package com.dormetor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CheckGroup extends JPanel implements ListSelectionListener {
    private Border border = new EmptyBorder(0, 0, 0, 0);
    private JLabel nothing;
    private ListModel model;
    private ListSelectionModel selectionModel;
    private JPanel panel;
    private JScrollPane scroll;
    private boolean editable = false;
    /**
     * Shared by every check box. It maps a box's position among the panel's children to the same
     * model index, which holds because in editable mode the panel contains only check boxes added
     * in model order.
     */
    private ItemListener listener;

    public CheckGroup() {
        panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new JLayout(JLayout.VERTICAL, JLayout.LEFT));
        listener = new ItemListener()
        {
            // A tick adds the single index to the selection model, which triggers valueChanged and
            // a full rebuild, so the box that fired is replaced by a new one.
            public void itemStateChanged(ItemEvent e) {
                JCheckBox cb = (JCheckBox) e.getSource();
                int index = UIUtilities.indexOf(cb.getParent(), cb);

                if (cb.isSelected()) {
                    selectionModel.addSelectionInterval(index, index);
                } else {
                    selectionModel.removeSelectionInterval(index, index);
                }
            }
        };

        // One label instance, reused whenever the read-only view has no selected item.
        nothing = new JLabel("Aucune s\u00e9lection");
        nothing.setFont(nothing.getFont().deriveFont(Font.ITALIC));
        nothing.setForeground(Color.gray);
        nothing.setOpaque(false);

        scroll = new JScrollPane(panel);
        setLayout(new BorderLayout());
        setOpaque(false);
        add(scroll);
        scroll.setOpaque(false);
        scroll.setBorder(null);
        scroll.getViewport().setOpaque(false);
        ((JComponent) scroll.getViewport().getView()).setOpaque(false);
        // Starts with an empty model so model and selectionModel are set before any caller
        // supplies a model.
        setModel(new DefaultListModel());
    }

    /**
     * The old selection is dropped for a new, empty selection model, and this panel stops
     * listening to the old one. The panel is rebuilt here from the new model.
     */
    public void setModel(ListModel model) {
        this.model = model;

        // Unhooking keeps the old selection model, which callers may still hold from
        // getSelectionModel, from triggering rebuilds of this panel.
        if (selectionModel != null) {
            selectionModel.removeListSelectionListener(this);
        }

        selectionModel = new DefaultListSelectionModel();
        selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        selectionModel.addListSelectionListener(this);
        updateContent();
    }

    /**
     * Compares by identity, not equals, and marks every matching index; each match fires
     * valueChanged and a full rebuild, while no match leaves the selection unchanged.
     */
    public void select(Object obj) {
        for (int i = model.getSize() - 1; i >= 0; i--) {
            if (model.getElementAt(i) == obj) {
                selectionModel.addSelectionInterval(i, i);
            }
        }
    }

    public void setEditable(boolean editable) {
        if (this.editable == editable) {
            return;
        }

        this.editable = editable;
        updateContent();
    }

    public void valueChanged(ListSelectionEvent e) {
        updateContent();
    }

    private void updateContent() {
        // désenregistre les listeners
        for (int i = panel.getComponentCount() - 1; i >= 0; i--)
            if (panel.getComponent(i) instanceof JCheckBox) {
                ((JCheckBox) panel.getComponent(i)).removeItemListener(listener);
            }

        // Listeners are detached first so the discarded boxes no longer write into the selection
        // model.
        panel.removeAll();

        if (editable) {
            for (int i = 0; i < model.getSize(); i++) {
                JCheckBox b = createCheckBox();
                b.setText(model.getElementAt(i).toString());
                b.setOpaque(false);
                b.setBorder(border);
                // Set before the listener is attached, so restoring the state does not fire back
                // into the selection model and loop into another rebuild.
                b.setSelected(selectionModel.isSelectedIndex(i));
                b.addItemListener(listener);
                panel.add(b);
            }
        } else {
            for (int i = 0; i < model.getSize(); i++) {
                if (selectionModel.isSelectedIndex(i)) {
                    JLabel label = new JLabel(model.getElementAt(i).toString());
                    label.setBorder(border);
                    panel.add(label);
                }
            }

            // When no item is selected, for example with a fresh model, the panel would be empty,
            // so the gray italic placeholder is shown instead.
            if (panel.getComponentCount() == 0) {
                panel.add(nothing);
            }
        }

        // Needed because the children were swapped after layout; without it the scroll pane keeps
        // its old size and stale pixels.
        revalidate();
        repaint();
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Override point for a custom check box subclass; it is called once per item on each editable
     * rebuild.
     */
    protected JCheckBox createCheckBox() {
        return new JCheckBox();
    }

    /**
     * The returned object is replaced on each setModel call, so a reference taken earlier stops
     * reflecting this panel.
     */
    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public static void main(String[] args) {
        CheckGroup group = new CheckGroup();
        DefaultListModel model = new DefaultListModel();
        // Every later add(1, ...) inserts right after "coucou", so the entries below it appear in
        // reverse order of their calls, and the repeated "pouf" strings become separate rows.
        model.add(0, "coucou");
        model.add(1, "pouf");
        model.add(1, "pouf");
        model.add(1, "pouf");
        model.add(1, "zoub");
        model.add(1, "yargla");
        model.add(1, "pim pam poum");
        model.add(1, "artatouiile");
        model.add(1, "sdf");
        model.add(1, "pouf");
        model.add(1, "pouf");
        model.add(1, "dfdf");
        model.add(1, "poudffdf");
        model.add(1, "poudfdfdfdfdff");
        group.setModel(model);

        JButton b = new JButton("toggle editable");
        b.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e) {
                        group.setEditable(!group.isEditable());
                    }
                });

        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frame.getContentPane().add(group);
        frame.getContentPane().add(b, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
    }
}
