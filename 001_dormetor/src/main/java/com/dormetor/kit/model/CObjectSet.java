/*
 * Keeps an ordered, filtered and optionally sorted view over the object ids of one class, and
 * resolves each id to an object through a shared static cache. `all` holds every id the set knows,
 * and `list` holds the subset that passes the current filter, in display order. Every index-based
 * method works on `list`. Sets built as dynamic register a weak reference in a static registry
 * keyed by base class, so updateSets can push add, remove and change notices to every live set of
 * that class. updateSet adjusts the lists, fires the matching listener event, then propagates a
 * change to the object's parent sets.
 */
package com.dormetor.kit.model;

import com.dormetor.kit.model.event.CObjectListener;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;

public class CObjectSet implements Comparator, Iterable<CObject> {
	/**
	 * Registry of dynamic sets per base class; weak references let unused sets be collected, and
	 * updateSets prunes the cleared entries.
	 */
	private static Hashtable <CClass, List<WeakReference<CObjectSet>>> sets;
	/**
	 * Taken from the session once, at class initialisation, and null if no session existed then;
	 * every lookup, add and release in every set goes through it.
	 */
	private static CCache cache;
	protected CClass cclass;

	protected List <CObjectSetListener> listeners;

	/**
	 * Ids passing the filter, in display order; get, size and indexOf all read this list.
	 */
	protected List<String> list;
	/**
	 * Every id added to the set, whether or not it passes the filter; setFilterImpl rebuilds list
	 * from it.
	 */
	LinkedHashSet<String> all;
	private CFilter filter;	
	private List<SortCriteria> sortCriterias;
	protected CObject parent;
	
	static {
		sets = new Hashtable<CClass, List<WeakReference<CObjectSet>>>();
		cache = (CSession.getInstance() != null) ? CSession.getInstance().getCache() : null;
	}
	
	CObjectSet(CClass cclass, LinkedHashSet<String> ids, CFilter filter) {
		this(cclass, ids);
		setFilterImpl(filter);
	}
	
	/**
	 * The given id set becomes the backing `all` as is, so later changes to it show in this set
	 * after the next filter rebuild.
	 */
	public CObjectSet(CClass cclass, LinkedHashSet<String> ids) {
		this(cclass);
		this.all = ids;
		setFilterImpl(null);
	}	
	
	/**
	 * Copies the other set's ids and reapplies its filter, giving a separate set that is also
	 * registered for updates.
	 */
	public CObjectSet(CObjectSet set) {
		this(set.getCClass());
		all.addAll(set.all);
		setFilterImpl(set.getFilter());
	}
	
	public CObjectSet(CClass cclass) {
		this(cclass, true);
	}
		
	/**
	 * When dynamic, the set joins the registry list of its class's base class, and that list is
	 * created on first use.
	 */
	protected CObjectSet(CClass cclass, boolean dynamic) {
		this.cclass = cclass;

		list = new ArrayList<String>();
		all = new LinkedHashSet<String>();
		
		if (dynamic) {
			CClass tclass = cclass.getBaseClass();
			if (sets.get(tclass) == null) {
				sets.put(tclass, new ArrayList<WeakReference<CObjectSet>>());
			}
				
			sets.get(tclass).add(new WeakReference<CObjectSet>(this));
				
		}
	}
	
	public boolean contains(CObject obj) {
		for (int i=size()-1; i>=0; i--) {
			if (get(i) == obj) {
				return true;
			}
		}
				
		return false;
	}

	/**
	 * Parent is set only on objects now in the filtered list; objects added later get it in
	 * addObject.
	 */
	public void setParent(CObject parent) {
		this.parent = parent;
		for (String id : list) {
			cache.get(cclass, id).setParent(parent);
		}
	}
	CObject getParent() {
		return parent;
	}
	
	public CObject[] toArray() {
		int size = size();
		CObject res[] = new CObject[size];
		for (int i=0; i<size; i++) {
			res[i] = get(i);
		}
		return res;
	}
	public List <CObject> toList() {
		int size = size();
		List <CObject> res = new ArrayList<CObject>(size);
		for (int i=0; i<size; i++) {
			res.add(get(i));
		}
		return res;		
	}
	public List<Object> toObjectList() {
		return new ArrayList<Object>(toList());
	}
	public void sort(CField f, boolean reverse) {
		sort(new SortCriteria(f, reverse));
	}
	
