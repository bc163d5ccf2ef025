package com.dormetor.kit.view.event;

/**
 * <code>CFieldViewListener</code> is the listener interface for receiving
 * <code>CFieldView</code> events.
 * 
 * @see CFieldViewEvent
 * @see com.dormetor.kit.view.CFieldView
 */
public interface CFieldViewListener {
	/**
	 * Called when the receiving <code>CFieldView</code> has changed its value.
	 */
	public void valueChanged(CFieldViewEvent event);
}
