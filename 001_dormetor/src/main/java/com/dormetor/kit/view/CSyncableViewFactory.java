/*
 * Wraps the view factory that is current when it is built, passing editor and view creation to it,
 * while keeping per-class table column lists and per-field column widths that are read from and
 * written to XML. startElement reads that XML: a table-columns element selects a class and starts
 * a fresh list, and each following field element appends to it. write emits the same structure, so
 * its output can be read back. Widths are keyed by field alone, so a field has one width in every
 * class that shows it.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.table.TableCellEditor;

import org.xml.sax.Attributes;

public class CSyncableViewFactory extends XmlSyncer
        implements CViewFactory.CViewFactoryImpl {

    private CViewFactory.CViewFactoryImpl factory;

    private LinkedHashMap<CClass, List<CField>> map;

    public CSyncableViewFactory() {
        super();
        // Delegation is bound to the implementation installed at this moment; later changes to
        // CViewFactory are not seen.
        this.factory = CViewFactory.getImpl();
        map = new LinkedHashMap<CClass, List<CField>>();
        widths = new HashMap<CField, Integer>();
    }

    private HashMap<CField, Integer> widths;

    @Override
    public String getElementName() {
        return "columns";
    }

    public TableCellEditor createCellEditor(CField field, CObject obj) {
        return factory.createCellEditor(field, obj);
    }

    public CFieldView createView(CField field) {
        return factory.createView(field);
    }

    public List<CField> getTableColumns(CClass cclass) {
        // Null means no columns have been stored or read for this class.
        if (!map.containsKey(cclass)) {
            return null;
        }
        return map.get(cclass);
    }

    public void setTableColumns(CClass cclass, List<CField> fields) {
        map.put(cclass, fields);
    }

    public void setColumnWidth(CClass cclass, CField field, int width) {
        widths.put(field, width);
        // Storing a width for a class without a list seeds it with its TABLE-tagged fields, so
        // write emits that class too.
        if (!map.containsKey(cclass)) {
            map.put(cclass, cclass.getFieldsWithTag(CEntity.Tag.TABLE));
        }
    }

    public int getColumnWidth(CClass cclass, CField field) {
        if (cclass.getId().equals("Mandat")
                && field.getId().equals("cp")) {
            System.out.println("dd");
        }
        if (widths.containsKey(field)) {
            return widths.get(field);
        }
        // -1 means no width is stored for the field.
        return -1;
    }

    /**
     * Class whose table-columns element is being parsed; field elements apply to it.
     */
    private CClass cclass;

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) {
        if (qName.equals("table-columns")) {
            // An unknown class gives null, so field elements are ignored until the next
            // table-columns element.
            cclass = CClass.get(atts.getValue("cclass"));
            if (cclass != null) {
                map.put(cclass, new ArrayList<CField>());
            }
        } else if (qName.equals("field") && cclass != null) {
            CField field = cclass.getField(atts.getValue("id"));
            map.get(cclass).add(field);
            if (atts.getValue("width") != null) {
                // A width that is not numeric makes parseInt throw NumberFormatException.
                widths.put(field, Integer.parseInt(atts.getValue("width")));
            }
        }
    }

    public void write(XmlWriter xml) {
        // With nothing stored, no columns element is written at all.
        if (map.size() == 0) {
            return;
        }
        xml.open(getElementName());
        for (Iterator<CClass> it = map.keySet().iterator(); it.hasNext(); ) {
            CClass c = it.next();
            List<CField> list = map.get(c);
            if (c == null) {
                System.out.println("erf");
            }
            xml
                    .open("table-columns", new XmlWriter.Attribute("cclass", c.getId()));
            for (CField f : list) {
                if (f != null) {
                    // Only fields with a stored width get a width attribute, e.g. <field id="a"
                    // width="120"/> beside <field id="b"/>; null fields are skipped.
                    if (widths.get(f) != null) {
                        xml.addEmpty("field", new XmlWriter.Attribute("id", f.getId()),
                                new XmlWriter.Attribute("width",
                                        String.valueOf(widths.get(f))));
                    } else {
                        xml.addEmpty("field", "id", f.getId());
                    }
                }
            }
            xml.close("table-columns");
        }
        xml.close(getElementName());
    }
}