	public void sort(SortCriteria ... criterias) {
		this.sortCriterias = new ArrayList<SortCriteria>();
		for (int i=0; i<criterias.length; i++) {
			SortCriteria criteria = criterias[i];
			sortCriterias.add(criteria);
		}
		Collections.sort(list, this);
		updateSet(CObjectSetEvent.ALL_CHANGED, null, null);
	}
	
	public void sort(CField f) {
		SortCriteria sc = new SortCriteria(f, false);
		sort(sc);
	}
	
	/**
	 * Comparator over ids: it resolves both through the cache and compares them by the sort
	 * criteria in order.
	 */
	public int compare(Object o1, Object o2) {
		CObject co1 = cache.get(cclass, (String)o1);
		CObject co2 = cache.get(cclass, (String)o2);
		return compare(co1, co2, 0);
	}
	/**
	 * Walks the criteria chain: a tie on criterion n falls to criterion n+1, and a tie on the last
	 * one returns 0. For example, with criteria name then date, two objects with equal names are
	 * ordered by date.
	 */
	private int compare(CObject co1, CObject co2, int sortIndex) {
		SortCriteria sc = sortCriterias.get(sortIndex);
		int compare = sc.compare(co1, co2);
		if (compare == 0) {
			sortIndex++;
			if (sortIndex < sortCriterias.size()) {
				return compare(co1, co2, sortIndex);
			}
		}
		return compare;
	}
	/**
	 * The first criterion is the one reported here; later ones only break ties.
	 */
	public CField getSortField() {
		return (sortCriterias == null) ? null : sortCriterias.get(0).field;
	}
	public boolean isSortReverse() {
		return (sortCriterias == null) ? false : sortCriterias.get(0).reverse;
	}
	public SortCriteria getSortCriteria() {
		return (sortCriterias == null) ? null : sortCriterias.get(0);
	}
	
	public void setFilter(CFilter filter) {
		setFilter(filter, false);
	}

	/**
	 * Unless forced, a filter equal to the current one is ignored, with no rebuild and no event.
	 * Otherwise the list is rebuilt and listeners get a single ALL_CHANGED.
	 */
	public void setFilter(CFilter filter, boolean forceUpdate) {
		if (!forceUpdate && ((filter == null && this.filter == null) || (filter != null && filter.equals(this.filter))))
			return;
		
		setFilterImpl(filter);		
		updateSet(CObjectSetEvent.ALL_CHANGED, null, null);
	}
	/**
	 * A null filter becomes an empty CFilter. The list is rebuilt from all, dropping ids the cache
	 * no longer holds, and is re-sorted when sort criteria exist.
	 */
	void setFilterImpl(CFilter filter) {
		this.filter = (filter == null) ? new CFilter() : filter;
		
		list.clear();

		for (String key : all) {
			CObject obj = cache.get(cclass, key);
			if (obj != null) {
				if (this.filter.match(obj)) {
					list.add(key);
				}
			}
		}

		if (sortCriterias != null)
			Collections.sort(list, this);		
	}
	/**
	 * Swaps the filter without rebuilding the list or firing events, so the list may not reflect
	 * the new filter until the next setFilter.
	 */
	public void setFilterInternal(CFilter filter) {
		if (filter == null)
			throw new NullPointerException("setFilterInternal, null filter !");
		this.filter = filter;
	}
	public CFilter getFilter() {
		return filter;
	}
	void forceClass(CClass cclass) {
		this.cclass = cclass;
	}
	
