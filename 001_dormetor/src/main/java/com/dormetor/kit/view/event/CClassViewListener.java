package com.dormetor.kit.view.event;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.CObjectView;

import javax.swing.JLabel;

/**
 * Callbacks that let a class adjust the views, cells, templates and tool tips built for its
 * objects.
 */
public interface CClassViewListener {
	/**
	 * Called immediately after a view has been configured
	 */
	public void configureView(CObject object, CObjectView view);
	
	/**
	 * Called just before the unconfiguration of the given <code>CObjectView</code>
	 * @see #configureView(CObject, CObjectView)
	 */
	public void unconfigureView(CObject object, CObjectView view);
	
	public void configureFieldView(CObject object, CField field, CFieldView edit);
	public void viewUpdated(CObject object, CField field, CFieldView view);
	public void prepareCell(CObject object, CField field, JLabel label, boolean isForeignKey);
	public void prepareTemplate(CObject object, CWriter writer);
	/**
	 * Returns nothing, so tool tip text is produced by modifying the given buffer in place.
	 */
	public void prepareToolTip(CObject object, CField field, boolean isShort, StringBuffer text);
}
