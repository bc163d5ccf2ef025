/*
 * Cache variant that holds objects only through weak references, so any object not referenced
 * elsewhere can be collected while still cached. For each registered set it keeps the set's id
 * collection rather than the set object. It overrides every non-private CCache method and declares
 * its own fields of the same names, so the parent's tables stay unused. A collected entry counts
 * as missing in get and add, but its key remains until clearUnused removes it.
 */
package com.dormetor.kit.model;

import com.dormetor.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class CCache2 extends CCache {
	/**
	 * Shadows CCache.classes; the values are weak references, so these tables never keep an object
	 * alive.
	 */
	private HashMap<CClass, HashMap<String, WeakReference<CObject>>> classes = new HashMap<CClass, HashMap<String, WeakReference<CObject>>>();
	/**
	 * Shadows CCache.sets and maps each class to the id set of its registered CObjectSet.
	 */
	private HashMap<CClass, LinkedHashSet<String>> sets = new HashMap<CClass, LinkedHashSet<String>>();

	@Override
	public void addSet(CObjectSet set) {
		if (set == null)
			throw new NullPointerException("cannot add null set to cache");
		// Only the first set per class is kept. Because only its id set is stored, the CObjectSet
		// itself can be collected while the ids remain.
		if (!sets.containsKey(set.getCClass())) {
			sets.put(set.getCClass(), set.all);
		}
	}

	@Override
	boolean containsSet(CClass clazz) {
		return sets.containsKey(clazz);
	}

	@Override
	boolean containsSet(CObjectSet set) {
		// containsValue compares with LinkedHashSet equality, so a different set holding the same
		// ids also counts as contained.
		return sets.containsValue(set.all);
	}

	@Override
	LinkedHashSet<String> getSet(CClass clazz) {
		return sets.get(clazz);
	}

	@Override
	void removeSet(CClass clazz) {
		sets.remove(clazz);
	}

	@Override
	public CObject add(CObject obj) {
		if (obj == null)
			throw new NullPointerException("cannot add null to cache");
		String id = obj.getId();
		CClass cclass = getBaseClass(obj.getCClass());
		HashMap<String, WeakReference<CObject>> t = classes.get(cclass);
		if (t == null) {
			t = new HashMap<String, WeakReference<CObject>>();
			classes.put(cclass, t);
		}
		WeakReference<CObject> wr = t.get(id);
		// A reference whose object has been collected is treated as absent, and the new object
		// takes its place.
		CObject current = wr != null ? wr.get() : null;
		if (current == null) {
			if (t.get(id.intern()) != null)
				Log.error("CCache, id not present, id.intern() present");
			t.put(id, new WeakReference<CObject>(obj));
			current = obj;
		} else
			current.replaceValues(obj.getValues(), obj.getNewValues());
		return current;
	}

	@Override
	public void clear(CClass clazz) {
		if (classes.containsKey(clazz))
			classes.remove(clazz);
		if (sets.containsKey(clazz))
			sets.remove(clazz);
	}

	@Override
	public synchronized void clearUnused() {
		// Cleared references are gathered first and removed in a second pass, because removing
		// from the maps while iterating them would throw ConcurrentModificationException.
		HashMap<CClass, List<WeakReference<CObject>>> toRemove = new HashMap<CClass, List<WeakReference<CObject>>>();
		for (CClass c : classes.keySet())
			for (WeakReference<CObject> wr : classes.get(c).values())
				if (wr.get() == null) {
					List<WeakReference<CObject>> tr = toRemove.get(c);
					if (tr == null) {
						tr = new ArrayList<WeakReference<CObject>>();
						toRemove.put(c, tr);
					}
					tr.add(wr);
				}
		for (CClass c : toRemove.keySet())
			for (WeakReference<CObject> wr : toRemove.get(c))
				classes.get(c).values().remove(wr);
		// The collection is requested after the sweep, so objects freed now are only removed on
		// the next call.
		System.gc();
	}

	@Override
	void clear() {
		classes.clear();
		sets.clear();
		System.gc();
	}

	@Override
	void remove(CObject obj) {
		if (obj == null)
			throw new NullPointerException("cannot remove null from cache");
		CClass cclass = getBaseClass(obj.getCClass());
		if (classes.containsKey(cclass))
			classes.get(cclass).remove(obj.getId());
	}

	private CClass getBaseClass(CClass clazz) {
		return clazz.getSuperClass() != null ? clazz.getSuperClass() : clazz;
	}

	@Override
	boolean contains(CClass clazz, Object id) {
		// Only the key is checked, so this returns true for an entry whose object was already
		// collected, while get then returns null.
		clazz = getBaseClass(clazz);
		if (clazz != null && classes.containsKey(clazz)
				&& classes.get(clazz).containsKey(id))
			return true;
		return false;
	}

	@Override
	public CObject get(CClass clazz, Object id) {
		clazz = getBaseClass(clazz);
		HashMap<String, WeakReference<CObject>> objects = classes.get(clazz);
		if (objects == null)
			return null;
		WeakReference<CObject> wr = objects.get(id);
		if (wr == null)
			return null;
		return wr.get();
	}

	@Override
	public void dump(CClass clazz) {
		clazz = clazz.getBaseClass();
		HashMap<String, WeakReference<CObject>> t = classes.get(clazz);
		if (t != null) {
			// Entries whose objects were collected are logged with obj=null.
			for (String id : t.keySet()) {
				Log.warning("*cache dump* id=" + id + ", obj="
						+ t.get(id).get());
			}
		}
	}
}
