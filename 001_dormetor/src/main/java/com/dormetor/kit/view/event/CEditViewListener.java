package com.dormetor.kit.view.event;

import com.dormetor.kit.model.CObject;

/**
 * <code>CEditViewListener</code> is the listener interface for
 * <code>CEditView</code> events.
 * 
 * @see com.dormetor.kit.view.CCreateView
 * @see com.dormetor.kit.view.CEditView
 */
public interface CEditViewListener {
	/**
	 * Called when editing is about to be committed.
	 */
	public boolean confirmEdit(CObject object);

	/**
	 * Called when the create view field values are changed
	 */
	public void updateCreate(CObject object);

	/**
	 * Called when the edit view field values are changed
	 */
	public void updateEdit(CObject object);

	/**
	 * Called when the user clicked OK button to create an object
	 */
	public void endCreate(CObject object);

	/**
	 * Called when the user clicked OK button to apply the modifications of an
	 * object
	 */
	public void endEdit(CObject object);

	/**
	 * Called when the edition of an object is cancelled
	 */
	public void cancelEdit(CObject object);

	/**
	 * Called when the creation of an object is cancelled
	 */
	public void cancelCreate(CObject object);
}
