/*
 * Describes inline formatting as a chain of styles, each pointing to its enclosing parent, and
 * maps markup tag names to style classes. The parser creates styles by tag name through
 * createStyle and links them with setParent. Writers call open and close, which emit the chain's
 * tags outermost first and innermost first respectively, so the tags nest properly. is and get
 * search from this style up through its parents.
 */
package com.dormetor.ui.text;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class TextStyle {

	/**
	 * Maps each tag name to its style class; isStyle and createStyle both read it.
	 */
	private static HashMap<String, Class> allStyles = new HashMap<String, Class>();

	static {
		allStyles.put("b", BoldStyle.class);
		allStyles.put("i", ItalicStyle.class);
		allStyles.put("u", UnderlineStyle.class);
		allStyles.put("em", EmphasisStyle.class);
		allStyles.put("strike", StrikeThroughStyle.class);
		allStyles.put("a", LinkStyle.class);
	}

	private HashMap<String, String> attributes;
	protected TextStyle parent;
	private String element;

	public TextStyle(String element) {
		this.element = element;
	}

	public static boolean isStyle(String elem) {
		return allStyles.containsKey(elem);
	}

	public static TextStyle createStyle(String name, Attributes atts) throws Exception {
		// The name must be registered, as isStyle checks; the class is built through its
		// no-argument constructor.
		TextStyle style = (TextStyle)allStyles.get(name).newInstance();
		style.setAttributes(atts);
		return style;
	}

	public boolean is(@SuppressWarnings("rawtypes") Class styleClass) {
		// True when styleClass is this style's class or a subclass of it, or when any parent
		// matches the same way.
		if (! this.getClass().isAssignableFrom(styleClass) && (parent == null || ! parent.is(styleClass))) {
			return false;
		} else {
			return true;
		}
	}

	public TextStyle get(@SuppressWarnings("rawtypes") Class styleClass) {
		// Needs an exact class match; returns the nearest such style up the chain, or null.
		if (this.getClass() == styleClass) {
			return this;
		}
		if (parent != null) {
			return parent.get(styleClass);
		}
		return null;
	}

	/**
	 * Returns this so a new style can be chained onto the previous one in one expression.
	 */
	public TextStyle setParent(TextStyle parent) {
		this.parent = parent;
		return this;
	}

	public void setAttributes(Attributes atts) {
		// no attributes
	}

	public void open(StringBuffer buffer) {
		// Parents open first and close last, so bold with an italic parent writes <i><b>x</b></i>.
		if (parent != null) {
			parent.open(buffer);
		}
		buffer.append("<" + element + ">");
	}

	public void close(StringBuffer buffer) {
		buffer.append("</" + element + ">");
		if (parent != null) {
			parent.close(buffer);
		}
	}

	public String getElement() {
		return element;
	}

	public static class BoldStyle extends TextStyle {
		public BoldStyle() {
			super("b");
		}
	}

	public static class ItalicStyle extends TextStyle {
		public ItalicStyle() {
			super("i");
		}
	}

	public static class UnderlineStyle extends TextStyle {
		public UnderlineStyle() {
			super("u");
		}
	}

	public static class StrikeThroughStyle extends TextStyle {
		public StrikeThroughStyle() {
			super("strike");
		}
	}

	public static class EmphasisStyle extends TextStyle {
		public EmphasisStyle() {
			super("em");
		}
	}

	public static class FontStyle extends TextStyle {
		public FontStyle() {
			super("i");
		}
	}

	public static class LinkStyle extends TextStyle {

		private String href;

		public LinkStyle(String href) {
			this();
			setHRef(href);
		}

		public LinkStyle() {
			super("a");
		}

		public void setAttributes(Attributes atts) {
			// A tag without an href attribute leaves href null.
			setHRef(atts.getValue("href"));
		}

		public void setHRef(String href) {
			this.href = href;
		}

		public void open(StringBuffer buffer) {
			if (parent != null) {
				parent.open(buffer);
			}
			// The href is escaped before it goes into the quoted attribute.
			buffer.append("<a href=\"" + Text.replaceXmlChars(href) + "\">");
		}

		public Object getHRef() {
			return href;
		}
	}

	public static void main(String[] args) {
		BoldStyle bold = new BoldStyle();
		bold.setParent(new ItalicStyle());
		// Prints true because the italic parent satisfies is.
		System.out.println(bold.is(ItalicStyle.class));
	}
}
