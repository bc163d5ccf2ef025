/*
 * Keeps the list of saved SearchFilters and syncs it with a "filters" XML section. On reading,
 * each "filter" element creates a SearchFilter, appends it and hands the SAX reader to it, so the
 * filter parses its own content. Writing emits the filters in list order.
 */
package com.dormetor.kit.misc;

import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class SearchesManager
        extends XmlSyncer
{
    public static final String FILTERS="filters";
    private List<SearchFilter> filters;

    public SearchesManager()
    {
        filters=new ArrayList<SearchFilter>();
    }

    public void write(XmlWriter writer)
    {
        writer.open(FILTERS);
        for (SearchFilter filter:filters)
        {
            filter.writeXml(writer);
        }
        writer.close(FILTERS);
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    {
        if (qName.equals("filter"))
        {
            SearchFilter filter=new SearchFilter();
            filters.add(filter);
            // The filter is installed before it is handed its own start element; the content
            // handler is switched last, so the events that follow go to the filter.
            filter.install(reader,this);
            filter.startElement(namespaceURI,localName,qName,atts);
            reader.setContentHandler(filter);
        }
    }

    public String getElementName() {
        return FILTERS;
    }

    public List<SearchFilter> getSearches()
    {
        return filters;
    }

    public void remove(CFilter filter)
    {
        filters.remove(filter);
    }

    public void add(SearchFilter filter)
    {
        filters.add(filter);
    }

    /**
     * Compares by identity, so an equal but distinct filter does not count as contained.
     */
    public boolean contains(CFilter filter)
    {
        for (CFilter f:filters)
            if (f==filter)
                return true;
        return false;
    }
}
