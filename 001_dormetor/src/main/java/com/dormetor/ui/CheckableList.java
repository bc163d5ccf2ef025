/*
 * Presents items as a vertical column of toggle buttons that show a check icon when on, with an
 * optional button at the bottom that switches all of them on or off. The items list and the toggle
 * panel stay index-aligned: toggle i stands for item i, which getSelectedItems and
 * setSelectedItems rely on. Each toggle's item events go to itemStateChanged, which refreshes the
 * global button label. It then calls the onSelectionChange hook unless a batch update has set the
 * processing flag. Subclasses customise toggles through createBasicToggle and prepareToggle.
 */
package com.dormetor.ui;

import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.icon.EmptyIcon;

public class CheckableList<T> extends EmptyPanel
    implements ItemListener, ActionListener {
    // est-ce qu'un élément est en cours de traitement
    private boolean processing = false;

    /** pane contenant les cases à cocher. */
    private BasicScrollable togglesPanel;

    /** bouton de gestion globale. */
    private JButton toggleAllButton;

    /** scroll pour les cases à cocher. */
    private JScrollPane scroll;

    /** label de selectionAll. */
    private String selectAllStr = "Afficher tous les calendriers";

    /** label de unselectAll. */
    private String unselectAllStr = "Masquer tous les calendriers";

    /**
     * contient les items (à l'index i, on a un item qui correspond au toggle à
     * l'index i).
     */
    private List<T> items;
    /**
     * Upper bound in pixels on the preferred viewport height, 600 unless changed.
     */
    private int maxHeight;

    public CheckableList() {
        this(null, null);
    }

    public CheckableList(String selectAllStr, String unselectAllStr) {
        setLayout(new BorderLayout(10, 10));
        setMaxHeight(600);
        // These assignments replace the field initial values, so in the no-arg form both labels
        // become null and no toggle-all button is created.
        this.selectAllStr = selectAllStr;
        this.unselectAllStr = unselectAllStr;

        items = new ArrayList<T>();

        togglesPanel = new BasicScrollable(new JLayout(JLayout.VERTICAL, JLayout.LEFT)) {
                // limite la hauteur préférée à maxHeight
                public Dimension getPreferredScrollableViewportSize() {
                    // Takes the panel's full preferred size and caps only the height; for example,
                    // 900 px of toggles at maxHeight 600 gives a 600 px viewport, and the rest
                    // scrolls.
                    Dimension d = super.getPreferredSize();
                    d.height = Math.min(d.height, maxHeight);

                    return d;
                }
            };
        togglesPanel.setOpaque(false);

        scroll = new JScrollPane(togglesPanel);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(null);

        if ((selectAllStr != null) && (unselectAllStr != null)) {
            // Starts on the unselect label because new toggles are created selected.
            toggleAllButton = new JButton(unselectAllStr);
            toggleAllButton.putClientProperty("rounded", Boolean.TRUE);
            toggleAllButton.setFocusable(false);
            toggleAllButton.addActionListener(this);
        }

        setOpaque(false);
    }

    public BasicScrollable getTogglesPanel() {
        return togglesPanel;
    }

    public Icon getCheckIcon() {
        return Resources.getIcon("img/check2.png");
    }

    public void setSelectedItems(List<T> cals) {
        // Each setSelected below fires itemStateChanged. The flag keeps those calls from reaching
        // onSelectionChange, and the explicit call afterwards sends one notification with the
        // final selection.
        processing = true;

        for (int i = 0; i < togglesPanel.getComponentCount(); i++) {
            // Membership uses the list's contains, so equals decides; a null list deselects every
            // toggle.
            boolean selected = (cals != null) && cals.contains(items.get(i));
            ((JToggleButton) togglesPanel.getComponent(i)).setSelected(selected);
        }

        processing = false;
        itemStateChanged(null);
    }

    public void clear() {
        togglesPanel.removeAll();
        items.clear();
        // Also removes the scroll pane and the button from this panel, which is what lets addItem
        // detect the next first item.
        removeAll();
    }

    public void addItems(List<T> items) {
        for (T t : items) {
            addItem(t);
        }
    }

    public void addItem(T item) {
        items.add(item);

        // ajoute la case à cocher
        JToggleButton cb = createToggle(item);
        togglesPanel.add(cb);

        // met tous les trucs si jamais il n'y en avait pas avant
        if (getComponentCount() == 0) {
            if (toggleAllButton != null) {
                add(toggleAllButton, BorderLayout.SOUTH);
            }

            add(scroll, BorderLayout.CENTER);
        }
    }

    protected JToggleButton createToggle(T item) {
        JToggleButton cb = createBasicToggle();
        cb.setText(item.toString());
        cb.setFocusPainted(false);
        cb.setOpaque(false);
        cb.setFont(cb.getFont().deriveFont(Font.PLAIN));
        cb.setContentAreaFilled(false);

        Icon selectedIcon = getCheckIcon();
        cb.setSelectedIcon(selectedIcon);
        // A blank icon the size of the check icon keeps the labels aligned whether a toggle is
        // checked or not.
        cb.setIcon(new EmptyIcon(selectedIcon.getIconWidth(), selectedIcon.getIconHeight()));
        cb.setSelected(true);

        cb.setBorder(new EmptyBorder(3, 3, 2, 3));
        cb.addItemListener(this);

        prepareToggle(cb, item);

        return cb;
    }

    protected JToggleButton createBasicToggle() {
        return new JToggleButton();
    }

    public void toggleAllItems(boolean selected) {
        processing = true;

        for (int i = 0; i < togglesPanel.getComponentCount(); i++) {
            ((JToggleButton) togglesPanel.getComponent(i)).setSelected(selected);
        }

        if (toggleAllButton != null) {
            toggleAllButton.setText(selected ? unselectAllStr : selectAllStr);
        }

        processing = false;
        itemStateChanged(null);
    }

    public List<T> getSelectedItems() {
        List<T> sel = new ArrayList<T>();

        for (int i = 0; i < togglesPanel.getComponentCount(); i++) {
            if (((JToggleButton) togglesPanel.getComponent(i)).isSelected()) {
                sel.add(items.get(i));
            }
        }

        return sel;
    }

    public void itemStateChanged(ItemEvent e) {
        List<T> sel = getSelectedItems();

        if (toggleAllButton != null) {
            // The button offers select-all whenever at least one item is off, for example with 3
            // of 5 checked; it offers unselect-all only when all are checked. With zero items both
            // sizes are 0, so it shows unselect.
            toggleAllButton.setText((items.size() != sel.size())
                ? selectAllStr : unselectAllStr);
        }

        if (!processing) {
            onSelectionChange(sel);
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == toggleAllButton) {
            // The current label picks the action, so the label must stay in step with the toggles,
            // which itemStateChanged ensures.
            if (toggleAllButton.getText().equals(selectAllStr)) {
                toggleAllItems(true);
            } else { toggleAllItems(false); }
        }
    }

    /**
     * Receives a fresh list of checked items after a user toggle or a batch update.
     */
    protected void onSelectionChange(List<T> selectedItems) {
        // à surcharger
    }

    /**
     * Runs at the end of createToggle, after the default look, icons and listener are in place.
     */
    protected void prepareToggle(JToggleButton toggle, T item) {
        // à surcharger
    }

    public void setItems(List<T> list) {
        clear();

        for (T t : list) {
            addItem(t);
        }
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
