package com.dormetor.kit.template.element.table;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CCompositeFormat;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.element.PTableHeaderGroup;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.kit.template.style.CImage;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartLabel;

import java.awt.Image;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Columns come from the class's composite format, with one row per object.
 */
public class CCompositeTableProvider extends CClassAbstractTableProvider {
    private CCompositeFormat format;
    private String[] names;
    private float[] widths;
    /**
     * One label is reused for every cell, and each call overwrites its contents.
     */
    private SmartLabel label = new SmartLabel();

    public CCompositeTableProvider(CClass cclass, List<CObject> objects) {
        super(cclass, objects);
        // Fails at construction rather than on the first cell if the class has no composite
        // format.
        if (cclass.getCompositeFormat() == null) {
            throw new NullPointerException("no composite format set on CClass" + cclass);
        }
        format = cclass.getCompositeFormat();
        names = new String[format.getColumnCount()];
        int total = 0;
        for (int i = 0; i < format.getColumnCount(); i++) {
            names[i] = format.getColumnFormat(i).getName();
            // A column without a name is titled by its index, e.g. "2".
            if (names[i] == null) {
                names[i] = "" + i;
            }
            total += format.getColumnFormat(i).getWidth();
        }
        widths = new float[format.getColumnCount()];
        for (int i = 0; i < format.getColumnCount(); i++) {
            // Percent share of the total width: widths 1 and 3 give 25 and 75. A total of 0 gives
            // NaN.
            widths[i] = (((float) format.getColumnFormat(i).getWidth()) / total) * 100;
        }
    }

    public String[] getColumnNames() {
        return names;
    }

    /**
     * get the headers groups (if present)
     *
     * @return the header group or null if no group is present
     */
    public List<PTableHeaderGroup> getGroups() {
        return null;

    }

    /**
     * get the width, in percent, of the columns
     */
    public float[] getColumnWidths() {
        return widths;
    }

    /**
     * get the alignment of the cell
     *
     * @return array of CAlign one per column
     */
    public CAlign[] getAligns() {
        // A new all-LEFT array is built on each call, with one entry per column.
        CAlign[] aligns = new CAlign[widths.length];
        Arrays.fill(aligns, CAlign.LEFT);
        return aligns;
    }

    /**
     * get the number of rows
     *
     * @return number of rows
     */
    public int getRowCount() {
        return objects.size();
    }

    /**
     * get the number of footer rows.
     * Typically used to render the row using a different formatting as the rest
     *
     * @return number of footer rows
     */
    public int getFooterRowCount() {
        return 0;
    }

    /**
     * get the string value of a cell
     *
     * @return value of the cell
     */
    public String getValue(int row, int column) {
        CObject object = objects.get(row);
        // Clears lines left over from the previous cell, since the label is shared.
        label.reset();
        format.format(label, object, column);
        StringBuffer sb = new StringBuffer();
        for (SmartLabel.Line line : label.getLines()) {
            String text = line.getText();
            text = (text == null) ? "" : text;
            if (line.getAdaptedFont().isBold()) {
                text = "<b>" + text + "</b>";
            }
            if (line.getColor() != null) {
                // The alpha is masked off before the hex text is built: red 0xFFFF0000 becomes
                // "ff0000".
                text = "<font color=\"#" + String.format("%06x", line.getColor().getRGB() & 0xffffff) + "\">" + text + "</font>";
            }
            // Every line, including the last, ends with a newline.
            sb.append(text + "\n");
        }
        return sb.toString();
    }

    /**
     * get the value of a cell as image. return null if the cell does not contain an image
     *
     * @return value of the cell as image or null
     */
    public CImage getImage(int row, int column) {
        CObject object = objects.get(row);
        label.reset();
        format.format(label, object, column);
        if (label.getIcon() != null) {
            try {
                // The icon is assumed to be an ImageIcon; any failure is printed and gives no
                // image.
                Image img = ((ImageIcon) label.getIcon()).getImage();
                byte[] bytes = UIUtilities.getImageContent(img);
                return new CImage(bytes, img.getWidth(null), img.getHeight(null));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
}
