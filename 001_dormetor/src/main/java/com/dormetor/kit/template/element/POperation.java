/*
 * Assigns a fixed value during rendering: a source of '[name]' sets a writer property, and
 * '{path}' sets the value at that path on the current object.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;
import com.dormetor.util.XmlWriter;

public class POperation extends PElement {
	public enum OpType {		
		Assign
	}
	
	private Object value;
	private OpType type;
	
	public POperation(OpType type) {
		this.type = type;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	@Override
	public String getName() {
		return "op";
	}
	
	@Override
	public void write(CWriter writer, CObject object) throws CException {
		if(!shouldPrint(writer, object)) return;
		
		switch(type) {
		case Assign:
			// Other source forms and a null source do nothing; the first and last characters are
			// stripped to get the name or path.
			if(source != null) {
				String path = source.substring(1, source.length()-1);
				if(source.startsWith("["))
					writer.setProperty(path, value);
				else if(source.startsWith("{"))
					object.setValueAtPath(path, value);
			}
			
			break;
		}
	}
	
	/**
	 * Type and source are always written; the value only when set.
	 */
	XmlWriter.Attributes getXmlAttributes() {
		XmlWriter.Attributes atts = super.getXmlAttributes();	
		atts.add("type",	type.toString());
		atts.add("source", 	source);
		
		if(value != null)
			atts.add( "value", 	value.toString());
		
		return atts;
	}
}
