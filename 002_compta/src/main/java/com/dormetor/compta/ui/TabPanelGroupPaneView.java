/*
 * Shows several group-pane views as tabs while itself acting as one CGroupPaneView, forwarding its
 * left panel, right panel and badge to whichever tab is selected. Each added tab must hold a
 * CGroupPaneView. selectTab records that view as currentView, refreshes the enclosing CGroupPane's
 * toolbar and moves the badge listener onto the new view. The tab strip is shown only with two or
 * more tabs.
 */
package com.dormetor.compta.ui;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.TabPanel;
import com.dormetor.ui.TabPanel2;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPane;
import com.dormetor.ui.grouppane.CGroupPaneView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TabPanelGroupPaneView extends TabPanel2 implements CGroupPaneView {
    /**
     * Set only in selectTab, so the panel and badge forwarders below need a tab to have been
     * selected first.
     */
    CGroupPaneView currentView;

    public TabPanelGroupPaneView() {
        super();
        setBorderPainted(false);
        buttons.setOpaque(true);
        buttons.setBackground(Graphe.MENU_COLOR);
        buttons.setBorder(null);
        setBorder(null);
        registerTabSwitcher(this);

    }

    protected JPanel createTopPanel() {
        JPanel jp = new JPanel();
        jp.setOpaque(false);
        jp.setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 0));
        return jp;
    }

    protected JButton createTabButton(String name, Icon icon) {

        JButton b = new JButton(name) {

            public void updateUI() {
                setFont(Graphe.TITLE_FONT);
                super.updateUI();
            }

            public void setSelected(boolean on) {
                super.setSelected(on);
            }

            public Color getForeground() {
                return Color.white;
            }

            public Color getBackground() {

                return isSelected() ? Graphe.MENU_COLOR : Color.LIGHT_GRAY;
            }

            // Fills white, then the background color, and draws a gray right-edge separator when
            // both this tab and the next one are unselected; only then does the button paint its
            // text and icon. The button is non-opaque with no content area fill, so this fill is
            // the only background drawn.
            public void paintComponent(Graphics gr) {
                Color backColor = getBackground();
                gr.setColor(Color.white);
                gr.fillRect(0, 0, getWidth(), getHeight());

                gr.setColor(backColor);
                gr.fillRect(0, 0, getWidth(), getHeight());

                int modelIndex = UIUtilities.indexOf(buttons, this);

                // separator between two unselected neighbouring tabs
                if (!isSelected() && modelIndex + 1 < getTabCount() && !getTab(modelIndex + 1).getButton().isSelected()) {
                    gr.setColor(Color.gray);
                    gr.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1);
                }

                super.paintComponent(gr);
            }

        };

        b.setBorder(new EmptyBorder(buttonsMargin));

        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setContentAreaFilled(false);

        return b;
    }

    protected void addButtonImpl(JButton b) {
        buttons.add(b, JLayout.FILL);
    }

    public Component getLeftPanel() {
        return currentView.getLeftPanel();
    }

    public Component getRightPanel() {
        return currentView.getRightPanel();
    }

    private Badge badge;
    private Badge.BadgeListener badgeListener;

    {
        // A proxy badge whose text and icon are read from the current view's badge at each call,
        // so listeners of this view always see the selected tab's badge.
        badge = new Badge() {

            @Override
            public String toString() {
                return currentView.getBadge().toString();
            }

            @Override
            public Icon getIcon() {
                return currentView.getBadge().getIcon();
            }
        };
        // Attached to the selected view's badge, it re-fires on the proxy, so a change in the
        // selected tab reaches whoever listens on this view.
        this.badgeListener = new Badge.BadgeListener() {

            public void badgeChanged(Badge badge) {
                TabPanelGroupPaneView.this.badge.fireBadgeChanged();
            }

        };
    }

    public Badge getBadge() {
        return badge;
    }

    public void addTab(TabPanel.Tab tab) {
        if (!(tab.component instanceof CGroupPaneView))
            throw new IllegalArgumentException("Tab component must implement CGroupPaneView");

        super.addTab(tab);

        // With a single tab the strip is hidden; adding the second tab makes it visible.
        setTabsVisible(getTabCount() > 1);
    }

    public void removeTab(TabPanel.Tab tab) {
        super.removeTab(tab);
        setTabsVisible(getTabCount() > 1);
    }

    protected void selectTab(TabPanel.Tab tab) {
        super.selectTab(tab);

        currentView = (CGroupPaneView) tab.component;

        CGroupPane gp = (CGroupPane) SwingUtilities.getAncestorOfClass(CGroupPane.class, this);
        if (gp != null)
            gp.getToolbar().update(gp.getGroupView().getSelectedGroup());

        // The shared listener is set on the newly selected view's badge, then the proxy fires once
        // so listeners read the new view's text and icon.
        currentView.getBadge().setBadgeListener(badgeListener);
        badge.fireBadgeChanged();
    }

}
