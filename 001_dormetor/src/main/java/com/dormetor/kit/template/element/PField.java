/*
 * Renders one labelled value through the writer's writeField and attaches the returned view to
 * this element. The value is either a model field looked up by id on the current object or a text
 * value formatted against that object. The constructor sets left alignment, which creates the
 * element's style from the default theme.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.Log;
import com.dormetor.util.XmlWriter;

public class PField extends PElement {	
	private String id;
	private String editor;
	private String label;
	private String value;
	private CStyle labelStyle;
	/**
	 * Passed unchanged to the writer and always serialized, unlike the optional attributes.
	 */
	private int labelProportion = 40;
	private boolean skippable;
	
	public PField(String id, boolean skippable) {
		this.id = id;
		this.skippable = skippable;
		setAlign(CAlign.LEFT);
	}
	
	public void setAlign(CAlign align) {
		putStyleProperty("align", align);
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public void write(CWriter writer, CObject object) throws CException {
		if(!shouldPrint(writer, object)) return;
				
		Object view = null;
		
		if(id != null) {
			// A failure to write a model field is logged, and the element is still attached with a
			// null view.
			try {
				view = writer.writeField(label, object, id, style, labelStyle, skippable, labelProportion);
			} catch(Exception e) {
				Log.error(new StringBuilder("pb ecriture field, field=").append(id).toString(), e);
			}
		} else {		
			String val = format(writer, value, object);
			
			System.out.println("value="+value+" val="+val);
			// For a text value, a skippable field whose formatted value is blank produces no
			// output and no attachment.
			if(skippable && val.trim().length() == 0) return;
			
			view = writer.writeField(format(writer, label, object), val, style, labelStyle, labelProportion);		
		}
		
		writer.attach(this, view);
	}
	
	@Override
	public String getName() {
		return "field";
	}
	
	XmlWriter.Attributes getXmlAttributes() {
		XmlWriter.Attributes atts = super.getXmlAttributes();
		if(id != null) 					atts.add("id", id);
		if(label != null) 				atts.add("label", label);
		if(value != null) 				atts.add("value", value);
		atts.add("labelProportion", String.valueOf(labelProportion));
		return atts;
	}

	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public CStyle getLabelStyle() {
		return labelStyle;
	}

	public void setLabelStyle(CStyle labelStyle) {
		this.labelStyle = labelStyle;
	}

	public int getLabelProportion() {
		return labelProportion;
	}

	public void setLabelProportion(int labelProportion) {
		this.labelProportion = labelProportion;
	}
}
