package com.dormetor.kit.template.style;

import com.dormetor.kit.model.CException;
import com.dormetor.util.Resources;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * Define style features of a document. Themes are at the core of the formating of PDF documents.
 * 
 * A theme is define in an xml file, which consist in a list of styles. Each<br>
 * style is in turn define its font and "box model" parameters like margin or border.<br>
 * Some default style are reserved name.<br>
 *
 */
public class CTheme extends XmlSyncer implements Cloneable
{
	/**
	 * Style use for core paragraph.
	 */
	public static final String DEFAULT_STYLE = "default";
	/**
	 * Style use for core paragraph title.
	 */
	public static final String TITLE_STYLE = "title";
	/**
	 * Style use for core paragraph first level title.
	 */
	public static final String TITLE1_STYLE = "title1";
	/**
	 * Style use for core paragraph second level title.
	 */
	public static final String TITLE2_STYLE = "title2";
	/**
	 * Style use for core table header.
	 */
	public static final String TABLE_HEADER_STYLE = "table-header";
	/**
	 * Style use for core table label.
	 */
	public static final String LABEL_STYLE = "label";
	/**
	 * Style use for core table.
	 */
	public static final String TABLE_STYLE = "table";
	/**
	 * Style use for core table cell.
	 */
	public static final String TABLE_CELL_STYLE = "table-cell";
	/**
	 * Style use for document tabs.
	 */
	public static final String TAB_STYLE= "tab";
	/**
	 * Styles not found in this theme are looked up in this parent, and then in its own parent.
	 */
	private CTheme parentTheme;
	// store style by name
	private LinkedHashMap<String,CStyle> styles = new LinkedHashMap<String,CStyle>();
	// theme name
	private String name;
	/**
	 * Create a void theme.
	 */
	public CTheme() {
		this(null);
	}

