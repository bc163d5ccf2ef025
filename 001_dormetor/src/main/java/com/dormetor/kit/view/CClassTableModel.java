/*
 * Swing table model over a CObjectSet, with one row per object and one column per displayed
 * CField. In COMPOSITE mode there is a single column whose cell is the whole CObject. The column
 * list comes from the caller, from columns stored in CViewFactory, or from the TABLE and
 * FULL_TABLE tags of the class; toggling a column writes the list back to CViewFactory in NORMAL
 * and FULL modes. The model listens to the set only while it has table listeners and turns set
 * events into table events. prepareRenderer and prepareToolTipAt format cells by field type, then
 * let CClassViewListenerManager listeners adjust the result.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.kit.model.field.CDataField;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.field.CLinkField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A table model that uses CFields
 */
public class CClassTableModel extends AbstractTableModel implements CObjectSetListener {
    protected CClass cclass;
    /**
     * Displayed columns in order; a column index is an index into this list. toggleFieldVisibility
     * edits the list in place, so a list passed in by a caller changes too.
     */
    private List<CField> fields;
    protected CObjectSet values;

    public enum CClassTableModelMode {
        NORMAL, FULL, COMPOSITE;
    }

    private boolean editable = false;

    /**
     * Only the three-argument setCClass assigns the mode. Constructors that take a field list
     * leave it null, which matches none of the mode checks: the table then shows the field
     * columns, and toggled columns are not stored.
     */
    private CClassTableModelMode mode;

    /*
     * (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // COMPOSITE declares CObject so a JTable can pick a renderer registered for that class to
        // draw the whole object.
        return mode==CClassTableModelMode.COMPOSITE ? CObject.class : super.getColumnClass(columnIndex);
    }

    protected CClassTableModel() {
    }

    public CClassTableModel(CObjectSet set) {
        this(set, CClassTableModelMode.NORMAL);
    }

    /**
     * Field names are resolved through the set's class, keeping the given order.
     */
    public CClassTableModel(CObjectSet set, String[] fields) {
        List<CField> l = new ArrayList<CField>();
        for (String f : fields) 
            l.add(set.getCClass().getField(f));
        setCClass(set.getCClass(), l);
        values = set;
    }

    public CClassTableModel(CObjectSet set, List<CField> fields) {
        setCClass(set.getCClass(), fields);
        values = set;
    }

    public CClassTableModel(CObjectSet set, CClassTableModelMode mode) {
        setCClass(set.getCClass(), null, mode);
        values = set;
    }

    public CObjectSet getCObjectSet() {
        return values;
    }

    protected void setCClass(CClass nclass, List<CField> fds, CClassTableModelMode mode) {
        this.mode = mode;
        // An explicit list always wins and only null triggers buildVisibleFields. For example,
        // setMode passes the current displayed fields, so switching from NORMAL to FULL keeps the
        // existing columns instead of adding the FULL_TABLE fields.
        List<CField> ff = fds!=null ? fds : buildVisibleFields(nclass, mode);
        setCClass(nclass, ff);
    }

    protected void setCClass(CClass cclass, List<CField> fields) {
        // Null passes through, but an empty list is rejected; buildVisibleFields returns an empty
        // list when no field carries the tags it looks for.
        if (fields!=null && fields.size()==0)
            throw new IllegalArgumentException("cannot display table for "+cclass+", no TABLE_TAG defined");

        this.cclass = cclass;
        setDisplayedFields(fields);
    }

    public int getColumn(CField field) {
        return getDisplayedFields().indexOf(field);
    }

    /**
     * Toggles the visibility of a column. If the column is displayed, it is
     * hidden. If it is hidden, it displayed.
     * @param field
     *            the field whose visibility must be toggled
     */
    public void toggleFieldVisibility(CField field) {
        // The last remaining column cannot be hidden. With one column shown, the remove is skipped
        // but the structure change still fires.
        if (getDisplayedFields().contains(field)) {
            if (getDisplayedFields().size()>1)
                getDisplayedFields().remove(field);
        } else {
            getDisplayedFields().add(field);
        }
        // Column choices are stored only for NORMAL and FULL, so COMPOSITE or null mode never
        // overwrites the stored columns.
        if (mode == CClassTableModelMode.NORMAL || mode == CClassTableModelMode.FULL) {
            CViewFactory.getImpl().setTableColumns(cclass, getDisplayedFields());
        }
        fireTableStructureChanged();
    }

