package com.dormetor.kit.template.element.table;

import com.dormetor.kit.template.element.PTableHeaderGroup;
import com.dormetor.kit.template.style.CAlign;

import java.util.List;

/**
 * Adds column layout to a CTableSource. The arrays hold one entry per column, and the widths shown
 * here are percents that together make about 100.
 */
public interface CTableProvider extends CTableSource {

    /**
     * get the name of the columns
     *
     * @return array of strings (one per column)
     */
    String[] getColumnNames();

    /**
     * get the headers groups (if present)
     *
     * @return the header group or null if no group is present
     */
    List<PTableHeaderGroup> getGroups();

    /**
     * get the width, in percent, of the columns
     */
    float[] getColumnWidths();

    /**
     * get the alignment of the cell
     *
     * @return array of CAlign one per column
     */
    CAlign[] getAligns();

    /**
     * get the number of footer rows.
     * Typically used to render the row using a different formatting as the rest
     *
     * @return number of footer rows
     */
    int getFooterRowCount();

}
