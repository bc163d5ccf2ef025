/*
 * Renders a titled vertical box around its child elements. The title and subtitle are formatted
 * against the object, and the styles fall back to the theme's "title2" and "default". The children
 * are written once against a resolved CObject source, or once per member when the source is a set,
 * or against the current object when there is no source. keepTogether is passed to the writer and
 * is the only XML attribute.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.XmlWriter;

public class PVBox extends PBox
{

    /**
     * Passed to openVBox on every write.
     */
    protected boolean keepTogether = false;

    public PVBox(String title, String subtitle)
    {
        this.title = title;
        this.subtitle = subtitle;
    }

    public void setKeepTogether(boolean keepTogether)
    {
        this.keepTogether = keepTogether;
    }

    public void write(CWriter writer, CObject object) throws CException
    {
        if (shouldPrint(writer, object))
        {
            // The title falls back to the theme's "title2" style and the box falls back to
            // "default", so the writer always gets a non-null style whenever the theme supplies
            // one.
            CStyle rstyle = (titleStyle != null) ? titleStyle : writer.getTheme().getStyle("title2");
            CStyle s = style != null ? style : writer.getTheme().getStyle("default");
            writer.openVBox(format(writer, title, object), format(writer, subtitle, object), s, rstyle, keepTogether);
            Object realSource = getRealSource(writer, object);
            if (realSource != null)
            {
                // Any non-null source that is not a CObject is treated as a CObjectSet.
                if (realSource instanceof CObject)
                {
                    for (PElement e : getElements())
                    {
                        e.write(writer, (CObject) realSource);
                    }
                } else
                {
                    // Each member gets the whole child list in order. A set of 3 objects with 2
                    // children gives 6 writes.
                    for (CObject o1 : (CObjectSet) realSource)
                    {
                        for (PElement e : getElements())
                        {
                            e.write(writer, o1);
                        }
                    }
                }
            } else
            {
                for (PElement e : getElements())
                {
                    e.write(writer, object);
                }
            }
            writer.closeVBox();
        }
    }

    public String getName()
    {
        return "p";
    }

    @Override
    XmlWriter.Attributes getXmlAttributes()
    {
        // Starts from a new attribute set rather than the inherited one, so keepTogether="true" is
        // the only attribute, and even that is added only when the flag is set.
        XmlWriter.Attributes atts = new XmlWriter.Attributes();
        if (keepTogether)
        {
            atts.add("keepTogether", "true");
        }
        return atts;
    }
}