	public int getAllSize() {
		return all.size();
	}
	/**
	 * Puts the object in the cache if it is absent and records its id; the return value says
	 * whether the object passes the filter.
	 */
	public boolean addObject(CObject obj) {
		String id = obj.getId();
		
		if (id != null && id.startsWith("TempId"))
			Log.warning("Ajout d'un object temporaire dans CObjectSet (" + cclass + "), INCORRECT !");
		
		if (!cache.contains(obj.getCClass(), id)) {
			cache.add(obj);
		}

		boolean known = all.contains(id);
		if (!known) {	
			all.add(id);
		}
		
		boolean ret = false;
		if (filter == null || filter.match(obj)) {
			// A parent is given only to objects of exactly this class that have no parent yet.
			if (parent != null && obj.getParent() == null && obj.getCClass() == cclass) {
				obj.setParent(parent);
			}
			ret = true;
		}
		// A sorted set rebuilds the whole list so the new id lands in order; an unsorted set
		// appends the id at the end unless it is already listed.
		if (sortCriterias != null)
			setFilterImpl(filter);
		else {
			if (ret && (!known || !list.contains(id)))
				list.add(id);
		}
		
		return ret;
	}
	/**
	 * Sums only over the filtered list. Double, Float and Integer values count, other types and
	 * nulls are skipped, and an empty set gives 0.
	 */
	public double sum(String col) {
		double val = 0d;
		for (int i=size()-1; i>=0; i--) {
			CObject obj = get(i);
			if (obj != null) {
				Object d = obj.getValueAtPath(col);
				if (d != null) {
					if (d instanceof Double)
						val += ((Double)d).doubleValue();
					else if (d instanceof Float)
						val += ((Float)d).doubleValue();
					else if (d instanceof Integer)
						val += ((Integer)d).intValue();
				}
			}
		}
		return val;
	}
	public double sumCurrent(String col) {
		double val = 0d;
		
		for (int i=size()-1; i>=0; i--) {
			CObject obj = get(i);
			// Current values must be Double or null; any other type fails the cast.
			Double current = (Double)obj.getCurrentValue(col);
			if (current != null)
				val += current.doubleValue();
		}
		
		return val;
	}
	/**
	 * Leaves the list alone when the object kept its id, still passes the filter and, if sorted,
	 * still sits in order between its neighbours. Otherwise it removes the object under its old
	 * id, re-adds it and rebuilds. For example, in ascending order a preceding neighbour that
	 * compares greater than 0 forces the rebuild.
	 */
	private void updateObject(CObject obj, String originId) {
		if (indexOf(originId) >= 0 && obj.getId().equals(originId) && ((filter != null && filter.match(obj)) || filter == null)) {
			// l'objet est dans la liste, n'a pas changé d'id et correspond au filtre
			if (sortCriterias == null)
				return;
			int index = indexOf(originId);
			int compareBefore = (index == 0) ? 0 : compare(list.get(index-1), list.get(index));
			int compareAfter = (index == list.size()-1) ? 0 : compare(list.get(index), list.get(index+1));
			if (compareBefore > 0 || compareAfter > 0) {
				// liste plus à jour
			}
			else 
				return;
		}
		// l'objet n'est plus dans la liste, a peut être changé d'id ou necessite de mettre la liste à jour
		if (indexOf(originId) >= 0)
			removeObject(originId);
		addObject(obj);
		setFilterImpl(filter);
	}
	/**
	 * The object's id must be in the filtered list, since an index of -1 makes list.remove throw
	 * IndexOutOfBoundsException.
	 */
	public int removeObject(CObject obj) {
		int index = indexOf(obj);
		removeObject(index);
		return index;
	}
	public int removeObject(String id) {
		int index = indexOf(id);
		removeObject(index);
		return index;
	}
	/**
	 * Drops the id from both lists; the object stays in the cache and is returned from it.
	 */
	public CObject removeObject(int index) {
		String oid = list.remove(index);
		all.remove(oid);
		return cache.get(cclass, oid);
	}

	public int size() {
		return list.size();
	}
	public CClass getCClass() {
		return cclass;
	}
	public CObject get(int index) {
		return cache.get(cclass, list.get(index));
	}

