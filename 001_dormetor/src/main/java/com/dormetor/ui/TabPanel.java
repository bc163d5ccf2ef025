/*
 * Shows a set of components one at a time through a CardLayout, with a top bar of tab buttons that
 * choose which component is visible. Each Tab gets its own card id. A top-level tab gets its own
 * button. Tabs that name a parent share one parent button and appear as segments in a
 * SegmentGroup, which is placed in the top bar while one of them is selected. Button presses,
 * segment changes, keyboard shortcuts, index or component lookups and removals all end in
 * selectTab, which updates the shared current field, the button states and the top-right
 * component, then notifies listeners. The segments map and the listener list are created lazily on
 * first use.
 */
package com.dormetor.ui;

import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabPanel extends JPanel {
    /**
     * Counter behind the card ids "tab-0", "tab-1" and so on. It only grows and removeAllTabs does
     * not reset it, so a card id is never reused within one panel.
     */
    private int tabIdIndex = 0;
    private List<Tab> tabs;
    protected JPanel buttons;
    private JPanel top;
    protected ButtonGroup group;
    /**
     * The selected tab, set only by selectTab. It is null before the first tab is added and again
     * after removeAllTabs.
     */
    private Tab current = null;
    private CardLayout cardLayout;
    protected JPanel cardPanel;

    private Component fixedRightComponent;
    private Component rightComponent;

    private int margin = 0;
    private boolean tabsVisible = true;
    private boolean correctPrefSize = false;

    /**
     * Parent title to shared parent button and segment group. It is null until the first child tab
     * is added and is reset to null by removeAllTabs.
     */
    private Hashtable<String, Segment> segments;
    private List<TabPanelListener> listeners;
    
    private boolean closeable = false;

    /**
     * State shared by all child tabs of one parent: the single top-bar button, the segment group,
     * and the child that the parent button reselects when it is pressed.
     */
    private class Segment {
        private JButton button;
        private SegmentGroup group;
        private Tab current;

        public Segment(JButton button, SegmentGroup group) {
            this.button = button;
            this.group = group;
        }
    }

    public TabPanel() {
        tabs = new ArrayList<Tab>();
        buttons = createButtonsPanel();
        group = new ButtonGroup();

        top = createTopPanel();
        top.add(buttons, JLayout.FILL);

        // The cards are painted over a background fill that is skipped when the tab bar is hidden
        // or the background colour is fully transparent. The fill leaves room for the shadow
        // border set below.
        cardPanel = new JPanel() {
            public void paintComponent(Graphics g) {
                if (tabsVisible && Graphe.PANEL_BACKGROUND_COLOR.getAlpha() != 0) {
                    g.setColor(Graphe.PANEL_BACKGROUND_COLOR);
                    g.fillRect(1,1, getWidth() - 5, getHeight() - 5);
                }
            }
        };
        cardPanel.setOpaque(false);
        cardLayout = new CardLayout();
        cardPanel.setLayout(cardLayout);
        updateBorder();

        setOpaque(false);
        setLayout(new BorderLayout(0, 0));
        setBorder(new EmptyBorder(0, 2, 0, 2));
        cardPanel.setBorder(new CompoundBorder(Graphe.SHADOW_BORDER, new MatteBorder(1, 1, 1, 1, UIUtilities.getAlphaColor(Graphe.BORDER_COLOR, 100))));        
        add(top, BorderLayout.NORTH);
        add(cardPanel, BorderLayout.CENTER);
        
        registerTabSwitcher(this);
    }

    /**
     * JPanel's constructor calls this, so the constructor's later setOpaque(false) applies at
     * first. A later look-and-feel update makes the panel opaque and white again.
     */
    public void updateUI() {
        super.updateUI();
        setBackground(Color.white);
        setOpaque(true);
    }

    /**
     * Binds previous and next tab to alt+meta+arrow on Mac and alt+control+arrow elsewhere. The
     * bindings act whenever focus is anywhere inside c, so other containers can register the same
     * switching for this panel.
     */
    public void registerTabSwitcher(JComponent c) {
        AbstractAction nextTabAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                selectNextTab();
            }
        };

        AbstractAction prevTabAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                selectPrevTab();
            }
        };
        
        c.getActionMap().put("nextTab", nextTabAction);
        c.getActionMap().put("prevTab", prevTabAction);
        
        if(Utilities.isMac()) {
            c.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("alt meta LEFT"), "prevTab");
            c.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("alt meta RIGHT"), "nextTab");
        } else {
            c.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("alt control LEFT"), "prevTab");
            c.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("alt control RIGHT"), "nextTab");
        }
    }

    /** correct preff size **/
    public Dimension getPreferredSize() {
        // The preferred size takes the largest width and height over the top bar and every tab
        // component, then adds this panel's insets and the card panel's insets. Example: a 300x25
        // bar with components 200x400 and 350x100 gives 350x400 before insets. The height is a
        // maximum here, not a sum of bar and content.
        if (correctPrefSize) {
            Dimension dim = top.getPreferredSize();
            for (int i = tabs.size() - 1; i >= 0; i--) {
                Dimension cdim = tabs.get(i).component.getPreferredSize();
                dim.width = Math.max(dim.width, cdim.width);
                dim.height = Math.max(dim.height, cdim.height);
            }

            Insets insets = getInsets();
            dim.width += insets.left + insets.right;
            dim.height += insets.top + insets.bottom;
            insets = cardPanel.getInsets();
            dim.width += insets.left + insets.right;
            dim.height += insets.top + insets.bottom;
            return dim;
        } else {
            return super.getPreferredSize();
        }
    }

    public void setCorrectPrefSize(boolean correctPrefSize) {
        this.correctPrefSize = correctPrefSize;
    }

    public void setContentMargin(int margin) {
        this.margin = margin;
        updateBorder();
    }

    private void updateBorder() {
    }

    /**
     *adds an panel as a tab
     * @param title name for the tab
     * @param c the component for the tab content
     */
    public Tab addTab(String title, Component c) {
        // Delegates to addTab(Tab), so the first tab added to an empty panel becomes selected.
        Tab tab = new Tab(title, c);
        addTab(tab);
        return tab;
    }

    /**
     *adds an panel as a tab
     * @param title name for the tab
     * @param c the component for the tab content
     * @param icon the icon for the tab content
     */
    public void addTab(String title, Icon icon, Component c) {
        Tab tab = new Tab(title, c);
        tab.icon = icon;
        
        addTab(tab);
    }

    /**
     * A non-null parentTab makes this tab a segment under the parent button named parentTab
     * instead of giving it a button of its own.
     */
    public void addTab(String title, Icon icon, String parentTab, Component c) {
        Tab tab = new Tab(title, c);
        tab.icon = icon;
        tab.parentTab = parentTab;
        addTab(tab);
    }

    /**
     * Compares by identity. If the same component backs several tabs, the loop selects each match
     * in turn, and the one added first ends up selected.
     */
    public void setCurrentTab(Component component) {
        for (int i = tabs.size() - 1; i >= 0; i--) {
            if (tabs.get(i).component == component) {
                selectTab(tabs.get(i));
            }
        }
    }

    public void selectNextTab() {
        int index = getCurrentTabIndex();
        int num = getTabCount();
        // Wraps from the last tab to the first. With no tabs there is nothing to select.
        if (num == 0) {
            return;
        }
        // If no tab is current, indexOf gives -1, so this picks index 0. Example with 3 tabs:
        // index 2 wraps to 0.
        setCurrentTab(index == num - 1 ? 0 : index + 1);
    }

    public void selectPrevTab() {
        int index = getCurrentTabIndex();
        int num = getTabCount();
        if (num == 0) {
            return;
        }
        // Wraps backwards. Example with 3 tabs: index 0 goes to 2.
        setCurrentTab(index == 0 ? num - 1 : index - 1);
    }

    /**
     * The index must be in range; List.get throws otherwise.
     */
    public void setCurrentTab(int index) {
        selectTab(tabs.get(index));
    }

    public int getTabCount() {
        return tabs.size();
    }

    public void addTab(Tab tab) {
        tabs.add(tab);

        // The id, not the title, keys the card, so tabs with the same title still get separate
        // cards.
        tab.id = "tab-" + tabIdIndex;
        tabIdIndex++;

        cardPanel.add(tab.component, tab.id);

        if (tab.parentTab == null) {
            JButton b = createTabButton(tab.title, tab.icon);
            
            // Closeability is read only here, so setCloseable affects only tabs added after it is
            // called.
            if(isCloseable()) {
                b.setLayout(new BorderLayout());
                
                JButton closeButton = new JButton(Resources.getIcon("img/close-clean.png"));
                UIUtilities.configureButton(closeButton);
                
                closeButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        removeTab(tab);
                    }
                });
                
                b.add(closeButton, BorderLayout.EAST);
                tab.closeButton = closeButton;
                
                // The close button stays hidden until selectTab shows it for the current tab.
                closeButton.setVisible(false);
            }
            
            // Selection happens on mouse press, not on a full click, so the tab switches as soon
            // as the button goes down.
            b.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    selectTab(tab);
                }
            });
            tab.button = b;
            addButtonImpl(b);
            group.add(b);
        } else {
            // Child tab: the first child of a parent creates that parent's button and segment
            // group. Later children only add a segment.
            if (segments == null) {
                segments = new Hashtable<String, Segment>();
            }

            if (!segments.containsKey(tab.parentTab)) {
                final JButton b = createTabButton(tab.parentTab, null);
                SegmentGroup s = createSegmentGroup();
                s.setRadioMode(true);

                // A segment change maps the segment's text back to a tab by title and selects it
                // by component. It then records that tab as the parent's current child so the
                // parent button can return to it.
                s.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        String title = s.getSegmentText(s.getSelectedIndex());
                        setCurrentTab(getTabComponent(title));
                        segments.get(tab.parentTab).current = getTab(title);
                    }
                });

                final Segment segment = new Segment(b, s);
                segments.put(tab.parentTab, segment);

                // Pressing the parent button reselects the child last shown under that parent
                // rather than the first one.
                b.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        selectTab(segment.current);
                    }
                });

                segment.current = tab;
                // Parent buttons go straight into the buttons panel, bypassing addButtonImpl.
                buttons.add(b);
                group.add(b);
            }
            // All children of a parent share the parent's button, so selecting any child marks
            // that button selected.
            tab.button = segments.get(tab.parentTab).button;
            tab.segmentButton = segments.get(tab.parentTab).group.addSegment(tab.title, tab.icon);
        }

        // The very first tab is selected at once so current is set and a card is shown.
        if (tabs.size() == 1) {
            selectTab(tab);
        }
    }

    /**
     * Hook for subclasses that place top-level tab buttons differently. Parent buttons for
     * segmented tabs do not pass through it.
     */
    protected void addButtonImpl(JButton b) {
        buttons.add(b);
    }

    protected SegmentGroup createSegmentGroup() {
        return new SegmentGroup(true);
    }

    protected JPanel createButtonsPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.BOTTOM, 5));
        return panel;
    }

    protected JPanel createTopPanel() {
        JPanel panel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 0));
        panel.setOpaque(false);
        return panel;
    }

    /**
     * The buttons are non-focusable, so clicking a tab does not take keyboard focus away from the
     * content.
     */
    protected JButton createTabButton(String title, Icon icon) {
        JButton b = new JButton(title) {
            @Override
            public void paintComponent(Graphics g) {
                setForeground(Graphe.TITLE_COLOR);
                setFont(Graphe.TITLE_FONT);
                
                // A selected button draws in the border colour. An unselected one draws a gradient
                // from the start colour to the end colour.
                UIUtilities.paintRoundOnTopRectangle(g, getBounds(), getModel().isSelected() ? Graphe.BORDER_COLOR : Graphe.END_COLOR, getModel().isSelected() ? Graphe.BORDER_COLOR : Graphe.START_COLOR);
                
                super.paintComponent(g);
            }
        };
        b.setIcon(icon);
        b.setBorder(new EmptyBorder(3,3,3,3));
        b.setOpaque(false);
        b.setMargin(new Insets(0, 5,0,5));
        b.setContentAreaFilled(false);
        b.setFocusable(false);
        return b;
    }

    /**
     * The component is swapped in before the field is updated.
     */
    public void setTopRightComponent(Component c) {
        setTopRightComponentImpl(c);
        rightComponent = c;
    }

    /**
     * The fixed component is appended last in the top bar and is never swapped out.
     * setTopRightComponentImpl counts it when deciding whether index 1 holds a swappable
     * component.
     */
    public void setFixedTopRightComponent(Component c) {
        fixedRightComponent = c;
        top.add(c);
        revalidate();
        repaint();
    }

    public void setTopRightComponentImpl(Component c) {
        // The top bar keeps the tab buttons at index 0, the fixed component (if any) last, and the
        // swappable component at index 1. Index 1 is removed only when the bar holds more than
        // those base children (2 with a fixed component, 1 without).
        if (top.getComponentCount() > (fixedRightComponent != null ? 2 : 1)) {
            top.remove(1);
        }
        // A null argument only clears the slot. A non-null c is cast to JComponent to give it a
        // right padding, so it must be a JComponent.
        if (c != null) {
            ((JComponent) c).setBorder(new EmptyBorder(0, 0, 0, 3));
            top.add(c, 1);
            revalidate();
            repaint();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enables or disables every button in the tab bar, including parent buttons of segmented
        // tabs. It does not change the tab contents.
        super.setEnabled(enabled);
        for (int i = buttons.getComponentCount() - 1; i >= 0; i--) {
            buttons.getComponent(i).setEnabled(enabled);
        }
    }

    /**
     * Needs a selected tab; after removeAllTabs current is null.
     */
    public String getCurrentTabTitle() {
        return current.title;
    }

    public Tab getCurrentTab() {
        return current;
    }

    /**
     * Every child of the buttons panel is cast to JButton. Matching is on the button's text, which
     * is the parent title for segmented tabs.
     */
    public JButton getTabButton(String title) {
        for (int i = buttons.getComponentCount() - 1; i >= 0; i--) {
            JButton b = (JButton) buttons.getComponent(i);
            if (b.getText().equals(title)) {
                return b;
            }
        }
        return null;
    }

    public int getCurrentTabIndex() {
        System.out.println("current="+current);
        return tabs.indexOf(current);
    }

    public Component getTabComponent(String name) {
        Tab tab = getTab(name);
        return tab == null ? null : tab.component;
    }

    public Component getTabComponent(int index) {
        String name = getTabName(index);
        return getTabComponent(name);
    }

    /**
     * check if content is one of the tab components
     * @param content to be checked for tab component
     * @return true if content is a tab component
     */
    public boolean isTabComponent(Component content) {
        for (Tab tab : tabs) {
            if (tab.component == content) {
                return true;
            }
        }
        return false;
    }

    public Tab getTab(int index) {
        return tabs.get(index);
    }

    /**
     * Searches from the end, so with duplicate titles the most recently added tab is returned.
     * Segment changes and removals look tabs up through this method.
     */
    public Tab getTab(String name) {
        for (int i = tabs.size() - 1; i >= 0; i--) {
            if (tabs.get(i).title.equals(name)) {
                return tabs.get(i);
            }
        }
        return null;
    }

    /**
     * Drops every tab, button, card and segment group, and starts a fresh ButtonGroup. It does not
     * reset the id counter.
     */
    public void removeAllTabs() {
        tabs.clear();
        buttons.removeAll();
        group = new ButtonGroup();
        cardPanel.removeAll();
        segments = null;
        current = null;
        // Puts the saved top-right component back, replacing any segment group that was shown for
        // a child tab.
        setTopRightComponentImpl(rightComponent);
        revalidate();
        repaint();
    }

    /**
     * Removing the only tab clears everything instead of selecting a neighbour.
     */
    public void removeTab(Tab tab) {
        if (getTabCount() == 1) {
            removeAllTabs();
        } else {
            // The position is taken before removal so a neighbour can be chosen afterwards.
            int index = tabs.indexOf(tab);
            tabs.remove(tab);
            // A child tab with siblings leaves the shared parent button; only its segment goes.
            Segment segment = tab.parentTab == null ? null : segments.get(tab.parentTab);
            if (segment != null && segment.group.getSegmentCount() > 1) {
                segment.group.removeSegment(tab.segmentButton);
                // If the removed child was the one its parent button would reopen, the first
                // remaining segment takes its place.
                if (segment.current == tab) {
                    segment.current = getTab(segment.group.getSegmentText(0));
                }
            } else {
                buttons.remove(tab.button);
                if (segment != null) {
                    segments.remove(tab.parentTab);
                }
            }
            cardPanel.remove(tab.component);
            // Selects the tab just before the removed one, or the new first tab if the first was
            // removed. Example: in A,B,C removing B selects A, and removing A selects B. This
            // happens even when the removed tab was not current.
            index--;
            if (index < 0) {
                index = 0;
            }
            selectTab(tabs.get(index));
            // Focus goes to the newly selected content so keyboard input continues there.
            tabs.get(index).component.requestFocus();
        }
    }

    public Component getCurrentComponent() {
        // Returns the panel holding the tab components, whether or not the tabs are visible.
        return cardPanel;
    }

    private void unselectAllButtons() {
        for (int i = buttons.getComponentCount() - 1; i >= 0; i--) {
            JButton b = (JButton) buttons.getComponent(i);
            b.setSelected(false);
        }
    }

    /**
     * Sequence: hide the old close button, clear all button states, put the matching top-right
     * component in place, show the card, then mark the button and segment. Listeners are notified
     * last, in the order they were added.
     */
    protected void selectTab(Tab tab) {
        if(current != null && current.closeButton != null) {
            current.closeButton.setVisible(false);
        }
        unselectAllButtons();

        // A child tab shows its parent's segment group in the top-right slot. A top-level tab
        // shows the component given to setTopRightComponent, or nothing if that is null.
        if (tab.parentTab != null) {
            setTopRightComponentImpl(segments.get(tab.parentTab).group);
        } else {
            setTopRightComponentImpl(rightComponent);
        }

        current = tab;
        cardLayout.show(cardPanel, tab.id);
        revalidate();
        repaint();
        // For a child tab this is the shared parent button.
        tab.button.setSelected(true);
        if (tab.parentTab != null) {
            SegmentGroup sg = segments.get(tab.parentTab).group;
            int index = sg.indexOf(tab.title);
            sg.select(index);
        }

        if(tab.closeButton != null) {
            tab.closeButton.setVisible(true);
        }
        
        // Listeners run after the card and buttons are updated, so getCurrentTab already returns
        // tab.
        if (listeners != null) {
            for (TabPanelListener l : listeners) {
                l.selectTab(this, tab);
            }
        }
    }

    public String getTabName(int index) {
        return tabs.get(index).title;
    }

    /**
     * Removing the bar also stops the card panel's background fill, since paintComponent checks
     * tabsVisible.
     */
    public void setTabsVisible(boolean value) {
        if (tabsVisible == value) {
            return;
        }

        tabsVisible = value;
        if (value) {
            add(top, BorderLayout.NORTH);
        } else {
            remove(top);
        }

        revalidate();
        repaint();
    }

    /**
     * Swaps the component under the tab's existing card id. The title must name an existing tab.
     */
    public void setTabComponent(String tab, Component component) {
        Component old = getTabComponent(tab);
        cardPanel.remove(old);
        Tab t = getTab(tab);
        t.component = component;
        cardPanel.add(component, t.id);
    }

    /**
     * Walks up the parent chain and returns the ancestor that is a direct child of the card panel,
     * which is a tab component. It returns null if c is not inside this panel.
     */
    public Component findTab(Component c) {
        if (c == null) {
            return null;
        }
        if (c.getParent() == cardPanel) {
            return c;
        }
        return findTab(c.getParent());
    }

    /**
     * Matches the found component to its Tab by identity and returns that tab's title. It returns
     * null when c is not inside any tab.
     */
    public String findTabName(Component c) {
        Component tab = findTab(c);
        if (tab != null) {
            for (Tab t : tabs) {
                if (t.component == tab) {
                    return t.getTitle();
                }
            }
        }
        return null;
    }

    public static interface TabPanelListener {
        public void selectTab(TabPanel tp, Tab tab);
    }

    /**
     * Listeners are kept in the order added and receive each selection from selectTab.
     */
    public void addTabPanelListener(TabPanelListener tabPanelListener) {
        if (listeners == null) {
            listeners = new ArrayList<TabPanelListener>();
        }
        listeners.add(tabPanelListener);
    }

    /**
     * Title, card id, icon, optional parent name and content of one tab. button and segmentButton
     * are set by addTab. closeButton is non-null only for a top-level tab added while the panel is
     * closeable.
     */
    public class Tab {
        public JButton closeButton;

        String title;
        String id;
        Icon icon;
        String parentTab = null;

        public Component component;

        private JButton button;
        private SegmentGroup.SegmentButton segmentButton;

        public String toString() {
            return "tab id=" + id + " title=" + title + " parent=" + parentTab;
        }

        /**
         * create a tab
         * @param title name of the tab
         * @param component component for the tab content
         */
        public Tab(String title, final Component component) {
            // The title must be non-null because lookups by name call title.equals.
            if (title == null) {
                throw new NullPointerException("title for tab cannot be null");
            }

            this.title = title;
            this.component = component;
        }

        public String getTitle() {
            return title;
        }

        public void setParentTab(String parent) {
            this.parentTab = parent;
        }

        public String getParentTab() {
            return parentTab;
        }

        public AbstractButton getButton() {
            return button;
        }

        public SegmentGroup.SegmentButton getSegmentButton() {
            return segmentButton;
        }

        /**
         * Updates the text of the tab's button once it has one. For a child tab that button is the
         * shared parent button.
         */
        public void setTitle(String title) {
            this.title = title;
            if (button != null) {
                button.setText(title);
            }
        }
    }

    public boolean isCloseable() {
        return closeable;
    }

    /**
     * Applies only to tabs added after this call; addTab is the only place that reads it.
     */
    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }
}
