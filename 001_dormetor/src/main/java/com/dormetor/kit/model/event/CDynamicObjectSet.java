/*
 * Presents the results of a query as a set whose size and objects are loaded only when asked for,
 * through the session's data provider. size() runs a count query and keeps the result until
 * invalidate() is called. sort, setQuickSearchFilter and setMatchText change the shared query and
 * then call invalidate(), which also empties the object cache. get(ix) reads the index-keyed cache
 * and, when the object is missing, queries a page of up to qsize rows starting at ix.
 */
package com.dormetor.kit.model.event;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CQuery;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.impl.CSqlDataProvider;

import java.util.HashMap;

/**
 * An object set loading its objects on demand, in pages of qsize objects
 */
public class CDynamicObjectSet extends CObjectSet {
    /**
     * Page size: a miss at index 25 loads rows 25 to 34 into the cache.
     */
    private int qsize=10;
    /**
     * Filter the query had at construction, so each quick search is merged with it rather than
     * with the previous quick search.
     */
    private CFilter baseFilter;
    private CQuery query;
    private boolean valid;
    private int size;
    /**
     * Cached objects keyed by their absolute position in the query result.
     */
    private HashMap<Integer, CObject> objects;

    public CDynamicObjectSet(CQuery query)
    {
	super(query.getCClass());
	this.query=query;
	baseFilter=query.getFilter();
	objects=new HashMap<Integer, CObject>();
    }

	public void sort(CField f, boolean reverse)
	{
		query.setOrderField(f, reverse);
		invalidate();
	}

	public void setQuickSearchFilter(CFilter qsFilter)
	{
		// A new quick-search filter replaces the previous one, and passing null restores the base
		// filter alone.
		query.setFilter(mergeFilters(baseFilter, qsFilter));
		invalidate();
	}

	protected CFilter mergeFilters(CFilter f1, CFilter f2)
	{
		if (f1==null) return f2;
		if (f2==null) return f1;
		return new CFilter(f1, f2, CFilter.CFilterType.AND_FILTER);
	}

	public void setMatchText(String matchText)
	{
		query.setMatchText(matchText);
		invalidate();
	}

    protected void invalidate() {
	objects.clear();
	valid=false;
    }

    public int size()
    {
	if (!valid)
	{
	    // The session's data provider must be a CSqlDataProvider, or the cast throws
	    // ClassCastException.
	    CSqlDataProvider prov=(CSqlDataProvider)CSession.getInstance().getDataProvider();
	    try
      {
		size=prov.count(query);
	    }
      catch (Exception e)
      {
		// If counting fails, size keeps its previous value (0 on the first call) and is still
		// marked valid.
		e.printStackTrace();
	    }
	    valid=true;
	}
	return size;
    }

    protected CObject loadAtIndex(int ix)
    {
	query.setLimit(qsize);
	// Pages start at the requested index, not at a multiple of qsize: get(3) caches rows 3 to 12,
	// and a later get(0) refetches 0 to 9, overwriting 3 to 9.
	query.setLimitOffset(ix);
	CObjectSet set=CSession.getInstance().query(query);
	set.dispose();
	for (int i=0;i<set.size() && i<qsize;i++)
	{
	    CObject obj=set.get(i);
	    objects.put(ix+i, obj);
	}
	return set.get(0);
    }

    public CObject get(int ix)
    {
	CObject obj=objects.get(ix);
	if (obj==null) obj=loadAtIndex(ix);
	return obj;
    }
}
