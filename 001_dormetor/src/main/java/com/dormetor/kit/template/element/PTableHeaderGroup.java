package com.dormetor.kit.template.element;

/**
 * A titled group of columns over a table header: the title spans the grouped columns, whose
 * names go on a second header line under it. Columns are 0-based indexes into the table's
 * columns; the writer needs them consecutive and in increasing order.
 */
public class PTableHeaderGroup
{
    private String title;
    private int columns[];

    /**
     * @param title the text written over the group
     * @param indexes the column indexes as text, e.g. {"2", "3", "4"}
     */
    public PTableHeaderGroup(String title, String[] indexes)
    {
        this.title = title;
        columns = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++)
        {
            columns[i] = Integer.parseInt(indexes[i].trim());
        }
    }

    public String getTitle()
    {
        return title;
    }

    public int[] getColumns()
    {
        return columns;
    }

    /**
     * @return the position of the column in this group, or -1 if the group does not hold it
     */
    public int indexOf(int column)
    {
        for (int i = 0; i < columns.length; i++)
        {
            if (columns[i] == column)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the number of columns in the group
     */
    public int size()
    {
        return columns.length;
    }
}