	/**
	 * Create a theme with the given parent theme.
	 * 
	 * @param parentTheme parent theme, could be null
	 */
	public CTheme(CTheme parentTheme) {
		this.parentTheme = parentTheme;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public CTheme clone() throws CloneNotSupportedException {
		CTheme t = (CTheme)super.clone();
		// The clone gets its own map, so adding or removing styles on it leaves the original's map
		// unchanged.
		t.styles = new LinkedHashMap<String, CStyle>();
		for (String s : styles.keySet()) {
			// Each style is cloned as well, so editing a style in the clone does not edit the
			// original's style.
			t.styles.put(s, styles.get(s).clone());
		}
		// handle parent
		for (String n : t.styles.keySet()) {
			CStyle s = t.styles.get(n);
			s.setParent(t.getStyle(n).getParent());
		}
		return t;
	}
	/**
	 * Parse a theme xml file.
	 * 
	 * @param themeFile the theme file to parse
	 * 
	 * @return the "sax" parsed theme 
	 * 
	 * @throws CException in case of any error.
	 */
	public static CTheme parseTheme(String themeFile) throws CException
	{
		CTheme theme = new CTheme();
		theme.parse(themeFile);
		return theme;
	}
	/**
	 * Retrieve a style.
	 * 
	 * @param styleName the style name
	 * 
	 * @return the style define with the given name
	 */
	public CStyle getStyle(String styleName)
	{
		// Local styles shadow inherited ones of the same name. Returns null only when no theme in
		// the parent chain defines the name.
		CStyle style = styles.get(styleName);
		if (style != null) {
			return style;
		}
		if (parentTheme != null) {
			return parentTheme.getStyle(styleName);
		}
		return null;
	}
	/**
	 * Retrieve default style.
	 * 
	 * @return the "default" style
	 */
	public CStyle getDefaultStyle()
	{
		return getStyle(DEFAULT_STYLE);
	}
	/**
	 * Retrieve the default font style.
	 * 
	 * @return the font of the default style
	 */
	public CFont getDefaultFont()
	{
		// Requires a "default" style somewhere in the parent chain; otherwise getStyle returns
		// null and this throws NullPointerException.
		return getStyle(DEFAULT_STYLE).getFont();
	}

	public String getName()
	{
		return name;
	}
	
	@Override
	public void write(XmlWriter writer) 
	{
		// Only this theme's own styles are written, in insertion order; inherited styles are not.
		writer.open("styles", new XmlWriter.Attribute[]{new XmlWriter.Attribute("name", name)});
		for (String st : styles.keySet()) {
			styles.get(st).write(writer);
		}
		writer.close("styles");
	}

	public void parse(String file)  throws CException
	{
		InputStream input = null;
		try {
			input = Resources.getInputStream(file);
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			reader = parser.getXMLReader();
			// This theme handles the root element; each style element then hands the events to a
			// CStyle.
			reader.setContentHandler(this);
			reader.setErrorHandler(this);
			reader.setEntityResolver(this);
			reader.parse(new InputSource(input));
			input.close();
		}
		catch (Throwable t) {
			// Any failure, including a missing resource or malformed XML, is reported as a single
			// CException naming the file.
			throw new CException("Error parsing theme from " + file, t);
		}
		finally {
			if (input != null) {
				try {
					input.close();
				}
				catch (IOException e) {
					// nothing more to do on close
				}
			}
		}
	}
	//
	//	 Implementation of SyncParser
	//
	@Override
	public String getElementName() 
	{
		return "styles";
	}
	//
	// Implementation of DefaultHandler
	//
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
	{
		if (qName.equals("styles")) {
			name = attributes.getValue("name");
			if (attributes.getValue("parent") != null) {
				// The parent theme is parsed from its own file here, replacing any parent passed
				// to the constructor.
				parentTheme = CTheme.parseTheme(attributes.getValue("parent"));
			}
		}
		else if (qName.equals("style")) {
			CStyle style = null;
			// A style already visible under this name, local or inherited, is reused, so the new
			// element adds to it.
			if (getStyle(attributes.getValue("name")) != null) {
				style = getStyle(attributes.getValue("name"));
			}
			else {
				style = new CStyle(this);
			}
			String sname = attributes.getValue("name");
			// Registering it locally means an inherited style found above is from now on also
			// found in this theme's map.
			styles.put(sname, style);
			style.install(reader,this);
			// The style must see its own opening element here, because after the next line the
			// reader sends it only the events that follow.
			style.startElement(uri, localName, qName, attributes);
			reader.setContentHandler(style);
		}
	}

	public void setParent(CTheme parentTheme)
	{
		this.parentTheme = parentTheme;
	}
	/**
	 * Representation of themes border style.
	 *
	 */
	public static class CBorderStyle
	{
		/**
		 * Bit flags combined with OR; for example, "TOP BOTTOM" gives 1 | 2 = 3.
		 */
		int borderStyle = NO_BORDER;
		public static final int NO_BORDER = 0;
		public static final int BOTTOM = 2;
		public static final int TOP = 1;
		public static final int LEFT = 4;
		public static final int RIGHT = 8;
		
		/**
		 * Create a border style form the string representation.<br>
		 * Accepted values are TOP, BOTTOM, LEFT and RIGHT.
		 * 
		 * @param stringRep the string representation of the border style.
		 */
		public CBorderStyle(String stringRep)
		{
			// Matching is a case-sensitive substring test with any separator. Text with none of
			// the four words gives NO_BORDER (0).
			if (stringRep.contains("BOTTOM")) {
				borderStyle |= BOTTOM;
			}
			if (stringRep.contains("TOP")) {
				borderStyle |= TOP;
			}
			if (stringRep.contains("LEFT")) {
				borderStyle |= LEFT;
			}
			if (stringRep.contains("RIGHT")) {
				borderStyle |= RIGHT;
			}
		}
		/**
		 * Return the value of the border style as an Integer.
		 * 
		 * @return the numeric value.
		 */
		public int getValue()
		{
			return borderStyle;
		}
	}

}
