/*
 * Shows an ordered list of a class's import fields and lets the user reorder them, remove them and
 * add them back from an insert menu. setCClass fills both places: fields tagged TABLE or
 * FULL_TABLE go straight into the list model, and the other import fields become insert-menu
 * actions. When composition is on, the import fields of each single-valued, importable composed
 * class also become menu actions. Removing an entry turns it into a menu action, and inserting it
 * drops that action, so a descriptor moves between the list and the menu. getFields returns the
 * current order, and restoreFields rebuilds it from the dot-joined paths that
 * FieldDescriptor.getPath produces.
 */
package com.dormetor.kit.view.ui;

import com.dormetor.kit.misc.CImportExportSyncer;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.MenuButton;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CFieldList extends ActionPanel {
  /**
   * Backing model of fieldList; its order is the order getFields returns.
   */
  private DefaultListModel<FieldDescriptor> fields;
  private CClass cclass;
  private boolean withComposition;
  JList<FieldDescriptor> fieldList;

  /**
   * Holds one action per field currently out of the list; each action is named with the
   * descriptor's display name, which addField(rel, field) matches on.
   */
  private MenuButton insertMenu;

  /**
   * Pairs a field with the composition relation it is reached through; relation is null for the
   * class's own fields.
   */
  public static class FieldDescriptor {
    CRelationField relation;
    CField field;

    private FieldDescriptor(CRelationField relation, CField field) {
      super();
      this.relation = relation;
      this.field = field;
    }

    public CField getField() {
      return field;
    }

    public CRelationField getRelation() {
      return relation;
    }

    /**
     * Field 'city' reached through relation 'address' yields 'city (address)'.
     */
    public String getName() {
      if (relation!=null) {
        return field.getName()+" ("+relation.getName()+")";
      }
      return field.getName();
    }

    /**
     * The same pair by ids gives 'address.city', the form restoreFields splits at the first dot.
     */
    public String getPath() {
      return relation!=null ? relation.getId()+"."+field.getId() : field.getId();
    }
  }

  public CFieldList(final CClass cclass) {
    this(cclass, false);
  }
  
  public CFieldList(final CClass cclass, boolean withComposition) {
    super(true);
    setIconStyle(IconStyle.DARK);
    this.withComposition = withComposition;
    fields = new DefaultListModel<>();

    // insertMenu must exist before setCClass runs below, since setCClass clears and refills it;
    // withComposition is assigned before that call for the same reason.
    insertMenu = new MenuButton("");
    insertMenu.setIcon(new ImageIcon(UIUtilities.createGrayImage(Resources.getImage("img/add-contrast.png"), 0.5f)));
    UIUtilities.configureButton(insertMenu.getButton());

    fieldList = new JList<FieldDescriptor>(fields);
    fieldList.setFont(Graphe.TABLE_TEXT_FONT);
    fieldList.setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        final JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        final FieldDescriptor field = (FieldDescriptor) value;
        String name = getFieldDisplayName(field);
        // Prefixes the 1-based position, so the third entry reads '3 - name'.
        label.setText((index + 1) + " - " + name);
        return label;
      }

    });

    fieldList.setSelectionBackground(Graphe.SELECTED_LIGHT_COLOR);
    JScrollPane scroll = new JScrollPane(fieldList);
    scroll.setBorder(Graphe.FLAT ? new MatteBorder(1, 0, 0, 0, Graphe.BORDER_LIGHT_COLOR) : Graphe.BIG_SHADOW_BORDER);
    scroll.setOpaque(false);
    setCClass(cclass);

    add(scroll);

    setBorder(UIUtilities.createUnderlineBorder("Champs"));
    // Moves the selection one slot up by removing it and re-adding it at index-1; the listener
    // disables this at index 0, and with nothing selected it returns early.
    AbstractAction up = new AbstractAction("") {
      public void actionPerformed(ActionEvent e) {
        FieldDescriptor sel = fieldList.getSelectedValue();
        if (sel == null) {
          return;
        }
        int index = fieldList.getSelectedIndex();
        fields.remove(index);
        fields.add(index - 1, sel);
        fieldList.setSelectedIndex(index - 1);

      }
    };
    up.putValue(Action.SMALL_ICON, Resources.getIcon("img/up.png"));
    up.putValue("iconName", "img/up.png");

    // Mirror of up, moving to index+1; the listener disables it on the last entry.
    AbstractAction down = new AbstractAction("") {
      public void actionPerformed(ActionEvent e) {
        FieldDescriptor sel = fieldList.getSelectedValue();
        if (sel == null) {
          return;
        }
        int index = fieldList.getSelectedIndex();
        fields.remove(index);
        fields.add(index + 1, sel);
        fieldList.setSelectedIndex(index + 1);

      }
    };
    down.putValue(Action.SMALL_ICON, Resources.getIcon("img/down.png"));
    down.putValue("iconName", "img/down.png");

    // Relies on the listener disabling it while the selection is -1.
    AbstractAction remove = new AbstractAction("") {
      public void actionPerformed(ActionEvent e) {
        int index = fieldList.getSelectedIndex();
        removeField(index);
      }
    };
    remove.putValue(Action.SMALL_ICON, Resources.getIcon("img/remove.png"));
    remove.putValue("iconName", "img/remove.png");

    // All three start disabled until the list reports a selection.
    remove.setEnabled(false);
    up.setEnabled(false);
    down.setEnabled(false);
    addTopComponent(insertMenu);

    addTopAction(remove);
    addTopAction(up);
    addTopAction(down);

    fieldList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        up.setEnabled(fieldList.getSelectedIndex() != 0);
        down.setEnabled(fieldList.getSelectedIndex() != fields.size() - 1);
        remove.setEnabled(fieldList.getSelectedIndex() != -1);
      }
    });

  }

  /**
   * Goes through removeField rather than clearing the model, so every removed entry gets an
   * insert-menu action.
   */
  public void removeAllFields() {
    while(fieldList.getModel().getSize()>0) {
      removeField(0);
    }
  }

  /**
   * The index must be valid for the model; the descriptor is read before removal so it can be
   * offered again.
   */
  public void removeField(int index) {
    FieldDescriptor sel = fields.getElementAt(index);
    fields.remove(index);
    // Keeps a selection next to the removed slot: with 3 entries, removing index 1 leaves size 2
    // and selects index 1, the former third entry, while removing index 2 selects index 1, the new
    // last.
    if (fields.size()>0) {
      int size = fields.size();
      fieldList.setSelectedIndex(index<size ? index : index-1);
    }
    // offer the removed field again in the insert menu
    AbstractAction insertAction = new AbstractAction(sel.getName()) {
      public void actionPerformed(ActionEvent e) {
        // Inserts before the current selection, or at the top when nothing is selected, then drops
        // this action from the menu.
        int i = fieldList.getSelectedIndex();
        if (i==-1) {
          i=0;
        }
        fields.insertElementAt(sel, i);
        fieldList.setSelectedIndex(i);
        insertMenu.removeAction(this);
      }
    };
    insertMenu.addAction(insertAction);
  }

  /**
   * Returns a copy in display order; later edits to the list don't change it.
   */
  public List<FieldDescriptor> getFields() {
    List<FieldDescriptor> list = new ArrayList<>();
    for (int i = 0; i < fields.getSize(); i++) {
      list.add(fields.getElementAt(i));
    }
    return list;
  }

  public void addField(CField field) {
    addField(null, field);
  }
  
  /**
   * Appends at the end and removes the matching menu action so the field is not offered twice;
   * restoreFields adds through this overload.
   */
  public void addField(CRelationField rel, CField field) {
    FieldDescriptor fieldDesc = new FieldDescriptor(rel, field);
    String name = getFieldDisplayName(fieldDesc);
    fields.add(fields.getSize(),fieldDesc);   
    ComboBoxModel model = insertMenu.getModel();
    for (int i=0; i<model.getSize(); i++) {
      Action action = (Action)model.getElementAt(i);
      // Matches by display name, so descriptors with equal names are not told apart; only the
      // first match is removed.
      if (action.getValue(Action.NAME).equals(name)) {
        insertMenu.removeAction(action);
        break;
      }
    }
  }
  public void addField(CField field, final boolean primary) {
    addField(null, field, primary);
  }

  /**
   * Primary descriptors go straight into the list; the others are only offered as menu actions.
   */
  public void addField(CRelationField rel, CField field, final boolean primary) {
    FieldDescriptor fieldDesc = new FieldDescriptor(rel, field);
    if (primary) {
      fields.addElement(fieldDesc);
    } else {
      AbstractAction a = new AbstractAction(getFieldDisplayName(fieldDesc)) {
        public void actionPerformed(ActionEvent e) {
          // Inserts after the selection, or after the last entry when nothing is selected: with 3
          // entries and no selection, i becomes 2 and the descriptor lands at index 3. On an empty
          // list i stays -1, becomes 0, and the descriptor goes to index 0.
          int i = fieldList.getSelectedIndex();
          if (i==-1) {
            i=fields.getSize()-1;
          }
          if (i==-1) {
            i=0;
          }
          fields.insertElementAt(fieldDesc, fields.getSize()==0 ? 0 : i+1);
          fieldList.setSelectedIndex(i+1);
          insertMenu.removeAction(this);
        }
      };
      insertMenu.addAction(a);
    }
  }

  private boolean isImportField(final CField field) {
    return CUtilities.isImportField(field);
  }

  /**
   * True when the field carries FULL_TABLE or TABLE; protected so a subclass can change which
   * import fields start in the list.
   */
  protected boolean isPrimaryImportField(CField field) {
    if (!field.hasTag(CEntity.Tag.FULL_TABLE) && !field.hasTag(CEntity.Tag.TABLE)) {
      return false;
    }
    return true;
  }

  private String getFieldDisplayName(final FieldDescriptor fieldDesc) {
    return fieldDesc.getName();
  }

  /**
   * Clears the menu and the list before refilling, so a second call replaces the previous class's
   * entries instead of adding to them.
   */
  public void setCClass(final CClass cclass) {
    this.cclass = cclass;
    insertMenu.removeAllActions();
    fields.removeAllElements();

    for (int i = 0; i < cclass.getFieldCount(); i++) {
      CField field = cclass.getField(i);
      if (this.isImportField(field)) {
        if (this.isPrimaryImportField(field)) {
          addField(null, field, true);
        } else {
          addField(null, field, false);
        }
      }
    }
    
    // Only single-valued relations without NO_IMPORT contribute, and their target fields are
    // always menu-only, whatever their tags.
    if (withComposition) {
      List<CRelationField> relations = cclass.getCompositionFields();

      for (CRelationField rel : relations) {
        if (rel.isMultiple() || rel.hasTag(CEntity.Tag.NO_IMPORT)) {
          continue;
        }
        CClass targetClass = rel.getTargetClass();
        if (targetClass.getId().equals("Observation")) {
          System.out.println("hop");
        }
        for (int i = 0; i < targetClass.getFieldCount(); i++) {
          CField field = targetClass.getField(i);
          if (this.isImportField(field)) {
            addField(rel, field, false);
          }
        }
      }
    }
  }

  /**
   * A null spec leaves the list untouched. Otherwise the list is emptied, moving every entry into
   * the menu, and each stored path is appended in order, pulling its menu action back out.
   */
  public void restoreFields(CImportExportSyncer.ExportSpec spec) {
    if (spec!=null) {
      removeAllFields();
      for (String field : spec.getFields()) {
        try {
          CRelationField rel = null;
          CClass rclass = cclass;
          // A path such as 'address.city' is split at the first dot: 'address' is looked up on
          // this class as a relation, and 'city' on that relation's target class.
          if (field.contains(".")) {
            String relId = field.substring(0, field.indexOf("."));
            rel = (CRelationField)cclass.getFieldAtPath(relId);
            rclass = rel.getTargetClass();
            field = field.substring(field.indexOf(".")+1);
          }
          addField(rel, rclass.getFieldAtPath(field));
        } catch (NullPointerException npe) {
          Log.warning("field "+field+" not found, skipping");
        }
      }    
    }
  }

}