    public void setMode(CClassTableModelMode mode) {
        setCClass(cclass, getDisplayedFields(), mode);
        fireTableStructureChanged();
    }

    public CClassTableModelMode getMode() {
        return mode;
    }

    public boolean isComposite() {
        if (mode==CClassTableModelMode.COMPOSITE) {
            return true;
        }
        return false;
    }

    /**
     * Builds the list of visible fields. In NORMAL mode, the visible fields are
     * obtained with the CViewFactory, if any. Otherwise, a list is produced with
     * the fields tagged TABLE, plus the fields tagged FULL_TABLE in FULL mode.
     * 
     * @param nclass
     *            the class whose fields are listed
     * @param mode 
     *            the display mode of the table
     * @return a list of visible and relevant fields
     */
    protected List<CField> buildVisibleFields(CClass nclass, CClassTableModelMode mode) {
        if (nclass.getId().equals("Ecriture")) {
            System.out.println("ecriture");
        }
        // Only NORMAL consults the stored columns, and a null from the factory means none are
        // stored. FULL always rebuilds from the tags.
        if (mode == CClassTableModelMode.NORMAL) {
            List<CField> factoryList = CViewFactory.getImpl().getTableColumns(nclass);
            if (factoryList!=null) {
                return factoryList;
            }
        }
        List<CField> ff = new ArrayList<CField>();
        for (int i = 0; i < nclass.getFieldCount(); i++) {
            CField f = nclass.getField(i);
            // For example, a field tagged only FULL_TABLE shows in FULL mode but not in NORMAL
            // mode without stored columns.
            if (f.hasTag(CEntity.Tag.TABLE)
            || (mode == CClassTableModelMode.FULL && f.hasTag(CEntity.Tag.FULL_TABLE))) {
                ff.add(f);
            }
        }
        return ff;
    }

    public CField getField(int col) {
        return getDisplayedFields().get(col);
    }

    public boolean isFieldDisplayed(CField field) {
        return getDisplayedFields().contains(field);
    }

    /**
     * Tests if a field could be displayed. The following conditions are
     * evaluated:
     * 
     * If the field is tagged DISPLAYABLE it is considered displayable.
     * Otherwise, if the field is tagged NO_TABLE it is not displayable otherwise,
     * if the field is a CRelationField not tagged TABLE, it is not
     * considered as displayable.
     * 
     * @param field
     *            the field to test
     * @return true if it has the right properties, false otherwise.
     */
    public boolean isFieldDisplayable(CField field) {
        // Checks run in priority order: DISPLAYABLE overrides NO_TABLE, which overrides the
        // relation test. A relation tagged both NO_TABLE and DISPLAYABLE is displayable. A
        // multiple composition is also a relation, so any relation field without the TABLE tag
        // ends up not displayable.
        if (field.hasTag(CEntity.Tag.DISPLAYABLE)) {
            return true;
        } else if (field.hasTag(CEntity.Tag.NO_TABLE)) {
            return false;
        } else {
            boolean isRelation = field instanceof CRelationField;
            boolean isMultipleComposition = isRelation
                    && ((CRelationField) field).getRelationType() == CRelationField.RelationType.COMPOSITION
                    && ((CRelationField) field).isMultiple();
            if (!field.hasTag(CEntity.Tag.TABLE) && (isRelation || isMultipleComposition)) {
                return false;
            } 
        }
        return true;
    }

    @Override
    public String toString() {
        return "[CClassTableModel, class=" + cclass.getName() + ", size=" + getRowCount() + "]";
    }

