package com.dormetor.kit.template.element.table;

import com.dormetor.kit.template.element.PTableHeaderGroup;
import com.dormetor.kit.template.style.CAlign;

import java.util.Arrays;
import java.util.List;

/**
 * Class to store tabular data with string values. Support HTML and Images
 */
public class CBasicTableProvider extends CBasicTableSource implements CTableProvider {
    /**
     * Column names as given; the constructor requires this array to be non-null when aligns is
     * null.
     */
    private String[] columns;
    private float[] widths;
    private CAlign[] aligns;
    /**
     * Starts at 0, so no rows count as footer rows until set.
     */
    private int footerRowCount=0;

    public CBasicTableProvider(String[] columns, float[] widths, CAlign[] aligns) {
        this.columns = columns;
        this.widths = widths;
        this.aligns = aligns;
        // A null aligns becomes one LEFT entry per column, so the array length always matches the
        // column count.
        if (aligns == null) {
            this.aligns = new CAlign[columns.length];
            Arrays.fill(this.aligns, CAlign.LEFT);
        }
    }

    /**
     * get the name of the columns
     *
     * @return array of strings (one per column)
     */
    public String[] getColumnNames() {
        return columns;
    }


    /**
     * get the headers groups (if present)
     *
     * @return the header group or null if no group is present
     */
    public List<PTableHeaderGroup> getGroups(){
        // This source never has header groups.
        return null;
    }

    /**
     * get the width, in percent, of the columns
     */
    public float[] getColumnWidths() {
        // Returned exactly as passed to the constructor; it may be null.
        return widths;
    }

    /**
     * get the alignment of the cell
     *
     * @return array of CAlign one per column
     */
    public CAlign[] getAligns() {
        return aligns;
    }

    /**
     * get the number of footer rows.
     * Typically used to render the row using a different formatting as the rest
     *
     * @return number of footer rows
     */
   public int getFooterRowCount() {
        return footerRowCount;
    }

    /**
     * set the number of footer rows
     */
    public void setFooterRowCount(int footerRowCount) {
        this.footerRowCount = footerRowCount;
    }
}
