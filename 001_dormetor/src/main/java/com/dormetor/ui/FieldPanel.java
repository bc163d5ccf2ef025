/*
 * Lays out captions and components in a grid with GroupLayout. The horizontal axis is a sequence
 * of parallel groups, one per column, and the vertical axis is a sequence of baseline groups, one
 * per line. Each component joins the current line and, unless its column is -1, its column group.
 * sline counts the components in the current line and gives the next column when a call does not
 * start a new line.
 */
package com.dormetor.ui;

import com.dormetor.kit.view.ui.CLabel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;

    public class FieldPanel extends JPanel
    {
        private GroupLayout layout;
        private GroupLayout.SequentialGroup hgroup;
        private List<GroupLayout.ParallelGroup> pgroups;
        GroupLayout.SequentialGroup vgroup;
        /**
         * Current line group and the count of components placed in it; a null line makes the next
         * add start one.
         */
        GroupLayout.ParallelGroup line;
        int sline;
        private int align = GroupLayout.BASELINE;
        
        public FieldPanel()
        {
            resetLayout();
        }
        
        public void resetLayout()
        {
            layout = new GroupLayout(this);
            layout.setAutocreateGaps(true);
            layout.setAutocreateContainerGaps(true);
            setLayout(layout);
            hgroup = layout.createSequentialGroup();
            vgroup = layout.createSequentialGroup();
            pgroups = new ArrayList<GroupLayout.ParallelGroup>();
            layout.setVerticalGroup(vgroup);
            layout.setHorizontalGroup(hgroup);
            setOpaque(false);
            
        }
        
        private void ensureColumn(int col)
        {
            // Ensures index col-1 exists; addComponent passes col+1, so pgroups.get(col) is valid.
            // New groups take the alignment current at creation.
            if (pgroups.size()<col)
            {
                GroupLayout.ParallelGroup par;
                for (int i=pgroups.size()-1; i<col; i++)
                {
                    par = layout.createParallelGroup(align);
                    pgroups.add(par);
                    hgroup.add(par);
                }
            }
        }
        
        public void setLabelAlignment(int align)
        {
            // Any value other than 2 gives TRAILING; only columns created afterwards use the new
            // alignment.
            this.align = align == 2 ? GroupLayout.LEADING : GroupLayout.TRAILING;
        }
        
        public void addField(String label, Component c)
        {
            addField(label, c, true);
        }
        
        public void addField(String label, Component c, boolean newLine)
        {
            addField(new Field(label, c), newLine);
        }
        
        public void addField(Field f)
        {
            addField(f, true);
        }

        public void addField(Field f, boolean newLine)
        {
            JLabel label = f.getLabel();
            Component c = f.getComponent();
            // A unit wraps the component and a space-prefixed unit label in one bottom-aligned
            // panel, which takes the component's column.
            if (f.getUnit() != null)
            {
                JPanel p = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.BOTTOM));
                p.setOpaque(false);
                p.add(c);
                p.add(new CLabel(" "+f.getUnit()));
                c = p;
            }
            // Continuing a line puts the label and component in the next two columns; e.g. after
            // one field (sline 2) they go to columns 2 and 3. Otherwise the label starts a new
            // line in column 0 and the component goes to column 1.
            if (!newLine && (line != null))
            {
                addComponent(label, sline, false);
                addComponent(c, sline, false);
            }
            else
            {
                addComponent(label, 0, true);
                addComponent(c, 1, false);
            }
        }
        
        public void addHeader(String label, int col, boolean newLine)
        {
            CLabel c = new CLabel(label);
            addComponent(c, col, newLine);
        }
        
        public void addComponent(Component c)
        {
            addComponent(c, 0, true);
        }
                
        public void addComponent(Component c, int col)
        {
            addComponent(c, col, false);
        }
        
        public void addComponent(Component c, boolean newLine)
        {
            addComponent(c, newLine ? 0 : sline, newLine);
        }
        
        public void addComponent(Component c, int col, boolean newLine)
        {
            if (col != -1)
                ensureColumn(col+1);
            if (newLine || (line == null))
            {
                line = layout.createParallelGroup(GroupLayout.BASELINE);
                sline = 0;
                vgroup.add(line);
            }
            line.add(c);
            sline++;
            if (col != -1)
                pgroups.get(col).add(c, c.getMinimumSize().width, c.getPreferredSize().width, c.getPreferredSize().width);
        }
    }
