/*
 * Implements every CClassViewListener callback as an empty method, so a subclass overrides only
 * the hooks it needs and the others do nothing.
 */
package com.dormetor.kit.view.event;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.CObjectView;

import javax.swing.JLabel;

/**
 * @see CClassViewListener
 */
public class CClassViewAdapter implements CClassViewListener {
	public void configureView(CObject object, CObjectView view) {
	}

	public void unconfigureView(CObject object, CObjectView view) {
	}

	public void configureFieldView(CObject object, CField field, CFieldView fieldView) {
	}
	
	public void viewUpdated(CObject object, CField field, CFieldView view) {
	}

	public void prepareCell(CObject object, CField field, JLabel label, boolean isForeignKey) {
	}

	public void prepareTemplate(CObject object, CWriter writer) {
	}
	
	/**
	 * Leaves the passed StringBuffer untouched, so the tooltip text stays as the caller built it.
	 */
	public void prepareToolTip(CObject object, CField field, boolean isShort, StringBuffer text) {
	}
}
