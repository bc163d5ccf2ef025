/*
 * Presents a list of CObjects as a table, with one row per object and one column per field path.
 * The field paths come either from the class fields tagged TABLE or from the caller. Each
 * constructor then calls computeColumnWidthsAndAligns to derive percentage widths and LEFT
 * alignments. getValue and getImage both read cells through getFieldValue, which yields an image
 * for image-enabled enum fields and a display value otherwise. A cell of the other kind gives ""
 * or null, and access failures surface as NullPointerException carrying the cause.
 */
package com.dormetor.kit.template.element.table;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.element.PTableHeaderGroup;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.kit.template.style.CImage;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.util.Arrays;
import java.util.List;

public class CClassTableProvider extends CClassAbstractTableProvider {
    private List<String> fields;
    private String[] columnNames;
    private float[] widths;
    private CAlign[] aligns;
    private List<PTableHeaderGroup> groups;
    private int footerRowCount;

    public CClassTableProvider(CObjectSet set) {
        this(set.getCClass(), set.toList());
    }

    public CClassTableProvider(CClass cclass, List<CObject> objects) {
        super(cclass, objects);
        footerRowCount=0;
        // Columns are the fields tagged TABLE, in the order the class returns them; columnNames
        // and groups stay null, so getColumnNames falls back to the fields' short names.
        List<CField> fieldList = cclass.getFieldsWithTag(CEntity.Tag.TABLE);
        this.fields = CUtilities.toFieldIds(fieldList);
        computeColumnWidthsAndAligns();
    }

    public CClassTableProvider(CClass cclass, List<String> fields, List<PTableHeaderGroup> groups, List<CObject> objects) {
        this(cclass, fields, null, groups, objects);
    }

    public CClassTableProvider(CClass cclass, List<String> fields, String[]  columnNames, List<PTableHeaderGroup> groups, List<CObject> objects) {
        super(cclass, objects);
        footerRowCount=0;
        this.fields = fields;
        this.groups = groups;
        this.columnNames = columnNames;
        computeColumnWidthsAndAligns();
    }

    /**
     * Each width is the field's column count over the total, in percent, and a path the class
     * cannot resolve counts as 10. Example: counts 30 and 10 plus one unknown path give a total of
     * 50, so the widths are 60, 20 and 20.
     */
    private void computeColumnWidthsAndAligns() {
        widths = new float[fields.size()];
        int total = 0;
        for (int i = 0; i < fields.size(); i++) {
            CField f = cclass.getFieldAtPath(fields.get(i));
            total += (f != null) ? f.getColumns() : 10;
        }
        for (int i = 0; i < fields.size(); i++) {
            CField f = cclass.getFieldAtPath(fields.get(i));
            if (f != null) {
                widths[i] = (((float)f.getColumns())/total)*100;
            } else {
                widths[i] = (((float)10)/total)*100;
            }
        }
        // Each column gets LEFT alignment here; setAligns can replace the array afterwards.
        aligns = new CAlign[widths.length];
        Arrays.fill(aligns, CAlign.LEFT);
    }

    public int getRowCount() {
        return objects.size();
    }

    public void setFooterRowCount(int footerRowCount) {
        this.footerRowCount = footerRowCount;
    }

    public int getFooterRowCount() {
        return footerRowCount;
    }

    public List<String> getFields() {
        return fields;
    }

    /**
     * get the value of a field use the ui viewformat
     *
     * @param obj     object used to retrieve the value
     * @param fieldId path representing the field associated with the value
     * @return the value of the field
     * @throws Exception on error accessing the value of the field
     */

    protected Object getFieldValue(CObject obj, String fieldId) throws Exception {
        CField field = cclass.getFieldAtPath(fieldId);
        Object value = obj.getValueAtPath(fieldId);
        // When an enum field is set to use images and has a value, the value is cast to CEnumValue
        // and its icon resource is read into a CImage whose size is given as -1 by -1.
        if ((field instanceof CEnumField) && ((CEnumField) field).useImages() && value != null) {
            byte[] bytes = Utilities.readFileData(Resources.getInputStream(((CEnumValue) value).getIcon()));
            return new CImage(bytes, -1, -1);
        } else {
            // The display value is kept by getValue only when it is a String, so image cells read
            // as "" there.
            return obj.getDisplayValueAtPath(fieldId);
        }
    }

    public void setAligns(CAlign[] aligns) {
        this.aligns = aligns;
    }

    public CAlign[] getAligns() {
        return aligns;
    }

    /**
     * Explicit names passed to the constructor take precedence; otherwise each name is the short
     * name of the field at that path.
     */
    public String[] getColumnNames() {
        if (columnNames != null) {
            return columnNames;
        }
        String[] names = new String[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            CField f = cclass.getFieldAtPath(fields.get(i));
            names[i] = f.getShortName();
        }
        return names;
    }

    public float[] getColumnWidths() {
        return widths;
    }

    /**
     * The replacement array is used as given, so its length should match the number of fields.
     */
    public void setColumnWidths(float[] widths) {
        this.widths = widths;
    }

    public List<PTableHeaderGroup> getGroups() {
        return groups;
    }

    public CImage getImage(int row, int column) {
        try {
            CObject object = objects.get(row);
            Object val = getFieldValue(object, fields.get(column));
            return (val instanceof CImage) ? (CImage) val : null;
        } catch (Exception e) {
            // Any failure, including an out-of-range row or column, is rethrown as a
            // NullPointerException with the original exception as its cause.
            NullPointerException ex = new NullPointerException("error getting value");
            ex.initCause(e);
            throw ex;

        }
    }

    public String getValue(int row, int column) {
        try {
            CObject object = objects.get(row);
            Object val = getFieldValue(object, fields.get(column));
            // A cell holding a CImage gives "" here and is expected to be read through getImage
            // instead.
            return (val instanceof String) ? (String) val : "";
        } catch (Exception e) {
            NullPointerException ex = new NullPointerException("error getting value");
            ex.initCause(e);
            throw ex;
        }
    }
}
