package com.dormetor.ui;

import com.dormetor.ui.look.UnderlineToggleButtonUI;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Flat variant of TabPanel: tabs are plain titles underlined when selected or under the mouse,
 * with buttonsMargin around them, and the content border can be turned off.
 */
public class TabPanel2 extends TabPanel {
    protected Insets buttonsMargin = new Insets(4, 10, 4, 10);
    private Border contentBorder;

    public TabPanel2() {
        super();
        contentBorder = cardPanel.getBorder();
    }

    /**
     * Shows or hides the shadow and outline around the tab content.
     */
    public void setBorderPainted(boolean borderPainted) {
        cardPanel.setBorder(borderPainted ? contentBorder : null);
        revalidate();
        repaint();
    }

    @Override
    protected JButton createTabButton(String title, Icon icon) {
        JButton b = new JButton(title, icon) {
            @Override
            public void updateUI() {
                // Set again on each look and feel change, which would otherwise restore the
                // standard button look.
                setUI(new UnderlineToggleButtonUI(Graphe.SELECTED_COLOR, Graphe.SELECTED_LIGHT_COLOR, true));
                setFont(Graphe.TITLE_FONT);
                setForeground(Graphe.TITLE_COLOR);
            }
        };
        b.setBorder(new EmptyBorder(buttonsMargin));
        b.setOpaque(false);
        b.setContentAreaFilled(false);
        b.setFocusable(false);
        return b;
    }
}
