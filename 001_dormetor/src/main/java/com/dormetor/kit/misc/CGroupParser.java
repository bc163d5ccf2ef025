/*
 * Builds a tree of CGroup nodes from an XML resource with SAX, and the parse runs inside the
 * constructor, so getRoot is ready as soon as construction returns. Each element becomes a group
 * named by its "name" attribute and is optionally tied to the CClass given by "cclass". A stack of
 * open elements links each group to the group of its enclosing element. The first element read
 * becomes the root. prepareGroup can be overridden to keep a group out of its parent.
 */
package com.dormetor.kit.misc;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CGroup;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CGroupParser extends DefaultHandler
{
    private CGroup root;
    /**
     * Mirrors the elements currently open: startElement pushes and endElement pops, so peek always
     * gives the parent of the next element.
     */
    private Stack<CGroup> stack;

    public CGroupParser(String file) throws Exception
    {
        stack = new Stack<CGroup>();
        Utilities.parseXml(Resources.getInputStream(file),this);
    }

    @Override
    public void startElement(String uri,String localName,String qName,Attributes attributes) throws SAXException
    {
        CGroup group = new CGroup(attributes.getValue("name"));
        if (attributes.getValue("cclass")!=null)
        {
            CClass cClass = CClass.get(attributes.getValue("cclass"));
            // An unknown class id is only logged, and the group is still given the null result.
            if (cClass==null)
            Log.warning("CGroupParser, CClass " + attributes.getValue("cclass") + " non trouv\u00e9e !!");
            group.setCClass(cClass);
        }
        boolean add=prepareGroup(group,attributes);
        if (root==null) root=group;
        else
        {
            // A group rejected by prepareGroup is still pushed below, so its own children attach
            // to it, but that whole branch stays detached from the root.
            if (add)
                stack.peek().addGroup(group);
        }
        stack.push(group);
    }

    /**
     * Hook run before a group is linked to its parent; returning false keeps it out, and the
     * default accepts every group.
     */
    protected boolean prepareGroup(CGroup group, Attributes atts)
    {
        return true;
    }

    public CGroup getRoot()
    {
        return root;
    }

    @Override
    public void endElement(String uri,String localName,String qName) throws SAXException
    {
        stack.pop();
    }
}
