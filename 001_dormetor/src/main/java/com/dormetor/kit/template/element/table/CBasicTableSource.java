package com.dormetor.kit.template.element.table;

import com.dormetor.kit.template.style.CImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to store tabular data with string values. Support HTML and Images
 */
public class CBasicTableSource implements CTableSource {
    /**
     * Each row is the array passed in, not a copy; rows may differ in length.
     */
    private List<Object[]> rows = new ArrayList<Object[]>();

    /**
     * add bold row to tabular data
     * column data can contain HTML markup.
     */
    public void addBoldRow(Object... rowData) {
        addRowMaybeBold(true, rowData);
    }

    public void addRow(List<Object> row) {
        addRowMaybeBold(false, row.toArray(new Object[row.size()]));
    }

    public void addBoldRow(List<String> row) {
        addRowMaybeBold(true, row.toArray(new Object[row.size()]));
    }

    /**
     * add row to tabular data
     * column data can contain HTML markup.
     */
    public void addRow(Object... rowData) {
        addRowMaybeBold(false, rowData);
    }

    /**
     * add row to tabular data
     *
     * @param bold    true of false
     */
    public void addRowMaybeBold(boolean bold, Object... rowData) {
        if (bold) {
            for (int i = 0; i < rowData.length; i++) {
                // Bold rows are rewritten in place as "<b>value</b>" strings, so a non-string cell
                // such as an image becomes its text form and null becomes "<b>null</b>". The
                // caller's array is changed too.
                rowData[i] = "<b>" + rowData[i] + "</b>";
            }
        }
        // The array is stored as is, so later changes to it show in the table.
        rows.add(rowData);
    }

    /**
     * get the number of rows
     *
     * @return number of rows
     */
    public int getRowCount() {
        return rows.size();
    }

    /**
     * get the string value of a cell
     *
     * @return value of the cell
     */
    public String getValue(int row, int column) {
        // Any bad row or column index gives "", as does a cell holding something other than a
        // String.
        try {
            Object val = rows.get(row)[column];
            return (val instanceof String) ? (String) val : "";
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * get the value of a cell as image. return null if the cell does not contain an image
     *
     * @return value of the cell as image or null
     */
    public CImage getImage(int row, int column) {
        try {
            // A bad column index gives null, but a bad row index throws, since only the array
            // index error is caught.
            Object val = rows.get(row)[column];
            return (val instanceof CImage) ? (CImage) val : null;
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return null;
    }

    /**
     * get a row with its HTML markup removed
     *
     * @param i row index
     */
    public String[] getRow(int i) {
        // Every cell must be a String: an image cell fails the array copy and a null cell fails
        // the tag removal.
        String[] row = Arrays.asList(rows.get(i)).toArray(new String[rows.get(i).length]);
        for (int r = 0; r < row.length; r++) {
            // Removes anything in angle brackets, so "<b>Total</b>" becomes "Total".
            row[r] = row[r].replaceAll("<[^>]*>", "");
        }
        return row;
    }
}
