package com.dormetor.kit.model.event;

/**
 * Listener interface for listening to the contents of a CObjectSet
 * @see CObjectSetAdapter CObjectSetEvent
 */
public interface CObjectSetListener
{
	/**
	 * Each callback receives an event whose source is the CObjectSet that changed.
	 */
	public void objectAdded(CObjectSetEvent e);

	public void objectRemoved(CObjectSetEvent e);

	public void objectChanged(CObjectSetEvent e);

	public void setChanged(CObjectSetEvent e);
}
