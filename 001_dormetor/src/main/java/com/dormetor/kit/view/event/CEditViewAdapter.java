/*
 * Empty CEditViewListener implementation for subclasses to override selectively.
 */
package com.dormetor.kit.view.event;

import com.dormetor.kit.model.CObject;

/**
 * <code>CEditViewAdapter</code> is an adapter for <code>CEditView</code> event.
 */
public class CEditViewAdapter implements CEditViewListener {
	public boolean confirmEdit(CObject object) {
		// Returning true lets every commit go ahead unless a subclass overrides this to veto it.
		return true;
	}

	public void cancelCreate(CObject object) {
	}

	public void cancelEdit(CObject object) {
	}

	public void endCreate(CObject object) {
	}

	public void endEdit(CObject object) {
	}

	public void updateCreate(CObject object) {
	}

	public void updateEdit(CObject object) {
	}
}
