/*
 * Identity map of model objects, keyed first by base class (the immediate superclass if there is
 * one) and then by id string, plus a registry of one CObjectSet per class. add returns the single
 * cached instance for an id, merging the incoming values into an existing one. clearUnused keeps
 * only the entries still referenced elsewhere, by swapping in weak references and requesting a
 * garbage collection. The package-private methods serve callers in the model package.
 */
package com.dormetor.kit.model;

import com.dormetor.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashSet;

public class CCache {
	/**
	 * Objects of a subclass share the table of their superclass. Only one level is folded, because
	 * getBaseClass goes up a single step.
	 */
	private HashMap<CClass, HashMap<String, CObject>> classes = new HashMap<CClass, HashMap<String, CObject>>();
	private HashMap<CClass, CObjectSet> sets = new HashMap<CClass, CObjectSet>();

	public void addSet(CObjectSet set) {
		if (set == null)
			throw new NullPointerException("cannot add null set to cache");
		// The first set registered for a class is kept, held strongly so that it goes on receiving
		// the creations and deletions; later ones are ignored until removeSet or clear.
		if (!sets.containsKey(set.getCClass())) {
			sets.put(set.getCClass(), set);
		}
	}

	boolean containsSet(CClass clazz) {
		return sets.containsKey(clazz);
	}

	boolean containsSet(CObjectSet set) {
		return sets.containsValue(set);
	}

	LinkedHashSet<String> getSet(CClass clazz) {
		// Throws NullPointerException if no set is registered for the class, so callers should
		// check containsSet first.
		return sets.get(clazz).all;
	}

	void removeSet(CClass clazz) {
		sets.remove(clazz);
	}

	/**
	 * When an object with the same id is already cached, obj's values and new values are copied
	 * into it and that existing instance is returned, so callers must use the return value rather
	 * than obj.
	 */
	public CObject add(CObject obj) {
		if (obj == null)
			throw new NullPointerException("cannot add null to cache");
		String id = obj.getId();
		CClass cclass = getBaseClass(obj.getCClass());
		HashMap<String, CObject> t = classes.get(cclass);
		if (t == null) {
			t = new HashMap<String, CObject>();
			classes.put(cclass, t);
		}
		CObject current = t.get(id);
		if (current == null) {
			if (t.get(id.intern()) != null)
				Log.error("CCache, id not present, id.intern() present");
			t.put(id, obj);
			current = obj;
		} else
			current.replaceValues(obj.getValues(), obj.getNewValues());
		return current;
	}

	/**
	 * Unlike add and get, this uses the class exactly as passed, not its base class.
	 */
	public void clear(CClass clazz) {
		if (classes.containsKey(clazz))
			classes.remove(clazz);
		if (sets.containsKey(clazz))
			sets.remove(clazz);
	}

	/**
	 * Every entry is moved into a weak reference and the tables are emptied, so nothing here keeps
	 * the objects alive. After the collection request, the objects that survived are put back.
	 * System.gc is only a request, so unreferenced objects may still survive. Registered sets are
	 * not touched.
	 */
	public synchronized void clearUnused() {
		HashMap<CClass, HashMap<String, WeakReference<CObject>>> refs = new HashMap<CClass, HashMap<String, WeakReference<CObject>>>();
		for (CClass c : classes.keySet()) {
			HashMap<String, WeakReference<CObject>> r = new HashMap<String, WeakReference<CObject>>();
			for (Map.Entry<String, CObject> e : classes.get(c).entrySet())
				r.put(e.getKey(), new WeakReference<CObject>(e.getValue()));
			refs.put(c, r);
			classes.get(c).clear();
		}
		System.gc();
		for (CClass c : refs.keySet())
			for (Map.Entry<String, WeakReference<CObject>> e : refs.get(c).entrySet()) {
				CObject o = e.getValue().get();
				if (o != null)
					classes.get(c).put(e.getKey(), o);
				else
					System.out.println("remove from cache " + e.getKey());
			}

	}

	/**
	 * Drops all objects and all registered sets.
	 */
	void clear() {
		classes.clear();
		sets.clear();
		System.gc();
	}

	void remove(CObject obj) {
		if (obj == null)
			throw new NullPointerException("cannot remove null from cache");
		CClass cclass = getBaseClass(obj.getCClass());
		if (classes.containsKey(cclass))
			classes.get(cclass).remove(obj.getId());
	}

	private CClass getBaseClass(CClass clazz) {
		// Example: for a class whose superclass is Person, objects are filed under Person.
		return clazz.getSuperClass() != null ? clazz.getSuperClass() : clazz;
	}

	/**
	 * The tables are keyed by String, so an id of another type never matches.
	 */
	boolean contains(CClass clazz, Object id) {
		clazz = getBaseClass(clazz);
		if (clazz != null && classes.containsKey(clazz)
				&& classes.get(clazz).containsKey(id))
			return true;
		return false;
	}

	public CObject get(CClass clazz, Object id) {
		clazz = getBaseClass(clazz);
		HashMap<String, CObject> objects = classes.get(clazz);
		if (objects == null)
			return null;
		return objects.get(id);
	}

	/**
	 * Logs each cached id and object as a warning. The class is resolved with CClass.getBaseClass
	 * rather than the private helper below.
	 */
	public void dump(CClass clazz) {
		clazz = clazz.getBaseClass();
		HashMap<String, CObject> t = classes.get(clazz);
		if (t != null) {
			for (String id : t.keySet()) {
				Log.warning("*cache dump* id=" + id + ", obj=" + t.get(id));
			}
		}
	}
}
