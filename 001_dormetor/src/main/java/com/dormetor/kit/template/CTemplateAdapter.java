/*
 * Listener base for template output with empty callbacks, plus a small property store. Properties
 * set here serve as a lookup source through getProperty. They are also pushed into the writer when
 * prepareObject is called with a null object.
 */
package com.dormetor.kit.template;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CPropertyHelper;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.style.CStyle;

import java.util.HashMap;

public class CTemplateAdapter implements CTemplateListener, CPropertyHelper {
	/**
	 * Copies every stored property into the writer, but only on the call with a null object and
	 * only once something has been set. Calls for real objects do nothing.
	 */
	@Override
	public void prepareObject(CWriter writer, CObject object) {
		if (object == null && props != null) {
			for (String prop : props.keySet()) {
				writer.setProperty(prop, props.get(prop));				
			}
		}
	}
	@Override
	public void startGroup(CWriter writer, CPdfGrouper grouper, Object key) {
	}
	@Override
	public void startPage(CWriter writer) {
	}
	/**
	 * Created on the first setProperty; getProperty returns null for any key until then.
	 */
	private HashMap<String, Object> props;
	@Override
	public Object getProperty(String id) {
		return props == null ? null : props.get(id);
	}
	public void setProperty(String key, Object value) {
		if (props == null) {
			props = new HashMap<>();
		}
		props.put(key, value);
	}
	@Override
	public void prepareTableCell(CWriter writer, Object table,
			CTableProvider provider, int row, int col, CStyle style,
			CStyle headerStyle) {
	}
}
