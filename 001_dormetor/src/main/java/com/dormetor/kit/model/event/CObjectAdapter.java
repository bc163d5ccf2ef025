/*
 * Empty implementations of all three CObjectListener callbacks, so a subclass overrides only the
 * events it needs.
 */
package com.dormetor.kit.model.event;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;

/**
 * Default adapter for CObjectListener
 * @see CObjectListener
 */
public class CObjectAdapter implements CObjectListener
{
	public void valueChanged(CObject object, CField field)
	{
	}

	public void visibilityChanged(CObject object, CField field)
	{
	}

	public void objectChanged(CObject object)
	{
	}
}