	public int indexOf(CObject obj) {
		String id = obj.getId();
		return indexOf(id);
	}
	/**
	 * Searches from the end, so the last matching position is returned, or -1 when the id is
	 * absent.
	 */
	public int indexOf(String id) {
		for (int i=list.size()-1; i>=0; i--) {
			if (list.get(i).equals(id))
				return i;
		}
		return -1;
	}
	/**
	 * Clears both lists without firing any event.
	 */
	public void removeAll() {
		all.clear();
		list.clear();
	}
	public void addListener(CObjectSetListener listener) {

		synchronized (this) {
			if (listener == null) 
				throw new NullPointerException("null listener");
	
			if (listeners == null) {
				listeners = new ArrayList<CObjectSetListener>();
			}
				
			
			listeners.add(listener);			
		}
		
	}
	/**
	 * The list is dropped when its last listener goes, which is why fireEvent checks for null.
	 */
	public void removeListener(CObjectSetListener listener) {
		synchronized (this) {
			if (listeners != null) {
				listeners.remove(listener);
				if (listeners.size() == 0)
					listeners = null;
			}			
		}
	}

	// type : 0 = ajout, 1 = suppression, 2 = modification, 3 = liste entière
	protected void updateSet(int type, CObject object, String originId) {
		boolean fireEvent = true;
		int index = -1;
		
		if (object != null && object.getId().startsWith("TempId")) {
			Log.warning("updateSet sur object avec TempId, INCORRECT ! (cclass=" + object.getCClass() + ", type=" + type + ")", new Exception());
			return;
		}
		
		if (type == CObjectSetEvent.ADDED) {
			if (indexOf(object) >= 0) {
				fireEvent = false; // l'objet est déjà dans la liste
			}
			else {
				if (object != null && object.getCClass().getId().equals("Creance") && type == CObjectSetEvent.ADDED)
					System.out.println("hop");
				fireEvent = addObject(object);
				index = indexOf(object);
			}
		}
		else if (type == CObjectSetEvent.REMOVED) {
			index = indexOf(object);
			if (index >= 0)
				removeObject(index);
			all.remove(object.getId());
			fireEvent = index != -1;
		}
		else if (type == CObjectSetEvent.CHANGED) {
			// The event type is recomputed from the index before and after the update. Entering
			// the filter becomes ADDED, leaving it becomes REMOVED, a move becomes ALL_CHANGED,
			// and an unchanged index stays CHANGED.
			index = indexOf(originId);
			updateObject(object, originId);
			
			int newIndex = indexOf(object);
			
			if (index == -1 && newIndex >= 0) {
				type = CObjectSetEvent.ADDED;
				index = newIndex;
				fireEvent = true;
			}
			else if (newIndex == -1 && index >= 0) {
				type = CObjectSetEvent.REMOVED;
				fireEvent = true;
			}
			else if (newIndex == -1 && index == -1) {
				fireEvent = false;
			}
			else if (index != newIndex) {
				type = CObjectSetEvent.ALL_CHANGED;
				index = newIndex;
				fireEvent = true;
			}
		}
		if (fireEvent) {
			fireEvent(type, object, index);
			// A fired event also sends CHANGED for the parent to the sets of the parent's class,
			// so changes climb the parent chain.
			if (object != null && object.getParent() != null) {
				CClass parentClass = object.getParent().getCClass();
				updateSets(parentClass, CObjectSetEvent.CHANGED, object.getParent(), object.getParent().getId());
			}
		}
	}
	/**
	 * Runs under the set's monitor and calls listeners from last to first. The null check covers a
	 * callback that removes the last listener on the same thread, since the monitor is reentrant.
	 */
	protected void fireEvent(int type, CObject object, int index) {
		synchronized (this) {
			if (listeners != null) {
				CObjectSetEvent e = new CObjectSetEvent(this, type, object, index);
					for (int i=listeners.size()-1; i>=0; i--) {
						if (listeners == null)
							return;
						switch (type) {
							case CObjectSetEvent.ADDED: listeners.get(i).objectAdded(e); break;
							case CObjectSetEvent.REMOVED: listeners.get(i).objectRemoved(e); break;
							case CObjectSetEvent.CHANGED: listeners.get(i).objectChanged(e); break;
							case CObjectSetEvent.ALL_CHANGED: listeners.get(i).setChanged(e); break;
						}						
					}
			}
		}
	}
	/**
	 * Releases every object in all, not only the filtered ones. It then drops this set from the
	 * registry and removes the cache's set for the base class once no registered set remains.
	 */
	public void dispose() {
		if (listeners != null)
			listeners.clear();
		listeners = null;
		
		
		for (String id : all) {
			CObject obj = cache.get(cclass, id);
			if (obj != null)
				obj.release();
		}
		
		// The set the cache answers queries from goes on receiving creations and deletions.
		if (cache.containsSet(this))
			return;
		List<WeakReference<CObjectSet>> list = sets.get(cclass.getBaseClass());
		for (int i=list.size()-1; i>=0; i--) {
			if (list.get(i).get() == this)
				list.remove(i);
		}
		if (list.isEmpty())
			cache.removeSet(cclass.getBaseClass());
	}
	
