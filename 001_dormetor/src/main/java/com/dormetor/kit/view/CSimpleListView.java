/*
 * Panel that shows an editable list of objects of one CClass, with add and remove buttons in its
 * top bar. The add action opens a choice dialog over a selectable set, by default every object the
 * session query returns for the class, and appends the picked objects that are not yet listed. The
 * remove action deletes the selected rows. The listed objects live in a CSimpleObjectSet that the
 * actions reach through the field, so after setObjects they work on the new set.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.ui.ActionPanel;
import com.dormetor.util.Resources;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class CSimpleListView extends ActionPanel {
    private CClass cclass;

    private CListView list;

    private CSimpleObjectSet objects;

    private CObjectSet selectableSet;

    private ArrayList<CField> displayedFields;

    private Action addAction;

    private Action removeAction;

    public CSimpleListView(CClass cclass) {
        this(cclass, 8);
    }

    public CSimpleListView(CClass cclass, int rows) {
        this(cclass, rows, null);
    }

    /**
     * A null field becomes a one-element array holding null; the loop below stops at it, so
     * default columns are used.
     */
    public CSimpleListView(CClass cclass, int rows, CField field) {
        this(cclass, CSession.getInstance().query(cclass), rows, field);
    }

    public CSimpleListView(CClass cclass, CObjectSet selectableSet, int rows,
                           CField... fields) {
        super(true);
        setIconStyle(IconStyle.DARK);
        this.cclass = cclass;
        this.objects = new CSimpleObjectSet(cclass);
        this.selectableSet = selectableSet;
        // Columns are taken from the fields up to the first null; with none left, the list is
        // built from the object set alone.
        if (fields != null && fields.length > 0) {
            displayedFields = new ArrayList<CField>();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] == null) {
                    break;
                }
                displayedFields.add(fields[i]);
            }
            if(displayedFields.size() > 0) {
                this.list = new CListView(
                        new CClassTableModel(objects, displayedFields));
            }
        }
        if(list == null) {
            list = new CListView(objects);
        }

        // Sorting is off and several rows can be selected, so remove can act on many objects at
        // once.
        this.list.setSortable(false);
        this.list.setNumRowVisible(rows);
        this.list.setMultipleSelectionEnabled(true);

        add(list);
        
        addAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                List<CObject> objs =
                        CViewFactory.displayChoiceDialog(
                            CSimpleListView.this,
                            CSimpleListView.this.cclass,
                            CSimpleListView.this.selectableSet, null, true);
                if (objs != null) {
                    for (CObject obj : objs) {
                        // Null picks and objects already in the list are skipped, so the list
                        // holds no duplicates.
                        if (obj != null && !CSimpleListView.this.objects
                                .contains(obj)) {
                            CSimpleListView.this.objects.addObject(obj);
                        }
                    }
                }
            }
        };
        // Adds "e " for feminine classes so the article agrees, then the class name in lower case.
        addAction.putValue(Action.SHORT_DESCRIPTION, "Ajouter un" +
                (cclass.getGender() == CEntity.Gender.FEMININE ?
                        "e " : " ") + cclass.getName().toLowerCase() +
                        " à la liste");
        addAction.putValue(AbstractAction.SMALL_ICON,
                Resources.getIcon("img/add.png"));
        addAction.putValue("iconName", "img/add.png");
        addTopAction(addAction);

        removeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                List<CObject> sel = CSimpleListView.this.list.getSelection();
                if (sel != null) {
                    // Each selected object is removed from the set, starting with the last one in
                    // the selection.
                    for (int i = sel.size() - 1; i >= 0; i--) {
                        CSimpleListView.this.objects.removeObject(sel.get(i));
                    }
                }
            }
        };
        removeAction.putValue(Action.SHORT_DESCRIPTION, 
                "Enlever les éléments sélectionnés de la liste");
        removeAction.putValue(Action.SMALL_ICON,
                Resources.getIcon("img/remove.png"));
        removeAction.putValue("iconName", "img/remove.png");
        addTopAction(removeAction);
    }

    public CSimpleObjectSet getObjects() {
        return objects;
    }

    public void setObjects(CSimpleObjectSet objects) {
        this.objects = objects;
        this.list.setModel(new CClassTableModel(objects, displayedFields));
    }

    public void setSelectableObjects(CObjectSet objectSet) {
        // The add action reads this field when it runs, so the new set is used from the next click
        // on.
        this.selectableSet = objectSet;
    }
    
    public void setIcons(Icon addIcon, Icon removeIcon) {
        addAction.putValue(Action.SMALL_ICON, addIcon);
        removeAction.putValue(Action.SMALL_ICON, removeIcon);
    }
}
