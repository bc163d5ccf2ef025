package com.dormetor.util;

import java.io.PrintWriter;
import java.util.Stack;

import org.json.simple.JSONValue;

/**
 * Emits JSON through XmlWriter's write. The constructor writes the opening brace, attributes and
 * added values become string members, and the elements opened one after the other under the
 * same name become the objects of one array: "name":[{...},{...}].
 */
public class JSonWriter extends XmlWriter {
	/** Per open object, the name of its array still open, or null. */
	private Stack<String> arrays = new Stack<>();
	private boolean first = true;

	public JSonWriter(PrintWriter writer) {
		super(writer, null);
		write("{");
		arrays.push(null);
	}

	/** Starts the member name, after a comma unless it is the first of its object. */
	private void member(String name) {
		endArray();
		write((first ? "" : ",") + JSONValue.toJSONString(name) + ":");
		first = false;
	}

	private void endArray() {
		if (arrays.peek() != null)
			write("]");
		arrays.set(arrays.size() - 1, null);
	}

	@Override
	public void open(String elem, boolean close, boolean cr, Attribute...atts) {
		if (elem.equals(arrays.peek()))
			write(",");
		else {
			member(elem);
			write("[");
			arrays.set(arrays.size() - 1, elem);
		}
		write("{");
		first = true;
		arrays.push(null);
		if (atts != null) {
			for (Attribute att : atts) {
				member(att.name);
				write(JSONValue.toJSONString(att.value));
			}
		}
		if (close)
			close(elem, false);
	}

	@Override
	public void add(String elem, Object value, Attribute... attributes) {
		member(elem);
		write(JSONValue.toJSONString(value == null ? "" : value.toString()));
	}

	@Override
	public void close(String elem, boolean withSpaces) {
		endArray();
		arrays.pop();
		write("}");
		first = false;
	}
	
	@Override
	public void close() {
		endArray();
		write("}");
		super.close();
	}
}