    public void dispose() {
        values.dispose();
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        // Registers with the set when the first table listener arrives and unregisters after the
        // last one leaves, so a model nobody observes stays off the set's listener list.
        if (super.getTableModelListeners().length == 0) {
            values.addListener(this);
        }
        super.addTableModelListener(l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        super.removeTableModelListener(l);
        if (super.getTableModelListeners().length == 0)
            values.removeListener(this);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int row, int column) {
        // A cell is editable only after setEditable(true), and only if its field is not tagged
        // CONSULT.
        return editable && !getField(column).hasTag(CEntity.Tag.CONSULT);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
     */
    public void setValueAt(Object obj, int row, int col) {
        // Writes through CObject.setValue, then announces a change to that one row only.
        CField field = getField(col);
        CObject target = getObject(row);
        target.setValue(field, obj);
        fireTableRowsUpdated(row, row);
    }

    public CClass getCClass() {
        return cclass;
    }

    /**
     * Applies a filter to the underlying CObjectSet, and notifies the listeners of the change.
     * @param filter
     */
    public void setFilter(CFilter filter) {
        // Fires a full data change, since a filter can change every row index.
        values.setFilter(filter);
        fireTableDataChanged();
    }

    /**
     * Changes the order of the set, the field is identified by its column number.
     * @param column
     * @param reverse
     */
    public void sort(int column, boolean reverse) {
        sort(getDisplayedFields().get(column), reverse);
    }

    /**
     * Changes the order of the set.
     * @param field
     * @param reverse
     * @see CObjectSet#sort(CField, boolean)
     */
    public void sort(CField field, boolean reverse) {
        // No table event is fired here; the table sees the new order only through the set's
        // listener callbacks.
        values.sort(field, reverse);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        return values.size();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        // COMPOSITE always has one column, whatever the number of displayed fields.
        return ((mode==CClassTableModelMode.COMPOSITE) ? 1 : getDisplayedFields().size());
    }

    /**
     * Widths are stored per class and field in CViewFactory, so a width follows its field when
     * columns are hidden, shown or reordered.
     */
    public void setColumnWidth(int index, int width) {
        CField field = getDisplayedFields().get(index);
        CViewFactory.getImpl().setColumnWidth(cclass, field, width);
    }

    public int getFieldColumns(int index) {
        CField field = getDisplayedFields().get(index);
        return field.getColumns();
    }

    public int getColumnWidth(int index) {
        CField field = getDisplayedFields().get(index);
        return CViewFactory.getImpl().getColumnWidth(cclass, field);
    }

    public boolean isFixedColumnWidth(int index) {
        return getDisplayedFields().get(index).hasTag(CEntity.Tag.FIXED_COLUMN_WIDTH);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int index) {
        return mode==CClassTableModelMode.COMPOSITE ? "composite" : getDisplayedFields().get(index).getShortName();
    }

    public CObject getObject(int row) {
        return values.get(row);
    }

    public int indexOf(CObject obj) {
        return values.indexOf(obj);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int column) {
        CObject obj = values.get(row);
        if (obj==null) {
            System.out.println("erf");
        }
        if (mode==CClassTableModelMode.COMPOSITE) {
            return obj;
        }
        CField field = getDisplayedFields().get(column);
        // Editable tables and children of in-memory parents show current values; other tables show
        // stored values.
        return useCurrent(obj) ? obj.getCurrentValue(field) : obj.getValue(field);
    }

    private boolean useCurrent(CObject obj) {
        // Stored values are read only when the model is not editable and the object either has no
        // parent or has a parent whose state is not MEMORY. For example, a read-only table of
        // children of a MEMORY parent still shows current values.
        if (!editable && (obj.getParent()==null || obj.getParent().getState() != CObject.CObjectState.MEMORY)) {
            return false;
        }
        return true;
    }

    public Component prepareRenderer(TableCellRenderer renderer, int row, int column, boolean selected) {
        CField field = getDisplayedFields().get(column);
        // A link field is rendered as the field it points to, so an enum reached through a link
        // still gets its images.
        if (field instanceof CLinkField) {
            field = ((CLinkField) field).getField();
        }
        // Renderers are reused from cell to cell, so each branch sets or clears the icon and text
        // itself. For image enums the icon is centred and the text cleared; a null value or an
        // empty icon name removes the icon.
        if (field instanceof CEnumField && ((CEnumField) field).useImages()) {
            CEnumValue val = (CEnumValue) values.get(row).getValue(field);
            JLabel label = (JLabel) renderer;
            label.setHorizontalAlignment(SwingConstants.CENTER);
            if (val !=null && !val.getIcon().equals("")) {
                label.setIcon(Resources.getIcon(val.getIcon()));
            } else {
                label.setIcon(null);
            }
            if (selected) {
                label.setBackground(Resources.getColor("selectColor"));
            }
            label.setText(null);
        } else if (field instanceof CDataField && (values.get(row).getValue(field) instanceof byte[])) {
            byte[] buffer = (byte[]) values.get(row).getValue(field);
            if (buffer != null) {
                Image img = Toolkit.getDefaultToolkit().createImage(buffer);
                img = UIUtilities.resize(img, cclass.getRowHeight() - 4);

                ((DefaultTableCellRenderer) renderer).setIcon(new ImageIcon(img));
                ((DefaultTableCellRenderer) renderer).setText(null);
            }
        } else if (renderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) renderer).setIcon(null);
            ((DefaultTableCellRenderer) renderer).setForeground(Graphe.TABLE_TEXT_COLOR);
            String val = field.getDisplayValue(getValueAt(row, column));
            ((DefaultTableCellRenderer) renderer).setText(val);
            CField.CFieldAlign align = field.getColumnAlign();
            // Right-aligned values also get a 10-pixel right inset so they do not touch the column
            // edge.
            if (align == CField.CFieldAlign.RIGHT) {
                ((DefaultTableCellRenderer) renderer).setHorizontalAlignment(SwingConstants.RIGHT);
                ((DefaultTableCellRenderer) renderer).setBorder(new EmptyBorder(0,0,0,10));
            } else if (align == CField.CFieldAlign.CENTER) {
                ((DefaultTableCellRenderer) renderer).setHorizontalAlignment(SwingConstants.CENTER);
            } else {
                ((DefaultTableCellRenderer) renderer).setHorizontalAlignment(SwingConstants.LEFT);
            }
        }
        // Unselected cells are forced to white; selected cells keep the renderer's selection
        // background, or selectColor for image enums.
        if (!selected) {
            ((Component) renderer).setBackground(Color.white);
        }
        if (renderer instanceof JLabel) {
            // Listeners get the last word on the label, with the composite flag telling them
            // whether the cell holds a whole object.
            CClassViewListenerManager.getInstance().firePrepareCell(
                    cclass, values.get(row), field, (JLabel) renderer, mode == CClassTableModelMode.COMPOSITE);
        }
        return (Component) renderer;
    }

