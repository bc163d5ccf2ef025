package com.dormetor.kit.model.event;

/**
 * Adapter for {@link CObjectSetListener} in which the added, removed and
 * changed events are all delegated to the setChanged method
 */
public class CSimpleObjectSetAdapter extends CObjectSetAdapter
{

	/**
	 * Added, removed and changed events all funnel into setChanged. A subclass overriding only
	 * setChanged sees every change, and e.getType() still tells them apart.
	 */
	public void objectAdded(CObjectSetEvent e)
	{
		setChanged(e);
	}


	public void objectRemoved(CObjectSetEvent e)
	{
		setChanged(e);
	}


	public void objectChanged(CObjectSetEvent e)
	{
		setChanged(e);
	}
}
