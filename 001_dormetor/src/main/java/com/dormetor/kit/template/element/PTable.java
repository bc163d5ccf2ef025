/*
 * Renders a table from one of three inputs. The first is a brace path such as "{a.b}", walked from
 * the current object down to a CObjectSet. The second is a bracketed writer property such as
 * "[rows]", resolved at write time to a CTableProvider, a CTableSource or a List<CObject>. The
 * third is the object list passed in. When fields are set, the rows go through a
 * CClassTableProvider built with the configured columns, widths, aligns, groups and footer row
 * count. Otherwise the writer's own object-list output lays the table out.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.element.table.CClassTableProvider;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.element.table.CTableSource;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.kit.template.style.CImage;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PTable extends PElement
{

    /**
     * The raw source string is kept for XML output and to get the property name for bracket
     * sources.
     */
    private String source;
    /**
     * Holds the dotted segments of a brace source. All but the last segment name nested objects,
     * and the last one names the CObjectSet field.
     */
    private String path[];
    /**
     * Field ids to show. When this is non-null, a class-based provider is used instead of the
     * writer's generic list output.
     */
    private String fields[];
    /**
     * Header labels. Where this is null, the providers fall back to the field ids.
     */
    private String columns[];
    private CStyle styles[];
    private List<PTableHeaderGroup> groups;
    private float widths[];
    private CAlign aligns[];
    private boolean noHeader = false;
    private boolean hasDataSource = false;
    /**
     * Holds either a decimal count such as "2" or a bracketed writer property name whose value is
     * an Integer. The default "0" is left out of the XML.
     */
    private String footerRowCount = "0";
    protected CStyle headerStyle;

    public PTable()
    {
        this(null);
    }

    /**
     * For "{a.b}" the first and last characters are stripped and the rest is split on dots, giving
     * path ["a","b"]. A source in brackets, such as "[rows]", sets only hasDataSource. Only the
     * brace form sets path.
     */
    public PTable(String source)
    {
        this.source = source;
        if (source != null)
        {
            if (source.startsWith("{"))
            {
                path = Utilities.splitString(source.substring(1, source.length() - 1), ".");
            } else if (source.startsWith("[") && source.endsWith("]"))
            {
                hasDataSource = true;
            }
        }
    }

    public void setFields(String[] fields)
    {
        this.fields = fields;
    }

    public void setColumns(String[] columns)
    {
        this.columns = columns;
    }

    public void setNoHeader(boolean noHeader)
    {
        this.noHeader = noHeader;
    }

    public void addGroup(String name, String[] indexes)
    {
        PTableHeaderGroup group = new PTableHeaderGroup(name, indexes);
        if (groups == null)
        {
            groups = new ArrayList<PTableHeaderGroup>();
        }
        groups.add(group);
    }

    public void setWidths(float[] widths)
    {
        this.widths = widths;
    }

    public void setAligns(CAlign[] aligns)
    {
        this.aligns = aligns;
    }

    @Override
    public void write(final CWriter writer, List<CObject> objects) throws CException
    {
        // The print condition is evaluated with no object, because this overload works on a list.
        if (!shouldPrint(writer, null))
        {
            return;
        }
        if (hasDataSource)
        {
            // The property name is the source without its brackets, so "[rows]" looks up "rows".
            Object psrc = writer.getProperty(source.substring(1, source.length() - 1));
            if (psrc instanceof CTableProvider)
            {
                writer.writeTable((CTableProvider) psrc, style, headerStyle, false);
            } else if (psrc instanceof CTableSource)
            {
                final CTableSource src = (CTableSource) psrc;
                // Adapts the CTableSource. Cell values, images and the row count come from the
                // source, while column layout comes from this table's settings.
                CTableProvider provider = new CTableProvider()
                {
                    @Override
                    public CAlign[] getAligns()
                    {
                        if (aligns == null)
                        {
                            // The aligns are defaulted lazily to LEFT, one per field, and stored
                            // back in the field so later calls reuse them. This needs fields to be
                            // set.
                            aligns = new CAlign[fields.length];
                            Arrays.fill(aligns, CAlign.LEFT);
                        }
                        return aligns;
                    }

                    @Override
                    public String[] getColumnNames()
                    {
                        // Uses the columns when they are set, otherwise the field ids.
                        return columns != null ? columns : fields;
                    }

                    @Override
                    public float[] getColumnWidths()
                    {
                        if (widths == null)
                        {
                            // Gives equal widths that sum to 100. With 4 fields, each column gets
                            // 25.
                            widths = new float[fields.length];
                            Arrays.fill(widths, 100F / fields.length);
                        }
                        return widths;
                    }

                    @Override
                    public List<PTableHeaderGroup> getGroups()
                    {
                        return groups;
                    }

                    @Override
                    public int getRowCount()
                    {
                        return src.getRowCount();
                    }

                    @Override
                    public int getFooterRowCount()
                    {
                        // The footer count is resolved again through the writer on each call.
                        return PTable.this.getFooterRowCount(writer);
                    }

                    @Override
                    public CImage getImage(int row, int column)
                    {
                        return src.getImage(row, column);
                    }

                    @Override
                    public String getValue(int row, int column)
                    {
                        return src.getValue(row, column);
                    }
                };
                writer.writeTable(provider, style, headerStyle, false);
            } else if (psrc instanceof List<?>)
            {
                @SuppressWarnings("unchecked")
                List<CObject> objs = (List<CObject>) psrc;
                // With fields set, an empty list is skipped, because writeTable reads the row
                // class from the first object. Without fields, even an empty list goes to the
                // writer.
                if (fields == null || !objs.isEmpty())
                {
                    writeTable(writer, objs);
                }
            } else
            {
                // Any other value, null included, is rejected.
                throw new IllegalArgumentException("source of table should be CTableSource, CTableProvider or List<CObject>");
            }
        } else
        {
            writeTable(writer, objects);
        }
    }

    @Override
    public void write(CWriter writer, CObject object) throws CException
    {
        if (!shouldPrint(writer, object))
        {
            return;
        }
        if (hasDataSource)
        {
            // A property source does not depend on the current object, so this delegates to the
            // list overload with no list.
            write(writer, (List<CObject>) null);
            return;
        }
        // Walks every path segment but the last. For "{a.b.c}" it follows a and then b, and then
        // reads the set from c.
        for (int i = 0; i < path.length - 1; i++)
        {
            object = (CObject) object.getCurrentValue(path[i]);
        }
        String lastId = path[path.length - 1];
        // Checks that the field exists up front, so the error names both the missing field and the
        // class.
        if (!object.getCClass().hasField(lastId))
        {
            throw new NullPointerException("no '" + lastId + "' field on cclass " + object.getCClass());
        }
        // The field's value is treated as a CObjectSet. When the set is empty, nothing is written.
        List<CObject> objects = ((CObjectSet) object.getCurrentValue(lastId)).toList();
        if (objects.size() == 0)
        {
            return;
        }
        writeTable(writer, objects);
    }

    private void writeTable(CWriter writer, List<CObject> objects) throws CException
    {
        if (fields != null)
        {
            // The class is taken from the first object, so this branch needs at least one row.
            CClass cclass = objects.get(0).getCClass();
            CClassTableProvider provider = new CClassTableProvider(cclass, Arrays.asList(fields), columns, groups, objects);
            // Widths and aligns replace the provider's values only when they have been configured.
            if (widths != null)
            {
                provider.setColumnWidths(widths);
            }
            if (aligns != null)
            {
                provider.setAligns(aligns);
            }
            provider.setFooterRowCount(getFooterRowCount(writer));
            writer.writeTable(provider, style, headerStyle, noHeader);
        } else
        {
            writer.write(objects, style, headerStyle, noHeader);
        }
    }

    /**
     * "[total]" reads the writer property "total" as an Integer. Any other text is parsed with
     * Integer.valueOf, so "2" gives 2 and non-numeric text throws NumberFormatException.
     */
    private int getFooterRowCount(CWriter writer)
    {
        if (footerRowCount.startsWith("["))
        {
            return (Integer) writer.getProperty(footerRowCount.substring(1, footerRowCount.length() - 1));
        } else
        {
            return Integer.valueOf(footerRowCount);
        }
    }

    public void setFooterRowCount(String footerRowCount)
    {
        this.footerRowCount = footerRowCount;
    }

    public String getName()
    {
        return "table";
    }

    public CStyle getHeaderStyle()
    {
        return headerStyle;
    }

    public void setHeaderStyle(CStyle headerStyle)
    {
        this.headerStyle = headerStyle;
    }

    @Override
    XmlWriter.Attributes getXmlAttributes()
    {
        // Starts from the inherited attributes and adds only fields, columns, widths, source and a
        // footer row count other than the default.
        XmlWriter.Attributes atts = super.getXmlAttributes();
        if (fields != null)
        {
            atts.add("fields", Utilities.toString(fields));
        }
        if (columns != null)
        {
            atts.add("columns", Utilities.toString(columns));
        }
        if (widths != null)
        {
            atts.add("widths", Utilities.toString(widths));
        }
        if (source != null)
        {
            atts.add("source", source);
        }
        if (!footerRowCount.equals("0"))
        {
            atts.add("footerRowCount", footerRowCount);
        }
        return atts;
    }
}
