package com.dormetor.kit.model.event;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;

import java.util.EventObject;

/**
 * Event class for CObjectSet modifications
 * @see CObjectSetListener CObjectSetAdapter
 */
public class CObjectSetEvent extends EventObject
{
	/**
	 * Event kinds returned by getType. The constructor stores any int it is given without checking
	 * it against these.
	 */
	public static final int ADDED = 0;
	public static final int REMOVED = 1;
	public static final int CHANGED = 2;
	public static final int ALL_CHANGED = 3;

	private int type;
	private CObject object;
	/**
	 * Every constructor call overwrites this default with the caller's index.
	 */
	private int index=-1;

	public CObjectSetEvent(CObjectSet set, int type, CObject object, int index)
	{
		// The set becomes the EventObject source, so getSource() returns the affected CObjectSet.
		super(set);
		this.type=type;
		this.object=object;
		this.index=index;
	}

	/**
	 * Associated event type
	 * @return type of event (ADDED, REMOVED, CHANGED or ALL_CHANGED)
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Object concerned by the event
	 * @return a <code>CObject</code>
	 */
	public CObject getObject()
	{
		return object;
	}

	/**
	 * Index of the object
	 * @return an <code>int</code>
	 */
	public int getIndex()
	{
		return index;
	}
}
