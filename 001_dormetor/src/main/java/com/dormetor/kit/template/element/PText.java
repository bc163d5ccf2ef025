/*
 * Holds a text string that the writer renders against the current object. Whether or not it
 * prints, the writer's result is attached to this element. In XML it is written as a "text"
 * element whose body is the raw string, placeholders included.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;
import com.dormetor.util.XmlWriter;

public class PText extends PElement
{

    private String text;
    private boolean isDynamic;

    public PText(String text)
    {
        this();
        setText(text);
    }

    /**
     * Both constructors reach createStyle, because the one-argument form calls this() first.
     */
    public PText()
    {
        createStyle();
    }

    public void setText(String text)
    {
        this.text = text;
        // The text counts as dynamic when it holds either a brace or a square bracket, as in
        // "Total: [sum]". Null text is never dynamic.
        isDynamic = (text != null && (text.contains("{") || text.contains("[")));
    }

    public boolean isDynamic()
    {
        return isDynamic;
    }

    @Override
    public void write(CWriter writer, CObject object) throws CException
    {
        // attach runs even when shouldPrint fails, and then receives a null view.
        Object view = null;
        if (shouldPrint(writer, object))
        {
            view = writer.writeText(text, object, style);
        }
        writer.attach(this, view);
    }

    public String getName()
    {
        return "text";
    }

    @Override
    XmlWriter.Attributes getXmlAttributes()
    {
        return super.getXmlAttributes();
    }

    @Override
    public void write(XmlWriter xml)
    {
        xml.open(getName(), false, false, getXmlAttributes().toArray());
        xml.write(text);
        xml.close(getName(), false);
    }

    /**
     * @return the text
     */
    public String getText()
    {
        return text;
    }

}
