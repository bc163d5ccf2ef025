/*
 * Shows a stack of NavigationPanel screens one at a time in the centre of a BorderLayout, under a
 * 36-pixel toolbar that holds a back button, a centred title and the current panel's left and
 * right components. push and pop swap the centre component, title, toolbar components and
 * back-button text together, then revalidate and repaint. A back-button click or the B shortcut
 * goes through actionPerformed, which pops and reports the removed panel to the
 * NavigationListener. The toolbar background is painted according to the chosen TopBorderType.
 */
package com.dormetor.ui;

import com.dormetor.kit.view.ui.CLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class NavigationView extends JPanel implements ActionListener {

  public enum TopBorderType { Square, Rounded, Underline, Transparent, Flat }

  public interface NavigationListener {
    public void didPush(NavigationPanel panel);
    public void didPop(NavigationPanel panel);
  }

  public static final EmptyBorder BUTTON_BORDER = new EmptyBorder(4,9,4,9);

  /**
   * Bottom entry is the root screen; the last entry is the one currently added at
   * BorderLayout.CENTER.
   */
  private Stack<NavigationPanel> stack;
  private NavigationListener listener;
  private JPanel top;
  private JButton backButton;
  private JLabel title;
  private TopBorderType topBorderType = TopBorderType.Rounded;


  public NavigationView() {
    // The back button collapses to zero width and skips painting while only the root (or nothing)
    // is on the stack, and is capped at 100 pixels wide, so a 140-pixel label is laid out at 100.
    backButton = new JButton() {
      public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (stack.size() <= 1) {
          d.width = 0;
        } else if (d.width > 100) { d.width = 100; }
        return d;
      }
      public void paintComponent(final Graphics g) {
        if (stack.size() > 1) { super.paintComponent(g); }
      }
    };
    backButton.putClientProperty("rounded", true);
    backButton.putClientProperty("back", true);
    // The margin gets a left inset of 20, while the border uses 4 top, 15 left, 4 bottom and 9
    // right, taken from BUTTON_BORDER except the left side.
    Insets i = backButton.getMargin();
    i.left = 20;
    backButton.setBorder(new EmptyBorder(BUTTON_BORDER.getBorderInsets().top, 15, BUTTON_BORDER.getBorderInsets().bottom, BUTTON_BORDER.getBorderInsets().right));
    backButton.setMargin(i);
    backButton.addActionListener(this);
    // The keyboard shortcut calls the same actionPerformed as a click, so a keyboard back also
    // notifies didPop.
    AbstractAction backAction = new AbstractAction("backAction") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        NavigationView.this.actionPerformed(e);
      }
    };
    UIUtilities.registerShortcut(backAction, "B", this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    title = new CLabel("");
    title.setHorizontalAlignment(SwingConstants.CENTER);
    // Background is drawn before the children; Transparent paints nothing, and the panel is
    // non-opaque, so what lies behind shows through.
    top = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5)) {
      public void paintComponent(Graphics g) {
        if (NavigationView.this.topBorderType == TopBorderType.Rounded) {
          UIUtilities.paintRoundOnTopRectangle(g, getBounds(), Graphe.END_COLOR, Graphe.START_COLOR);
        } else if (NavigationView.this.topBorderType == TopBorderType.Square) {
          UIUtilities.paintGradient(g, getBounds(), Graphe.END_COLOR, Graphe.START_COLOR, 0);
        } else if (NavigationView.this.topBorderType == TopBorderType.Underline) {
          g.setColor(Color.white);
          g.fillRect(0, 0, getBounds().width, getBounds().height);
          g.setColor(Graphe.MENU_COLOR);
          g.fillRect(0, getBounds().height - 3, getBounds().width, 3);
        } else if (NavigationView.this.topBorderType == TopBorderType.Flat) {
          g.setColor(Graphe.MENU_COLOR);
          g.fillRect(0, 0, getBounds().width, getBounds().height);
        }
        super.paintComponent(g);
      }
      public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Height is forced to 36 whatever the children ask for; the width still comes from the
        // layout.
        d.height = 36;
        return d;
      }
    };
    top.setBorder(new EmptyBorder(2, 2, 4, 2));
    top.setOpaque(false);
    top.add(backButton);
    // The title takes the width left between the back button and any toolbar components.
    top.add(title, JLayout.FILL);

    setLayout(new BorderLayout());
    setOpaque(false);
    add(top, BorderLayout.NORTH);
    stack = new Stack<NavigationPanel>();
  }

  public void setNavigationListener(NavigationListener l) { listener = l; }

  /**
   * Order matters: the panel is pushed before updateToolbarComponents, so the stack is non-empty
   * there and the left component goes at index 1, just after the back button.
   */
  public void push(NavigationPanel panel) {
    panel.setNavigationView(this);
    NavigationPanel old = null;
    if (!stack.isEmpty()) {
      remove(stack.peek().getComponent());
      old = stack.peek();
    }
    stack.push(panel);
    add(panel.getComponent(), BorderLayout.CENTER);
    title.setText(panel.getTitle());
    updateToolbarComponents(old, panel);
    updateBackButton();
    revalidate();
    repaint();
    backButton.revalidate();
    backButton.repaint();
    panel.getComponent().requestFocus();
    // The listener hears didPush only after the new panel is laid out and has requested focus.
    if (listener != null) { listener.didPush(panel); }
  }

  /**
   * Returns null on an empty stack, unlike getTopNavigationPanel, which lets Stack.peek throw
   * EmptyStackException.
   */
  public NavigationPanel peek() { if (stack.size() == 0) return null; return stack.peek(); }

  /**
   * The root is never popped: with one entry or none the method only repaints and returns null. It
   * does not notify didPop itself; only actionPerformed does.
   */
  public NavigationPanel pop() {
    if (stack.size() > 1) {
      remove(stack.peek().getComponent());
      NavigationPanel old = stack.pop();
      NavigationPanel panel = stack.peek();
      add(panel.getComponent(), BorderLayout.CENTER);
      title.setText(panel.getTitle());
      updateToolbarComponents(old, panel);
      updateBackButton();
      revalidate();
      repaint();
      panel.getComponent().requestFocus();
      return old;
    } else {
      revalidate();
      repaint();
    }
    return null;
  }

  public Stack<NavigationPanel> getStack() { return stack; }

  public NavigationPanel getTopNavigationPanel() { return stack.peek(); }

  public boolean isEmpty() { return stack.isEmpty(); }

  public void updateToolbarComponents(NavigationPanel oldPanel, NavigationPanel newPanel) {
    if (oldPanel != null) {
      Component oldRightComponent = oldPanel.getRightComponent();
      Component oldLeftComponent = oldPanel.getLeftComponent();
      if (oldRightComponent != null && oldRightComponent.getParent() == top) { top.remove(oldRightComponent); }
      if (oldLeftComponent != null && oldLeftComponent.getParent() == top) { top.remove(oldLeftComponent); }
    }
    Component newRightComponent = newPanel.getRightComponent();
    Component newLeftComponent = newPanel.getLeftComponent();
    // Index 0 is used only when the stack is empty; otherwise index 1 keeps the back button first.
    if (newLeftComponent != null) { top.add(newLeftComponent, stack.isEmpty() ? 0 : 1); }
    if (newRightComponent != null) { top.add(newRightComponent); }
    top.revalidate();
    top.repaint();
  }

  private void updateBackButton() {
    if (stack.size() > 1) {
      // Uses the top panel's own back text, or else the title of the panel beneath it; for a stack
      // [Home, Details] with no back text the button reads "Home". With one entry the text is left
      // as is, since the button is hidden then.
      String text = stack.peek().getBackText();
      text = text == null ? stack.get(stack.size() - 2).getTitle() : text;
      backButton.setText(text);
    }
  }

  /**
   * Loops until pop returns null, leaving only the root; no didPop notifications are sent along
   * the way.
   */
  public void popToRoot() { while (pop() != null) ; }

  @Override
  public void actionPerformed(final ActionEvent e) {
    NavigationPanel p = pop();
    if (p != null && listener != null) { listener.didPop(p); }
  }

  public TopBorderType getTopBorderType() { return topBorderType; }
  public void setTopBorderType(TopBorderType t) {
    topBorderType = t;
    // Only Flat changes the button and title styling, to white text; switching back to another
    // type does not undo it.
    if (t == TopBorderType.Flat) {
      backButton.putClientProperty("dark", true);
      backButton.setFocusable(false);
      backButton.setForeground(Color.white);
      getTitleLabel().setForeground(Color.white);
    }
  }

  public JComponent getNavigationToolbar() { return top; }
  public JButton getBackButton() { return backButton; }
  public JLabel getTitleLabel() { return title; }
  /**
   * Delegates focus to the visible panel; an empty stack makes Stack.peek throw.
   */
  public void requestFocus() { getStack().peek().getComponent().requestFocus(); }

  /**
   * Walks up the component hierarchy and returns the nearest enclosing NavigationView, or null if
   * there is none.
   */
  public static NavigationView getNavigationView(Component c) {
    return (NavigationView) SwingUtilities.getAncestorOfClass(NavigationView.class, c);
  }
}
