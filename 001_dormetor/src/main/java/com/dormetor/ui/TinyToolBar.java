package com.dormetor.ui;

import com.dormetor.util.Resources;

import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Small toolbar of icon buttons, shown only while the mouse is over the components it listens to
 * (add it as their MouseListener), or always once setAlwaysVisible(true) is called. Hidden
 * buttons keep their place, so the size of the toolbar does not change.
 */
public class TinyToolBar extends JPanel implements MouseListener {
    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private boolean displayed = false;
    private boolean alwaysVisible = false;

    public TinyToolBar() {
        this(Orientation.HORIZONTAL);
    }

    public TinyToolBar(Orientation orientation) {
        super(new JLayout(orientation == Orientation.HORIZONTAL ? JLayout.HORIZONTAL : JLayout.VERTICAL, JLayout.CENTER, 2));
        setOpaque(false);
    }

    /**
     * @param icon resource name of the icon
     * @param selectedIcon resource name of the icon shown under the mouse
     * @param listener may be null
     */
    public JButton addButton(String icon, String selectedIcon, String tip, ActionListener listener) {
        JButton b = createButton(Resources.getIcon(icon), Resources.getIcon(selectedIcon), tip);
        if (listener != null) {
            b.addActionListener(listener);
        }
        // The button tells the toolbar it is under the mouse, so the toolbar stays displayed when
        // the mouse leaves the watched component for the button.
        b.addMouseListener(this);
        add(b);
        return b;
    }

    /**
     * The button follows the action: icon (SMALL_ICON), tooltip and enabled state.
     */
    public JButton addAction(Action action) {
        JButton b = createButton((Icon) action.getValue(Action.SMALL_ICON), null, (String) action.getValue(Action.SHORT_DESCRIPTION));
        b.setAction(action);
        b.setHideActionText(true);
        b.addMouseListener(this);
        add(b);
        return b;
    }

    protected JButton createButton(Icon icon, Icon selectedIcon, String tip) {
        JButton b = new JButton(icon);
        UIUtilities.configureButton(b);
        b.setRolloverIcon(selectedIcon);
        b.setPressedIcon(selectedIcon);
        b.setToolTipText(tip);
        b.setFocusable(false);
        return b;
    }

    public void setAlwaysVisible(boolean alwaysVisible) {
        this.alwaysVisible = alwaysVisible;
        repaint();
    }

    public boolean isDisplayed() {
        return displayed || alwaysVisible;
    }

    public void setDisplayed(boolean displayed) {
        if (this.displayed != displayed) {
            this.displayed = displayed;
            repaint();
        }
    }

    @Override
    protected void paintChildren(Graphics g) {
        if (isDisplayed()) {
            super.paintChildren(g);
        }
    }

    public void mouseEntered(MouseEvent e) {
        setDisplayed(true);
        // The watched component may draw differently while the toolbar is displayed.
        e.getComponent().repaint();
    }

    public void mouseExited(MouseEvent e) {
        setDisplayed(false);
        e.getComponent().repaint();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }
}
