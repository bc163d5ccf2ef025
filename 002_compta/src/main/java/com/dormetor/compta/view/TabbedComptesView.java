/*
 * Groups ComptesView panes in tabs: it opens with one tab, adds another on the newTab action
 * (shortcut T) and closes the current one with W. Each tab's title follows the panel on top of
 * that tab's navigation stack.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.ui.TabPanelGroupPaneView;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.TabPanel;
import com.dormetor.ui.UIUtilities;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class TabbedComptesView extends TabPanelGroupPaneView {
    private AbstractAction newTabAction;

    private AbstractAction removeTabAction;

    public TabbedComptesView() {
        setCloseable(true);

        newTabAction = new AbstractAction("newTab") {
            @Override
            public void actionPerformed(ActionEvent e) {
                addComptesView();
            }
        };
        newTabAction.putValue("iconName", "img/add-tab.png");
        newTabAction.putValue(AbstractAction.SHORT_DESCRIPTION, "Ajoute un onglet");
        UIUtilities.registerShortcut(newTabAction, "T", this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // The display name is cleared after registration, so the action carries only its icon name
        // and tooltip.
        newTabAction.putValue(AbstractAction.NAME, "");

        removeTabAction = new AbstractAction("removeTab") {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeCurrentTab();
            }
        };
        UIUtilities.registerShortcut(removeTabAction, "W", this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        addComptesView();
    }

    protected void addComptesView() {
        // After a push the tab takes the pushed panel's title, after a pop that of the panel now
        // on top; both update getCurrentTab, so they rely on the navigated tab being the selected
        // one.
        TabPanel.Tab tab = addTab("Comptes", new ComptesView(this) {
            @Override
            public void didPop(NavigationPanel panel) {
                super.didPop(panel);
                TabbedComptesView.this.getCurrentTab().setTitle(panel.getNavigationView().getTopNavigationPanel().getTitle());
            }

            @Override
            public void didPush(NavigationPanel panel) {
                super.didPush(panel);
                TabbedComptesView.this.getCurrentTab().setTitle(panel.getTitle());
            }
        });

        selectTab(tab);
    }

    private void removeCurrentTab() {
        removeTab(getCurrentTab());
    }

    @Override
    public void requestFocus() {
        // Tabs in this class are only added by addComptesView, which is why the cast to
        // ComptesView holds.
        ComptesView view = (ComptesView) getCurrentTab().component;
        view.requestFocus();
    }

    public AbstractAction getNewTabAction() {
        return newTabAction;
    }
}
