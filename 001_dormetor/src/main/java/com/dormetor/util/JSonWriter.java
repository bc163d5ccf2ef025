package com.dormetor.util;

import java.io.PrintWriter;

/**
 * Emits JSON through XmlWriter's write. The constructor writes the opening brace, each element
 * becomes "name":{, and each close writes a brace.
 */
public class JSonWriter extends XmlWriter {

	public JSonWriter(PrintWriter writer) {
		super(writer, null);
		write("{");
	}

	@Override
	public void open(String elem, boolean close, boolean cr, Attribute...atts) {
		write(new StringBuilder("\"").append(elem).append("\":{").toString());
		if (atts != null) {
			for (int i=0 ; i<atts.length ; i++) {
				Attribute att = atts[i];
				write(new StringBuilder("\"").append(att.name).append("\":\"").append(att.value).append("\"").append(i<atts.length-1 ? "," : "").toString());
			}
		}
		if (close)
			write("}");
	}

	@Override
	public void close(String elem, boolean withSpaces) {
		write("}");
	}
	
	@Override
	public void close() {
		write("}");
	}
}
