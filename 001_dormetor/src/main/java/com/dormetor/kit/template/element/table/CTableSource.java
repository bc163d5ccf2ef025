package com.dormetor.kit.template.element.table;

import com.dormetor.kit.template.style.CImage;

/**
 * Interface for content providers of CTable
 */

public interface CTableSource {

    /**
     * get the number of rows
     *
     * @return number of rows
     */
    int getRowCount();

    /**
    * get the string value of a cell
    *
    * @return value of the cell
    */
    String getValue(int row, int column);

    /**
    * get the value of a cell as image. return null if the cell does not contain an image
    *
    * @return value of the cell as image or null
    */
    CImage getImage(int row, int column);
}