	/**
	 * Broadcasts to every live set registered under the base class, from last to first, removing
	 * cleared references as it goes.
	 */
	static void updateSets(CClass cclass, int type, CObject object, String originId) {
		if (sets == null)
			return;
		
		cclass = cclass.getBaseClass();
		List<WeakReference<CObjectSet>> list = sets.get(cclass);
		if (list != null) {
			for (int i=list.size()-1; i>=0; i--) {
				WeakReference<CObjectSet> ref = list.get(i);
				CObjectSet set = (ref != null) ? ref.get() : null;
				if (set != null)
					set.updateSet(type, object, originId);
				else {
					list.remove(i);
				}
			}
			if (list.size() == 0) {
				cache.removeSet(cclass);
			}
		}
	}
	/**
	 * Sets registered earlier stop receiving updates, since they are not in the new registry.
	 */
	static void clearSets() {
		sets = new Hashtable<CClass, List<WeakReference<CObjectSet>>>();
	}
	
	/**
	 * Registry entries are keyed by base class, so only a base-class key removes anything.
	 */
	public static void clearCClass(CClass cclass) {
		if (sets.containsKey(cclass)) {
			Log.trace("clear sets for cclass " + cclass + ", " + sets.get(cclass).size() + " set cleared");
			sets.remove(cclass);
		}
	}
	/**
	 * Each call reads the live list through size and get, so changes made during iteration show in
	 * the elements that follow.
	 */
	public Iterator<CObject> iterator() {
		return new Iterator<CObject>() {
			int index = -1;
			public boolean hasNext() {
				if (index+1 < size()) {
					return true;
				}
				return false;
			}
			public CObject next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				index++;
				return get(index);
			}

			public void remove() {


			}
		};
	}
	
	public static class SortCriteria {
		public CField field;
		public boolean reverse;
		
		protected SortCriteria() {}
		public SortCriteria(CField field) {
			this(field, false);
		}
		public SortCriteria(CField field, boolean reverse) {
			this.field = field;
			this.reverse = reverse;
		}
		
		/**
		 * Reverse order swaps the arguments rather than negating the result.
		 */
		public int compare(CObject obj1, CObject obj2) {
			return (reverse) ? field.compare(obj2.getValue(this.field), obj1.getValue(this.field)) : field.compare(obj1.getValue(this.field), obj2.getValue(this.field));
		}
	}
	/**
	 * Reorders only the filtered list and fires no event; i is the position after removal. For
	 * example, [a, b, c] with move(a, 2) gives [b, c, a].
	 */
	public void move(CObject object, int i) {
		String id = object.getId();
		if (list.contains(id)) {
			list.remove(id);
			list.add(i, id);
		}
	}
	/**
	 * Starts from 0, so an empty set, or one holding only negative values, gives 0.
	 */
	public int maxInt(String field) {
		int max = 0;
		for (CObject o : this) {
			max = Math.max(max, o.getIntNotNull(field));
		}
		return max;
	}
	public double maxDouble(String field) {
		double max = 0;
		for (CObject o : this) {
			max = Math.max(max, o.getDoubleNotNull(field));
		}
		return max;
	}
	/**
	 * Only objects in the filtered list at the time of the call get the listener.
	 */
	public void addObjectListener(CObjectListener l) {
		for (CObject object : this) {
			object.addObjectListener(l);
		}
	}
	public void removeObjectListener(CObjectListener l) {
		for (CObject object : this) {
			object.removeObjectListener(l);
		}
	}
	
	
	public String toString() {
		StringBuffer s = new StringBuffer ("CObjectSet[" + size() + ", cclass=" + getCClass() + "]");
		return s.toString();
	}
}
