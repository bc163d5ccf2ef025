/*
 * Shows a vertical list of views, each wrapped in an inner panel with an optional remove button,
 * followed by an add button while editable. A DynamicListListener does the model work. The add
 * button, add() and the control-or-meta N shortcut all reach actionPerformed with the add button
 * as source, where onAdd is expected to append a view through addView. Remove buttons and each
 * panel's control-or-meta W shortcut reach the other branch, where onRemove may refuse. While
 * editable the children run panel, separator, panel, ..., add panel.
 */
package com.dormetor.ui;

import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class DynamicList<T extends JComponent> extends EmptyPanel implements ActionListener
{
    private static Icon defaultDeleteIcon = Resources.getIcon("img/remove2.png");
    private static Icon defaultAddIcon = Resources.getIcon("img/add2.png");
    private JButton addButton;
    /**
     * Wrapped panels in display order; the container's children also include separators and the
     * add panel, so indexes in the two differ.
     */
    private List<ObjectPanel> views; 
    private JPanel addPanel;
    private boolean editable = true;
    private Icon addIcon, deleteIcon;
    /**
     * Used as the layout constraint of each remove button when a panel is built or shows its
     * button again.
     */
    private int removeButtonAlign = 0;
    private boolean useSeparators = false;
    private boolean buttonsManaged = true;
    private DynamicListListener<T> listener;
    private AbstractAction addAction, removeAction;
    private ObjectPanel sizerPanel;  
    
    public DynamicList(String addLabel)
    {
        setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 2));
        setOpaque(false);
        addIcon = defaultAddIcon;
        deleteIcon = defaultDeleteIcon;
        
        addButton = UIUtilities.createNiceButton(addLabel, addIcon);
        addButton.setIconTextGap(12);
        UIUtilities.configureButton(addButton);
        addButton.addActionListener(this);
        addButton.setForeground(Graphe.LABEL_COLOR);
        
        addPanel = new JPanel(new JLayout(JLayout.HORIZONTAL));
        addPanel.add(addButton);
        addPanel.setOpaque(false);
        views = new ArrayList<ObjectPanel>();
        // clear() calls views.clear(), so the list must exist first; it leaves the add panel as
        // the only child.
        clear();
        
        addAction = new AbstractAction("dynamicAdd")
        {
            public void actionPerformed(ActionEvent e)
            {
                DynamicList.this.add();
            }
        };
        removeAction = new AbstractAction("dynamicRemove")
        {

            public void actionPerformed(ActionEvent e)
            {
               // Rewraps the key event with its source, the panel whose input map matched, so
               // actionPerformed takes the remove branch.
               DynamicList.this.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "dynamicRemove"));
            }
        };
        getActionMap().put("dynamicAdd", addAction);
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(getAddKeyStroke()), "dynamicAdd");
    }
    
    protected String getAddKeyStroke()
    {
        String modifier = Utilities.isMac() ? "meta " : "control ";
        return modifier+"N";
    }
    
    public void add()
    {
        // The add button as source sends actionPerformed down the add branch, whatever triggered
        // the call.
        actionPerformed(new ActionEvent(addButton, ActionEvent.ACTION_PERFORMED, "dynamicAdd"));
    }
    
    public void actionPerformed(ActionEvent e)
    {
        if (listener == null) return;
        if (e.getSource() == addButton)
        {
            listener.onAdd(this);          
            // The last view is taken as the one onAdd appended; if the list is still empty this
            // get(-1) throws IndexOutOfBoundsException.
            final Component v = getViews().get(getViews().size()-1);
            v.requestFocus();
            revalidate();
            repaint();
            // Scrolling is deferred because revalidate only queues the layout, so the new panel's
            // bounds are not final yet.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    scrollRectToVisible(v.getParent().getBounds());
                }
            });
        }
        else
        {
            Component src = (Component) e.getSource();
            // The source is either the panel itself, from its W shortcut, or a remove button
            // inside it.
            ObjectPanel panel = src instanceof DynamicList<?>.ObjectPanel ? (ObjectPanel) src : (ObjectPanel) SwingUtilities.getAncestorOfClass(ObjectPanel.class, src);
            JComponent view = panel.getView();
            // Position among all children, separators included, used below to find the separator
            // that followed the panel.
            int index = UIUtilities.indexOf(this, panel);
            boolean shouldRemove = listener.onRemove(this, view);
            if (shouldRemove)
            {
                // Unhooks the button so the removed panel no longer reaches this list.
                if (src instanceof JButton) ((JButton)src).removeActionListener(this);                
                int removedIndex = views.indexOf(panel);
                views.remove(panel);
                if ((panel != null) && (panel.getParent() != null))
                    panel.getParent().remove(panel);
                int ccount = getComponentCount();
                // E.g. children [P1, S, P2, S, add]: removing P2 (index 2) leaves [P1, S, S, add]
                // and the S now at index 2 is dropped; removing P1 leaves a leading S, which the
                // first check drops.
                if (ccount > 1)
                {
                    if (getComponent(0) instanceof DynamicListSeparator)
                        remove(0);
                    if (index < getComponentCount() && getComponent(index) instanceof DynamicListSeparator)
                        remove(index);                
                }
                // Focus moves to the view before the removed one, or to the new first view when
                // the first was removed.
                if (views.size() > 0)
                    views.get(removedIndex == 0 ? 0 : removedIndex - 1).requestFocus();
                revalidate();
                repaint();             
            }
        }                         
    }
    
    public void clear()
    {
        views.clear();
        removeAll();
        // While read-only an empty list has no children at all, so EmptyPanel paints its label.
        if (editable)
            add(addPanel);
    }
    
    public void setEditable(boolean editable)
    {
        if (this.editable == editable) return;
        this.editable = editable;
        if (editable)
        {
            if (isUseSeparators() && views.size() > 0)
                add(new DynamicListSeparator());
            add(addPanel);
        }
        else
        {
            if (addPanel.getParent() != null)
                remove(addPanel);
            int cc = getComponentCount();
            if ((cc > 0) && (getComponent(cc-1) instanceof DynamicListSeparator))
                remove(cc-1);
            // With no views the list is left childless, letting the empty label show.
            if (views.size() == 0)
                removeAll();
        }
        for (ObjectPanel v : views) 
        {
            v.setEditable(editable);
        }
        revalidate();
        repaint();
    }
    
    public List<T> getViews()
    {
        // A new list is built on each call, each view cast to T unchecked.
        List<T> comps = new ArrayList<T>();
        for (ObjectPanel p : views)
            comps.add((T) p.getView()); 
        
        return comps;
    }

    public void addView(JComponent view)
    {
        ObjectPanel objectPanel = new ObjectPanel(view);
        objectPanel.setEditable(editable);        
        // Inserts before the add panel when it is the last child, otherwise appends.
        add(objectPanel, editable ? getComponentCount()-1 : getComponentCount());
        // Editable: the separator lands just before the add panel, after the new panel; read-only:
        // it lands before the new panel, so the first panel gets none.
        if (isUseSeparators() && (views.size() > 0 || editable))
            add(new DynamicListSeparator(), getComponentCount()-1);
        views.add(objectPanel);
        revalidate();
        repaint();
    }
    
    public static class DynamicListSeparator extends JComponent 
    {
        int h = 1; 
        public DynamicListSeparator() 
        {
            setOpaque(false);
        }
        
        @Override
        public void paintComponent(Graphics g) 
        {
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(Graphe.LABEL_COLOR);
            g2.fillRect(20, 0, getBounds().width-40, h);
        }

        @Override
        public Dimension getMaximumSize()
        {
            return new Dimension(Integer.MAX_VALUE, h);
        }

        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(100, h);
        }
        
        
        
    }
    
    private class ObjectPanel extends JPanel
    {
        private JComponent v;
        private JButton removeButton;

        private ObjectPanel(JComponent view)
        {
             super(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5, true));
             v = view;
             setOpaque(false);
             if (v instanceof EditableComponent)
                 ((EditableComponent)v).setEditable(editable);
             if (buttonsManaged)
             {
                 removeButton = createRemoveButton();
                 // the alignment is passed as a layout constraint, not as an index
                 add(removeButton, Integer.valueOf(removeButtonAlign));                 
             }             
             add(v);
             getActionMap().put("dynamicRemove", removeAction);
             String modifier = Utilities.isMac() ? "meta " : "control ";
             // Each panel binds control-or-meta W to the shared remove action while focus is
             // inside it.
             getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(modifier+"W"), "dynamicRemove");
        }
        
        @Override
        public void requestFocus()
        {
            v.requestFocus();
        }

        public JComponent getView()
        {
            return v;
        }
        
        private void setEditable(boolean editable)
        {
            // Index 0 restores the button ahead of the view, where the constructor placed it.
            if (editable && buttonsManaged && removeButton != null && removeButton.getParent() == null)
                add(removeButton, Integer.valueOf(removeButtonAlign), 0);
            else if (!editable && buttonsManaged && removeButton != null && removeButton.getParent() != null)
                remove(removeButton);
            
            if (v instanceof EditableComponent)
                ((EditableComponent)v).setEditable(editable);
        }
    }
    
    /**
     * onAdd is followed by focusing the last view, so it is expected to append one through
     * addView; onRemove runs before anything is removed, and false keeps the view.
     */
    public interface DynamicListListener<T extends JComponent>
    {
        void onAdd(DynamicList<T> source);
        boolean onRemove(DynamicList<T> source, JComponent view);
    }

    public void setListener(DynamicListListener<T> listener)
    {
        this.listener = listener;
    }

    public boolean isUseSeparators()
    {
        return useSeparators;
    }

    public void setIcons(Icon addIcon, Icon removeIcon)
    {
        this.addIcon = addIcon;
        this.deleteIcon = removeIcon;
        // Only the add button changes now; remove buttons read deleteIcon when created later.
        addButton.setIcon(addIcon);
    }

    public void setUseSeparators(boolean useSeparators)
    {
        this.useSeparators = useSeparators;
    }
    
    /**
     * The sizer panel is built once from the first view given and reused, so later calls return
     * its width whatever view is passed; its button is unhooked so it cannot trigger removals.
     */
    public int getPreferredObjectViewWidth(JComponent view)
    {
        if (sizerPanel == null)
        {        
            sizerPanel = new ObjectPanel(view);
            sizerPanel.setEditable(true);
            if (sizerPanel.removeButton != null)
                sizerPanel.removeButton.removeActionListener(this);
        }
        return sizerPanel.getPreferredSize().width;
    }

    public void setRemoveButtonAlign(int removeButtonAlign)
    {
        this.removeButtonAlign = removeButtonAlign;
    }
    
    /**
     * Read when panels are built and when they switch editing, so set it before adding views.
     */
    public void setButtonsManaged(boolean buttonsManaged)
    {
        this.buttonsManaged = buttonsManaged;
    }
    
    public JButton createRemoveButton()
    {
        final JButton removeButton = UIUtilities.createNiceButton(deleteIcon);
        removeButton.setFocusable(false);
        UIUtilities.configureButton(removeButton);
        removeButton.addActionListener(this);     
        return removeButton;
    }      
    
}