    /**
     * Returns true when listeners wrote the tooltip. Otherwise it appends the field's display
     * value and returns false, so the caller can tell the two cases apart.
     */
    public boolean prepareToolTipAt(int row, int column, StringBuffer tooltip) {
        CField field = getDisplayedFields().get(column);
        if (field instanceof CLinkField) {
            field = ((CLinkField) field).getField();
        }
        CObject obj = values.get(row);
        CClassViewListenerManager.getInstance().prepareToolTip(cclass, obj, field, useCurrent(obj), tooltip);
        if (tooltip.length() > 0)
            return true;
        tooltip.append(field.getDisplayValue(getValueAt(row, column)));
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.dormetor.kit.model.event.CObjectSetListener#objectAdded(com.dormetor.kit.model.event.CObjectSetEvent)
     */
    public void objectAdded(CObjectSetEvent e) {
        fireTableRowsInserted(e.getIndex(), e.getIndex());
    }

    /*
     * (non-Javadoc)
     * @see com.dormetor.kit.model.event.CObjectSetListener#objectRemoved(com.dormetor.kit.model.event.CObjectSetEvent)
     */
    public void objectRemoved(CObjectSetEvent e) {
        fireTableRowsDeleted(e.getIndex(), e.getIndex());
    }

    /*
     * (non-Javadoc)
     * @see com.dormetor.kit.model.event.CObjectSetListener#setChanged(com.dormetor.kit.model.event.CObjectSetEvent)
     */
    public void setChanged(CObjectSetEvent e) {
        fireTableDataChanged();
    }

    /*
     * (non-Javadoc)
     * @see com.dormetor.kit.model.event.CObjectSetListener#objectChanged(com.dormetor.kit.model.event.CObjectSetEvent)
     */
    public void objectChanged(CObjectSetEvent e) {
        // The changed object is looked up by identity in the set to find the single row to
        // refresh.
        int index = values.indexOf(e.getObject());
        fireTableRowsUpdated(index, index);
    }

    /**
     * Change the column structure of this table model.
     * 
     * @param fields
     *            the new list of columns
     */
    public void setDisplayedFields(List<CField> fields) {
        if (fields==null) {
            System.out.println("hop");
        }
        this.fields = fields;
        fireTableStructureChanged();
    }

    /**
     * @return the list of fields displayed by this table model
     */
    public List<CField> getDisplayedFields() {
        return fields;
    }
}
