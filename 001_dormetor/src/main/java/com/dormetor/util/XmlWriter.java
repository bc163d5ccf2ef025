/*
 * Writes indented XML text through a PrintWriter, tracking open elements on a stack. Each open
 * pushes the element name, each close checks it against the top and pops it, and the stack depth
 * sets indentation at two spaces per level. Attributes are gathered in Attribute and Attributes
 * objects and written inline, wrapping onto new lines once a tag passes 100 columns. Text and
 * attribute values are escaped through Utilities.encodeToHtml, and close() ends any elements still
 * open before closing the writer.
 */
package com.dormetor.util;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class XmlWriter {
	private static final int TAB_WIDTH = 2;
	private static final int COLUMNS = 100;
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	public static class Attribute {
		protected String name;
		protected String value;
		
		public Attribute(String name) {
			this(name, null);
			value = null;
		}
		
		public Attribute(String name, String value) {
			if (name == null)
				throw new NullPointerException("null name for Attribute");
			this.name = name;
			// A null value is stored as an empty string here, so only the one-argument constructor
			// or setValue can leave the value null.
			this.value = (value == null ? "" : value);
		}
		
		public String getValue() { return value; }
		
		public void setValue(String value) {
			this.value = value;
		}
		
		@Override
		public String toString() { return name + ":" + value; }
	}

	/**
	 * Ordered attribute list; withNull decides whether name/value adds with a null value are kept
	 * or silently dropped.
	 */
	public static class Attributes {
		private List<Attribute> list;
		private boolean withNull;
		/**
		 * Position where add(name, value) inserts next; it advances after each insert, so
		 * consecutive adds keep their call order starting from this position.
		 */
		public int insertIndex = 0;
		
		public Attributes() {
			this(false);
		}
		
		public Attribute getAttribute(String name) {
			for (Attribute att : list) {
				if (att.name.equals(name))
					return att;
			}
			return null;
		}
		
		public Attributes(boolean withNull) {
			list = new ArrayList<>();
			this.withNull = withNull;
		}

		public Attributes(Attribute[] atts) {
			this(false);
			for (Attribute att : atts)
				add(att);
		}
		
		/**
		 * add a null-valued Attribute only when
		 * created by new Attributes(true)
		 * 
		 * @param value null only when created by new Attributes(true)
		 */		
		public void add(int index, String name, String value) {
			if (withNull || value != null)
				list.add(index, new Attribute(name, value));
		}

		public void add(String name, String value) {
			if (withNull || value != null) {
				list.add(insertIndex, new Attribute(name, value));
				insertIndex++;
			}
		}

		/**
		 * An attribute whose name is already present only has its value replaced, keeping its
		 * position; a new name goes to the end regardless of insertIndex.
		 */
		public void add(Attribute attribute) {
			if (getAttribute(attribute.name) != null)
				getAttribute(attribute.name).setValue(attribute.getValue());
			else
				list.add(attribute);
		}
	
		public void setInsertIndex (int insertIndex) {
			this.insertIndex = insertIndex;
		}
		
		public Attribute[] toArray() {
			return list.toArray(new Attribute[0]);
		}
		public void addAll (Attributes atts) {
			// Appends the other list's entries as they are, without the name check that
			// add(Attribute) does.
			if (atts != null)
				list.addAll(atts.list);
		}
		
		@Override
		public String toString() { return Utilities.toString(list, true); }
	}

	private PrintWriter writer;
	private Stack<String> elems;

	public XmlWriter(File file) throws FileNotFoundException, UnsupportedEncodingException {
		this(new PrintWriter(file, "utf-8"));
	}
	
	public XmlWriter(PrintWriter writer) {
		this(writer, XML_HEADER);
	}

	public XmlWriter(PrintWriter writer, String header) {
		this.writer = writer;
		if (header != null)
			writer.println(header);
		elems = new Stack<String>();
	}
	
	public XmlWriter(PrintStream out) {
		this(new PrintWriter(out));
	}

	public PrintWriter getWriter() { return writer; }
	
	public void addComment(String comment) {
		writeTabs();
		writer.println("<!-- " + comment + " -->");
	}
	
	public void open(String elem) {
		if (elem == null || elem.length() == 0)
			throw new IllegalArgumentException("bad tag");
		writeTabs();
		elems.push(elem);
		writer.println("<" + elem + ">");
	}

	public void addEmpty(String elem) {
		addEmpty(elem, (String[]) null);
	}
	
	/**
	 * Arguments are name/value pairs. For example, addEmpty("p", "x", "1", "y", null) writes <p
	 * x="1" y=""/>, since Attributes(true) keeps the null pair and Attribute stores it as empty.
	 */
	public void addEmpty(String elem, String... keyValue) {
		if (keyValue != null && keyValue.length % 2 != 0)
			throw new IllegalArgumentException("odd keyValues expected, found " + keyValue.length);
		Attributes atts = new Attributes(true);
		if (keyValue != null)
			for (int i = 0; i < keyValue.length; i += 2)
				atts.add(keyValue[i], keyValue[i + 1]);
		open(elem, true, atts);
	}
	
	public void addEmpty(String elem, XmlWriter.Attributes atts) {
		open(elem, true, atts);
	}
	
	public void addEmpty(String elem, XmlWriter.Attribute... atts) {
		open(elem, true, atts);
	}
	
	public void open(String elem, XmlWriter.Attribute... atts) {
		open(elem, false, atts);
	}

	public void open(String elem, XmlWriter.Attributes atts) {
		open(elem, false, atts);
	}
	
	public void open(String elem, boolean close, XmlWriter.Attributes atts) {
		open(elem, close, atts != null ? atts.toArray() : null);
	}
	
	public void open(String elem, boolean close, XmlWriter.Attribute... atts) {
		open(elem, close, true, atts);
	}
	
	/**
	 * With close set, the tag is self-closing and the stack is left unchanged. cr chooses whether
	 * a newline follows the tag, and add turns it off to keep text on the same line.
	 */
	public void open(String elem, boolean close, boolean cr, XmlWriter.Attribute... atts) {
		if (elem == null || elem.length() == 0)
			throw new IllegalArgumentException("bad tag");
		writeTabs();
		
		if (!close)
			elems.push(elem);
		
		writer.print("<" + elem);
		if (atts != null && atts.length > 0) {
			// len estimates the line width as indentation plus the tag name plus each attribute's
			// text, not counting the separating spaces. For <item> at depth 0, the push makes the
			// depth 1, so len starts at 2 + 4 = 6, and name="abc" adds 10.
			int len = elems.size() * TAB_WIDTH + elem.length();
			for (int i = 0; i < atts.length; i++) {
				if (atts[i] == null)
					continue;
				String keyValue = atts[i].name;
				if (atts[i].value != null)
					keyValue = keyValue + "=\"" + getXmlText(atts[i].value) + "\"";
				else {
					System.out.println("null value, single attribute");
					// An attribute with a null value is written as its name in quotes, with no
					// equals sign.
					keyValue = "\"" + keyValue + "\"";
				}
				len += keyValue.length();
				// Once the estimate passes COLUMNS, this attribute starts a new line, indented by
				// the current depth plus spaces derived from the tag name length, and the count
				// restarts.
				if (len > COLUMNS) {
					writer.println();
					writeTabs();
					writeSpaces(elem.length() + 1 - (close ? 0 : TAB_WIDTH));
					len = elems.size() * TAB_WIDTH + elem.length();
				}
				writer.print(" " + keyValue);
			}
		}
		
		if (close)
			writer.print("/");
		if (cr)
			writer.println(">");
		else
			writer.print(">");
	}
	
	public void close(String elem) {
		close(elem, true);
	}
	public void close(String elem, boolean withSpaces) {
		// Closing out of order throws; closing with nothing open throws EmptyStackException from
		// peek.
		if (elem == null || !elem.equals(elems.peek()))
			throw new IllegalArgumentException("bad closing tag (closing " + elem + ", waiting for " + elems.peek() + ")");
		elems.pop();
		if (withSpaces)
			writeTabs();
		writer.println("</" + elem + ">");
	}

	public void addDouble(String elem, double value) {
		add(elem, Utilities.format(Utilities.round(value), 2, ','));
	}

	public void add(String elem, Object value) {
		add(elem, value, (Attribute[]) null);
	}

	public void add(String elem, Object value, XmlWriter.Attribute... attributes) {
		// A Color is written as its RGB components, e.g. pure red writes 255,0,0.
		if (value instanceof Color) {
			Color c = (Color) value;
			value = c.getRed() + "," + c.getGreen() + "," + c.getBlue();
		}
		value = (value == null ? "" : value);
		// The tag is opened without a newline and closed without indentation, so the element and
		// its text sit on one line.
		open(elem, false, false, attributes);
		writer.print(getXmlText(value.toString()));
		close(elem, false);
	}

	public void addText(String elem, Object value) {
		writeTabs();
		value = (value == null ? "" : value);
		// Writes the whole element on one line without touching the stack.
		writer.println("<" + elem + ">" + getXmlText(value.toString()) + "</" + elem + ">");
	}
	
	public void write(String text) {
		write(text, false);
	}
	
	public void write(String text, boolean indent) {
		if (indent)
			writeTabs();
		writer.print(text);
	}
	
	public void close() {
		// Closes innermost elements first, each with its own indented end tag.
		while (elems.size() > 0)
			close(elems.peek());
		writer.flush();
		writer.close();
		System.out.flush();
	}
	
	private void writeTabs() {
		writeTabs(elems.size());
	}

	private void writeTabs(int number) {
		writeSpaces(number * TAB_WIDTH);
	}
	
	private void writeSpaces(int count) {
		for (int i = count - 1; i >= 0; i--)
			writer.print(" ");
	}
	
	private String getXmlText(String text) {
		return Utilities.encodeToHtml(text);
	}

}
