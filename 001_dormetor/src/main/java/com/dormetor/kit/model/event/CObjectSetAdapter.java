/*
 * No-op implementations of the four CObjectSetListener callbacks; subclasses override only those
 * they need.
 */
package com.dormetor.kit.model.event;

/**
 * Default adapter for CObjectSetListener
 * @see CObjectSetListener
 */
public class CObjectSetAdapter implements CObjectSetListener
{
	public void objectAdded(CObjectSetEvent e)
	{
	}

	public void objectRemoved(CObjectSetEvent e)
	{
	}

	public void objectChanged(CObjectSetEvent e)
	{
	}

	public void setChanged(CObjectSetEvent e)
	{
	}
}
