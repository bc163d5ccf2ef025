/*
 * A saved search filter that takes one of two forms. In the plain form it filters one CClass. When
 * its own CClass is null, it is a container: the first child filters the base class and an
 * optional second child filters a joined class. getFullFilter turns the two-part form into a
 * CJoinFilter on the field "ref", and getContent runs the query through the session. With onJoin
 * set, getContent reads each result's joinField value as the id of an object of the second
 * filter's class and returns those objects instead. The onJoin, wrappedClass and joinField
 * settings travel as extra XML attributes.
 */
package com.dormetor.kit.misc;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CJoinFilter;
import com.dormetor.util.XmlWriter;

import org.xml.sax.Attributes;

public class SearchFilter
    extends CFilter
{
    private boolean onJoin=false;
    private String joinField=null;
    private CClass wrappedClass;

    public SearchFilter()
    {
    }

    public boolean isOnJoin() {
        return onJoin;
    }

    public void setOnJoin(boolean onJoin) {
        this.onJoin = onJoin;
    }

    public void setWrappedClass(CClass wrappedClass) {
        this.wrappedClass = wrappedClass;
    }

    public void writeXml(XmlWriter xml)
    {
        // Each option becomes an attribute only when it is set; an unset option is passed as null.
        writeXml(xml,(onJoin ? new XmlWriter.Attribute("onJoin", "true") : null), (wrappedClass != null ? new XmlWriter.Attribute("wrappedClass", wrappedClass.getId()) : null),(joinField!=null ? new XmlWriter.Attribute("joinField", joinField) : null));
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    {
        super.startElement(namespaceURI, localName, qName, atts);

        // Runs after the base handler has taken the element, and applies the extra attributes only
        // if the filter now on top of the stack is a SearchFilter; a missing onJoin means false
        // and a missing joinField means null.
        if (qName.equals("filter") && stack.peek() instanceof SearchFilter) {
            SearchFilter f = ((SearchFilter) stack.peek());
            f.setOnJoin(atts.getValue("onJoin") != null ? Boolean.parseBoolean(atts.getValue("onJoin")) : false);
            if (atts.getValue("wrappedClass") != null)
                f.setWrappedClass(CClass.get(atts.getValue("wrappedClass")));
            f.setJoinField(atts.getValue("joinField"));
        }
    }

    public String getReadableString()
    {
        if (getCClass()!=null)
            return super.getReadableString();
        // Two-part form: the text of the first child, followed by " et correspondant aux " and the
        // text of the second child when there is one.
        String rep=((CFilter)getElement(0)).getReadableString();
        if (getElementCount()==2)
        rep+=" et correspondant aux "+((CFilter)getElement(1)).getReadableString();
        return rep;
    }

    public CClass getBaseCClass()
    {
        if (getCClass()!=null)
            return getCClass();
        // In the two-part form the base class is the class of the first child.
        return ((CFilter)getElement(0)).getCClass();
    }

    private CFilter getFirstFilter()
    {
        // No children gives null; exactly one child gives the whole filter; otherwise the first
        // child if it is a CFilter, else the filter itself.
        if (getElementCount()==0) return null;
        else if (getElementCount()==1) return this;
        else if (getElement(0) instanceof CFilter)
            return (CFilter) getElement(0);
        else return this;
    }

    private CFilter getSecondFilter()
    {
        // A plain filter never has a second filter, however many children it has.
        if (getCClass()!=null) return null;
        if (getElementCount()==2)
            return (CFilter) getElement(1);
        return null;
    }

    public CFilter getFullFilter()
    {
        CFilter req1=null;
        // The filter is used as is only when there is no second filter and isOnlyOn holds for the
        // base class; otherwise it is wrapped in a join on "ref" between the first and second
        // filters.
        if (getSecondFilter()==null && isOnlyOn(getBaseCClass()))
            req1=this;
        else
        {
            req1=new CJoinFilter(getBaseCClass(),"ref",getFirstFilter(),getSecondFilter());
        }
        return req1;
    }

    @Override
    public String getJoinField() {
        return joinField;
    }

    @Override
    public void setJoinField(String joinField) {
        this.joinField = joinField;
    }

    public CObjectSet getContent()
    {
        CObjectSet set;
        set = CSession.getInstance().query(getBaseCClass(),getFullFilter());
        if (!onJoin)
            return set;
        // onJoin requires the two-part form, since the class comes from the second filter.
        // Example: three results whose joinField values are a, b and c give a set of the three
        // objects of that class fetched by those ids.
        CClass mclass=getSecondFilter().getCClass();
        CSimpleObjectSet wrappedContent=new CSimpleObjectSet(mclass);
        for (int i=0;i<set.size(); i++)
            wrappedContent.addObject(CSession.getInstance().get(mclass,set.get(i).getValueAsString(joinField)));
        return wrappedContent;
    }
}
