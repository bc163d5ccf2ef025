/*
 * Event whose source is a field view, carrying the value before and after a change.
 */
package com.dormetor.kit.view.event;

import com.dormetor.kit.view.CFieldView;

import java.util.EventObject;

/**
 * @see CFieldViewListener
 */
public class CFieldViewEvent extends EventObject {
	private Object oldValue, newValue;

	public CFieldViewEvent(CFieldView inView, Object oldValue, Object newValue) {
		super(inView);
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public CFieldView getView() {
		// This cast holds because the only constructor passes a CFieldView as the source.
		return (CFieldView) getSource();
	}

	public Object getNewValue() {
		return newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}
}
