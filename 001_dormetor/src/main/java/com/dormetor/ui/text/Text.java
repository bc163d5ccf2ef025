/*
 * Holds rich text as an ordered list of chunks and line breaks. The list is built either by
 * appending or by parsing a markup string through TextHandler, and is written back to markup by
 * getXmlText or to plain text by toString. Style tags in the markup become chains of TextStyle
 * objects attached to chunks, and br tags become separators. The list stays null until the first
 * append, and getSize and getElements treat null as empty.
 */
package com.dormetor.ui.text;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Text {

	/**
	 * Distinct bit values, so several can be combined with bitwise or.
	 */
	public final static int PLAIN = 0;
	public final static int BOLD = 1;
	public final static int ITALIC = 2;
	public final static int EMPHASIS = 4;
	public final static int UNDERLINE = 8;

	List<TextElement> list;

	public Text() {
	}

	public Text(String text) {
		if (text != null) {
			try {
				SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				TextHandler textHandler = new TextHandler(xmlReader);
				xmlReader.setContentHandler(textHandler);
				// The text root lets input hold bare text or several top-level tags. Parse errors
				// are printed and the raw input is kept as one unstyled chunk.
				xmlReader.parse(new InputSource(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><text>" + text + "</text>")));
				// On success the handler's own list is adopted; it is null when the input held no
				// text and no br.
				list = textHandler.getText().list;
			} catch (Exception e) {
				e.printStackTrace();
				// Discards any partial result so the fallback chunk is the only element.
				list = null;
				append(new Chunk(text, null));
			}
		}
	}

	public void append(TextElement e) {
		if (e == null) {
			throw new NullPointerException();
		}
		if (list == null) {
			list = new ArrayList<TextElement>();
		}
		list.add(e);
	}

	public int getSize() {
		if (list == null) {
			return 0;
		}
		return list.size();
	}

	public List<TextElement> getElements() {
		// A fresh empty list is returned when nothing was appended, so additions to it are not
		// kept.
		return list != null ? list : new ArrayList<TextElement>();
	}

	@Override
	public boolean equals(Object o) {
		// Sizes must match, then elements are compared pairwise in order with their own equals.
		if (o != null && o instanceof Text && ((Text)o).getSize() == getSize()) {
			List<TextElement> otherElements = ((Text)o).getElements();
			List<TextElement> ownElements = getElements();
			for (int i = 0 ; i < getSize() ; i++) {
				if (! otherElements.get(i).equals(ownElements.get(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Styles are dropped: chunks give their text and separators a newline.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		List<TextElement> elements = getElements();
		for (TextElement e : elements) {
			buffer.append(e.getText());
		}
		return buffer.toString();
	}

	public String getXmlText() {
		StringBuffer buffer = new StringBuffer();
		if (list == null) {
			return "";
		}
		int i = 0;
		while (i < list.size()) {
			TextElement e = list.get(i);
			if (e instanceof Separator) {
				buffer.append("<br/>");
				i++;
			} else {
				// Any element that is not a Separator is taken to be a Chunk.
				TextStyle style = ((Chunk)e).getStyle();
				if (style != null) {
					style.open(buffer);
				}
				// Consecutive chunks sharing the very same style instance go inside one open/close
				// pair; chunks "a" and "b" with one bold style, then a separator and plain "c",
				// give <b>ab</b><br/>c.
				while (i < list.size() && list.get(i) instanceof Chunk && ((Chunk)list.get(i)).getStyle() == style) {
					buffer.append(replaceXmlChars(list.get(i).getText()));
					i++;
				}
				if (style != null) {
					style.close(buffer);
				}
			}
		}
		return buffer.toString();
	}	

	public static String replaceXmlChars(String text) {
		if (text == null) {
			return null;
		}
		// Ampersands are replaced first so the entities added below are not escaped again; "a<b&"
		// becomes "a&lt;b&amp;".
		text = text.replace("&", "&amp;");
		text = text.replace("\"", "&quot;");
		text = text.replace("<", "&lt;");
		text = text.replace(">", "&gt;");
		text = text.replace("'", "&#39;");
		return text;
	}
	
	/**
	 * SAX handler that turns markup into a Text: character data is buffered, and each tag boundary
	 * flushes the buffer as one chunk carrying the innermost open style.
	 */
	public static class TextHandler extends DefaultHandler {

		private XMLReader reader;
		private DefaultHandler parentHandler;
		/**
		 * Open style tags with the innermost on top; each pushed style has the one below it as its
		 * parent.
		 */
		private Stack<TextStyle> styles;
		private Text text;
		private StringBuffer buffer;

		public TextHandler(XMLReader reader) {
			this.reader = reader;
			reset();
		}
		
		public void setParentHandler(DefaultHandler handler) {
			parentHandler = handler;
		}
		
		public void reset() {
			styles = new Stack<TextStyle>();
			text = new Text();
			buffer = null;
		}

		public Text getText() {
			return text;
		}
		
		private TextStyle getStyle() {
			return styles.isEmpty() ? null : styles.peek();
		}
		
		private void appendChunk() {
			if (buffer != null) {
				text.append(new Chunk(buffer.toString(), getStyle()));
				buffer = null;
			}
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			// Flushes text seen before this tag so it keeps the style in force before the tag;
			// tags outside the style registry, such as the text root, change no style.
			appendChunk();
			if (TextStyle.isStyle(qName)) {
				try {
					TextStyle style = TextStyle.createStyle(qName, atts);
					if (! styles.isEmpty()) {
						style.setParent(styles.peek());
					}
					styles.push(style);
				} catch (Exception e) {
					// Wrapping the error as a SAXException ends the parse, so the Text constructor
					// falls back to one raw chunk.
					throw new SAXException("bad tag", e);
				}
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) {
			// Flushing before popping gives the enclosed text the style being closed; the closing
			// text root flushes any trailing text.
			appendChunk();
			if (qName.equals("br")) {
				text.append(new Separator());
			} else if (TextStyle.isStyle(qName)) {
				styles.pop();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (buffer == null) {
				buffer = new StringBuffer();
			}
			for (int i = start ; i < start+length; i++) {
				// Newlines in the source are dropped; only br tags make line breaks.
				if (ch[i] != '\n') {
					buffer.append(ch[i]);
				}
			}
		}
	}
}
