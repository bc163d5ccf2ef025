package com.dormetor.util;

import java.io.PrintWriter;
import java.util.Stack;

import org.json.simple.JSONValue;

/**
 * Emits JSON through XmlWriter's write. The constructor writes the opening brace, attributes and
 * added values become string members, and the elements opened one after the other under the
 * same name become the objects of one array: "name":[{...},{...}]. An element with nothing in it
 * is left out of its array, so an empty list is written "name":[].
 */
public class JSonWriter extends XmlWriter {
	/** Per open object, the name of its array still open, or null. */
	private Stack<String> arrays = new Stack<>();
	private boolean first = true;
	/** An object opened whose brace is not written yet, as it may stay empty. */
	private boolean pending;
	private String last = "";

	public JSonWriter(PrintWriter writer) {
		super(writer, null);
		write("{");
		arrays.push(null);
	}

	/** Writes the brace of an opened object first, after a comma if an object precedes it. */
	@Override
	public void write(String text) {
		if (pending) {
			pending = false;
			write(last.endsWith("}") ? ",{" : "{");
		}
		super.write(text);
		last = text;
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
		if (!elem.equals(arrays.peek())) {
			member(elem);
			write("[");
			arrays.set(arrays.size() - 1, elem);
		}
		pending = true;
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
		if (pending)
			pending = false;
		else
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
