/*
 * Adapts one CObject to a GroupedListModel by splitting its class view into sections. The first
 * section holds the object's form content and each tab of a generated CObjectView; each multiple
 * relation field of the class then gets its own section listing the related objects. setObject
 * rebuilds every section from scratch, so the section and row indexes used by the getters only
 * hold for the object last set. The getters pick a Group by IndexPath.section and let it answer
 * for the row. Relation sections build their edit views only when asked and share one action panel
 * per section.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.TabPanel;
import com.dormetor.ui.groupedlist.GroupedList;
import com.dormetor.ui.groupedlist.GroupedListModel;
import com.dormetor.ui.look.TitlePanel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class CClassGroupedListModel implements GroupedListModel {
    /**
     * Sections in display order; the index in this list is the section number every getter
     * receives.
     */
    List<Group> groups;
    HashSet<String> names;
    private CObjectView objectView;

    public CClassGroupedListModel(CObject object) {
        setObject(object);
    }

    public void setObject(CObject object) {
        // A new CObjectView is built for the object's class on each call, so the content panel and
        // tab components taken from it below belong only to this model.
        objectView = new CObjectView();
        objectView.setCClass(object.getCClass());

        groups = new ArrayList<Group>();
        names = new HashSet<String>();
        MainGroup group = new MainGroup(object.getCClass().getName());
        TabPanel tabPanel = objectView.getTabPanel();
        JPanel contentPanel = objectView.getContentPanel();
        // When the content panel holds more than one component it becomes the Informations row.
        // The tab panel is taken out of it first because each tab is added below as a row of its
        // own.
        if (contentPanel.getComponentCount()>1) {
            if (tabPanel!=null) {
                contentPanel.remove(tabPanel);
            }
            group.addView("Informations", contentPanel);
        }
        if (tabPanel!=null) {
            // Each tab becomes one row, titled by the tab name, with its component wrapped in a
            // rounded, opaque TitlePanel.
            for (int i = 0 ; i < tabPanel.getTabCount() ; i++) {
                String tabTitle = tabPanel.getTabName(i);
                JComponent view = (JComponent) tabPanel.getTabComponent(tabTitle);

                // creates a title with a colored background for the view
                TitlePanel titlePanel = new TitlePanel(tabTitle);
                titlePanel.setContentComponent(view);
                view.setBorder(null);

                titlePanel.setOpaque(true);
                titlePanel.setRounded(true);
                titlePanel.setBackground(Graphe.BACKGROUND);
                view.setVisible(true);

                group.addView(tabTitle, titlePanel);
            }
        }
        // The main section is added when the view has a tab panel or an Informations row.
        if (tabPanel!=null || group.getSize()>0) {
            groups.add(group);
        }

        CClass cclass = object.getCClass();
        for (int i = 0; i < cclass.getFieldCount(); i++) {
            CField f = cclass.getField(i);
            if (f instanceof CRelationField) {
                CRelationField rel = (CRelationField) f;
                // Only multiple relations get a section of their own; other fields stay in the
                // view's form and tabs.
                if (rel.isMultiple()) {
                    groups.add(new RelationGroup(object, rel));
                    // If the relation's field panel holds a single component, the row named after
                    // the field's tab is dropped from the main section. The relation is then shown
                    // only by its RelationGroup. The group is already in the list, so the removal
                    // still shows in the model.
                    if (f.getTab()!=null) {
                        FieldPanel2 fp = objectView.getFieldPanel(f);
                        if (fp.getComponentCount()==1) {
                            group.remove(f.getTab());
                        }
                    }
                }
            }
        }
    }

    public JComponent getToolBar(GroupedList.IndexPath indexPath) {
        Group group = groups.get(indexPath.section);
        return group.getToolBar(indexPath.row);
    }

    /**
     * The view is made visible and revalidated before it is handed to the list; an empty relation
     * section yields null, which is passed through.
     */
    public JComponent getView(GroupedList.IndexPath indexPath) {
        Group group = groups.get(indexPath.section);
        JComponent view = group.getView(indexPath.row);
        if (view!=null) {
            view.setVisible(true);
            view.revalidate();
        }
        return view;
    }

    public int getRowCount(int section) {
        return groups.get(section).getSize();
    }

    public int getSectionCount() {
        return groups.size();

    }

    public String getSectionTitle(int section) {
        return groups.get(section).getTitle();
    }

    public Object getValueAt(int section, int row) {
        return groups.get(section).getValue(row);
    }

    /**
     * Base section with a fixed title. The size field is never assigned here, so getSize returns 0
     * unless a subclass overrides it; value, toolbar and view are placeholders.
     */
    private class Group {
        private int size;
        private String title;

        public Group(String title) {
            this.title = title;
        }
        public String getTitle() {
            return title;
        }
        public int getSize() {
            return size;
        }
        public Object getValue(int row) {
            return "??";
        }
        public JComponent getToolBar(int row) {
            return null;
        }
        public JComponent getView(int row) {
            return null;
        }
    }

    private class MainGroup extends Group {
        private List<String> names = new ArrayList<String>();
        private List<JComponent> views = new ArrayList<JComponent>();

        public MainGroup(String title) {
            super(title);
        }

        public void addView(String name, JComponent view) {
            names.add(name);
            views.add(view);
        }

        @Override
        public JComponent getView(int row) {
            return views.get(row);
        }

        @Override
        public int getSize() {
            return names.size();
        }

        @Override
        public Object getValue(int row) {
            return names.get(row);
        }

        /**
         * Removes the first row with that name from both parallel lists at the same index, keeping
         * names and views aligned; an unknown name is ignored.
         */
        public void remove(String name) {
            if (names.contains(name)) {
                int index = names.indexOf(name);
                names.remove(index);
                views.remove(index);
            }
        }
    }

    private class RelationGroup extends Group {
        CObjectSet set;
        CRelationField rel;
        /**
         * Edit views cached by row index, created on the first request for each row.
         */
        private HashMap<Integer, CEditView> views;
        private CActionPanel actionPanel;

        public RelationGroup(CObject object, CRelationField rel) {
            super(rel.getName());
            this.rel = rel;
            this.set = object.getCObjectSet(rel);
        }

        @Override
        public int getSize() {
            // An empty set still reports one row, so the section shows the placeholder produced by
            // getValue rather than disappearing.
            return set.size()==0 ? 1 : set.size();
        }

        @Override
        public JComponent getView(int row) {
            if (set.size()==0) {
                return null;
            }

            if (views==null) {
                views = new HashMap<Integer, CEditView>();
            }
            // On the first request for a row, builds a white, opaque CEditView for that row's
            // object and caches it.
            if (!views.containsKey(row)) {
                CObject obj = set.get(row);
                CEditView view = new CEditView(obj.getCClass());
                view.setOpaque(true);
                view.setBackground(Color.white);
                view.setModel(obj);
                views.put(row, view);
            }
            return views.get(row);
        }

        @Override
        public JComponent getToolBar(int row) {
            // One action panel serves every row of the section; each call points it at the row's
            // object, or at null when the set is empty, then refreshes its actions for the set's
            // class.
            if (actionPanel==null) {
                actionPanel = new CActionPanel(null);
            }
            if (set.size()==0) {
                actionPanel.setContext((CObject) null);
            } else {
                actionPanel.setContext(set.get(row));
            }
            actionPanel.updateActions(set.getCClass(), false);
            return actionPanel;
        }

        @Override
        public Object getValue(int row) {
            if (set.size()==0) {
                // An empty set gives a grey italic HTML label naming the relation's target class.
                // Otherwise the label has two lines: the object's name, then its detail name in
                // grey.
                return "<html><i><font color=\"cccccc\">Aucun "+rel.getTargetClass().getName()+"</font></i></html>";
            }
            String name = set.get(row).getName();
            String detailName = set.get(row).getDetailName();
            return "<html>"+name+"<br><font color=\"aaaaaa\">"+detailName+"</font></html>";
        }

    }

    public void addListener(GroupedListModelListener listener) {
       
    }
}
