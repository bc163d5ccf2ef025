/*
 * Renders one model field through a field cell. The cell is either a plain text cell built from a
 * label and value, or one made by the writer's factory for the field found at a path on a CObject.
 * write hands this view, the path and the owning object to the cell.
 */
package com.dormetor.kit.template.html.view;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.html.CHtmlWriter;
import com.dormetor.kit.template.html.field.CHtmlFieldCell;
import com.dormetor.kit.template.html.field.CHtmlTextFieldCell;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.XmlWriter;

public class HtmlField extends HtmlView {

	private CHtmlFieldCell<?> fieldCell;
	private CObject object;
	private String path;
	private final CHtmlWriter cHtmlWriter;

	public HtmlField(CHtmlWriter cHtmlWriter, String label, String value) {
		this.cHtmlWriter = cHtmlWriter;
		this.fieldCell = new CHtmlTextFieldCell(value);
		this.fieldCell.setLabel(label);
	}
	
	public HtmlField(CHtmlWriter cHtmlWriter, String label, CObject object, String path) {
		this.cHtmlWriter = cHtmlWriter;
		this.path = path;
		
		try {
			CField field = object.getFieldAtPath(path);
			this.fieldCell = this.cHtmlWriter.getFactory().createFieldCell(field);
			
			// When the field's base class differs from the object's, the owning object is used
			// instead. For a path starting with "." that is the parent. Otherwise it is the value
			// at the path minus its last segment, so "address.city" resolves "address".
			if (field.getCClass().getBaseClass() != object.getCClass().getBaseClass()) {
				if (path.startsWith("."))
					object = object.getParent();
				else {
					object = (CObject) object.getValueAtPath(path.substring(0, path.lastIndexOf(".")));
				}
			}
			this.object = object;
				
			this.fieldCell.setLabel(label);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot build field view for path: " + path, e);
		}
		
	}
	
	public void setEditable(boolean editable) {
		fieldCell.setEditable(editable);
	}
	
	@Override
	public void setStyle(CStyle style) {
		super.setStyle(style);
		fieldCell.setStyle(style);
	}

	public void write(XmlWriter xml) {
		fieldCell.setView(this);
		fieldCell.setPath(path);
		fieldCell.writeField(xml, object);
	}
	
	/**
	 * Prefixes the full path of the nearest HtmlField ancestor, so "city" inside a field at
	 * "address" gives "address.city". Without such an ancestor, the own path is returned.
	 */
	public String getPath() {
		HtmlView v = this.parent;
		while (v != null && !(v instanceof HtmlField))
			v = v.parent;
		if (v != null) {
			String ppath = ((HtmlField) v).getPath();
			return ppath == null ? path : ppath + "." + path;
		}
		return this.path;
	}
	
}
