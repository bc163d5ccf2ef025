/*
 * Holds an ordered list of objects of one class, backed by an ArrayList, and reports each change
 * to listeners as an object-set event carrying the affected object and its index. Additions skip
 * objects the inherited contains check already finds, so an object appears at most once. Removals,
 * clears and sorts fire REMOVED or ALL_CHANGED; move reorders without any event, and dispose only
 * drops the listeners.
 */
package com.dormetor.kit.model;

import com.dormetor.kit.model.event.CObjectSetEvent;

import java.util.ArrayList;
import java.util.List;

public class CSimpleObjectSet extends CObjectSet
{
	private List<CObject> values = new ArrayList<CObject>();
		
	public CSimpleObjectSet(CObjectSet set) { this(set, Integer.MAX_VALUE); }
	
	/**
	 * Copies at most maxSize objects from the front of the given set, each firing an ADDED event;
	 * e.g. a set of 5 with maxSize 3 copies indices 0 to 2.
	 */
	public CSimpleObjectSet(CObjectSet set, int maxSize)
	{
		this(set.getCClass());
		for(int i=0; i<set.size() && i<maxSize; i++)
			addObject(set.get(i));
	}

	public CSimpleObjectSet(CObject obj)
	{
		this(obj.getCClass());
		addObject(obj);
	}

	public CSimpleObjectSet(CClass cclass)
	{
		super(cclass, false);
	}

	public CSimpleObjectSet(List<CObject> objects)
	{
		// The class comes from the first element, so an empty list throws
		// IndexOutOfBoundsException.
		this(objects.get(0).getCClass());
		addObjects(objects);
	}

	public boolean addObject(CObject object)
	{
		if(!contains(object))
		{
			values.add(object);
			// The event index is the new last position, size() - 1 after the add.
			fireEvent(CObjectSetEvent.ADDED, object, size() - 1);
			return true;
		}
		
		return false;
	}
	
	public boolean insertObject(CObject object, int index)
	{
		if(!contains(object))
		{
			values.add(index, object);
			fireEvent(CObjectSetEvent.ADDED, object, index);
			return true;
		}
		
		return false;
	}
	
	public void addObjects(CObjectSet set)
	{
		for(int i=0, count=set.size(); i<count; i++)
		{
			CObject obj = set.get(i);
			if(!contains(obj))
				addObject(obj);
		}
	}

	public int removeObject(CObject object)
	{
		// The object must be present: indexOf gives -1 for an absent one, and values.get rejects
		// that index.
		int index = indexOf(object);
    	removeObject(index);
    	return index;
	}

	public CObject removeObject(int index)
	{
		CObject obj = values.get(index);
		if(obj != null)
		{
			values.remove(index);
			fireEvent(CObjectSetEvent.REMOVED, obj, index);
		}
		return obj;
	}

	public void removeAll()
	{
		values.clear();
		fireEvent(CObjectSetEvent.ALL_CHANGED, null, -1);
	}
	
	public CObject get(int index)
	{
		return values.get(index);
	}
	
	public int indexOf(CObject obj) { return values.indexOf(obj); }
	
	public int size() { return values.size(); }
	
	public void clear() { values.clear();	fireEvent(CObjectSetEvent.ALL_CHANGED, null, -1); }

	public void sort(String field, boolean reverse)
	{
		sort(new SortCriteria(cclass.getField(field), reverse));
	}
	
	public void sort(SortCriteria... criterias)
	{
		CUtilities.sort(values, criterias);
		// A sort is reported as ALL_CHANGED, the same type as a clear, so listeners reload the whole
		// set.
		updateSet(CObjectSetEvent.ALL_CHANGED, null, null);
	}
	
	public void dispose()
	{
		if(listeners != null) listeners.clear();
		listeners = null;
	}
	
	public void setParent(CObject parent)
	{
		super.setParent(parent);
		
		// Besides the set's own parent, every member is given the same parent.
		for(CObject o : values)
			o.setParent(parent);
	}
	
	public void move(CObject object, int i)
	{
		if(values.contains(object))
		{
			values.remove(object);
			values.add(i, object);
		}
	}
	
	public void addObjects(List<CObject> objects)
	{
		for(CObject o : objects)
			addObject(o);
	}
}
