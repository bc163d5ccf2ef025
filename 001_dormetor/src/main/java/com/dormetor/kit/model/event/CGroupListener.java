package com.dormetor.kit.model.event;

import com.dormetor.kit.model.CGroup;

/**
 * Listener for the <code>CGroup</code> model events
 */
public interface CGroupListener
{
	/**
	 * called to indicate that the group has changed
	 * @param group the group that changed
	 */
	void groupChanged(CGroup group);
}
