/*
 * Split pane that groups objects of one class by the value of a relation field: the left side
 * lists one group per target object plus an all-objects group, and the right side shows the
 * selected group's content in a CListDetailView. Groups are rebuilt from a live query of the
 * relation's target class each time that set changes. Selecting a group sets the action panel's
 * context to the group's object and passes the group's content to the detail view.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CGroup;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartSplitPaneUI;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CFieldGroupedListView extends JSplitPane{
    CGroupView groupView;
    private CActionPanel groupActions;
    private CListDetailView listDetailView;
    JPanel leftView;

    private CField groupField;
    private CField secondField;
    CObjectSet allObjects;
    /**
     * Live set of the relation's target objects, one group per object; it stays null when
     * groupField is not a CRelationField.
     */
    CObjectSet allValues;
    private CClass cclass;
    /**
     * Hidden root whose children are the groups; cleared and refilled by updateGroups.
     */
    private CGroup root;
    
    public CFieldGroupedListView(CClass cclass, CField groupField){
        this(cclass, null, groupField);
    }

    public CFieldGroupedListView(CClass cclass, CField secondField, CField groupField){
        this.cclass = cclass;
        this.groupField = groupField;
        this.secondField = secondField;
        root = new CGroup("All");
        this.groupView = new CGroupView(groupField.getName(), root);
        groupView.setRootDisplayed(false);
        groupActions = new CActionPanel(groupView);
        groupActions.setTargetView(groupView);

        // Groups, their actions and the split-pane styling are set up only for relation fields;
        // otherwise updateGroups is never called and no groups are built.
        if(groupField instanceof CRelationField){
            CRelationField rel = (CRelationField) groupField;
            allValues = CSession.getInstance().query(rel.getTargetClass(), rel.getFilter());
            updateGroups();
            groupActions.updateActions(rel.getTargetClass(), false);

            // Any change to the target set, including a whole-set change, rebuilds all groups.
            allValues.addListener(new CObjectSetListener() {
                public void objectAdded(CObjectSetEvent e) {updateGroups();}
                public void objectChanged(CObjectSetEvent e) {updateGroups();}
                public void objectRemoved(CObjectSetEvent e) {updateGroups();}
                public void setChanged(CObjectSetEvent e) {updateGroups();}
            });

            setUI(new SmartSplitPaneUI());
            setBorder(new EmptyBorder(5,5,5,5));
            setContinuousLayout(true);
        }
        groupView.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Every child added to root is a GroupedGroup, so this cast holds; the all-objects
                // group has a null value, so the action context is set to null for it.
                GroupedGroup group = (GroupedGroup) groupView.getSelectedGroup();
                if(group != null){
                    groupActions.setContext((CObject) group.getValue());
                    listDetailView.setModel(group.getContent());
                }
            }
        });
        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setOpaque(false);
        leftPanel.add(groupActions, BorderLayout.NORTH);
        leftPanel.add(groupView, BorderLayout.CENTER);
        // Created after the selection listener is registered but before select(0), the first
        // selection that can reach that listener.
        listDetailView = new CListDetailView(cclass);

        setLeftComponent(leftPanel);
        setRightComponent(listDetailView);
        groupView.select(0);
    }

    private void updateGroups(){
        // Rebuilds from scratch: Toutes is added first with no value, then one group per target
        // object named after it, in set order.
        root.removeAll();
        root.addGroup(new GroupedGroup("Toutes", null));
        for(int i=0;i<allValues.size();i++){
            CObject obj = allValues.get(i);
            CGroup group = new GroupedGroup(obj.getName(), obj);
            root.addGroup(group);
        }
    }

    public CListDetailView getListDetailView() {
        return listDetailView;
    }


    private class GroupedGroup extends CGroup{
        private Object value;
        private GroupedGroup(String name, Object value) {
            super(CFieldGroupedListView.this.cclass, name);
            this.value = value;
            // A non-null value adds a filter built from groupField and that value; a null value
            // leaves the group unfiltered, so it covers the whole class.
            if(value != null){
                CFilter filter = new CFilter(CFieldGroupedListView.this.groupField, value);
                setFilter(filter);
            }
        }

        private Object getValue() {
            return value;
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        // Paints a gradient over the bounds without calling super.paintComponent.
        UIUtilities.paintGradient(g, getBounds(), Graphe.BACKGROUND, Graphe.END_COLOR, 2);
    }    
}
