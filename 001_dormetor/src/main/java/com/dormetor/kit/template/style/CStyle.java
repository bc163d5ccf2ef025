/*
 * Holds named, typed rendering properties in insertion order and falls back to a parent style for
 * any key it lacks. Values enter through put, either directly or from XML via startElement, which
 * converts each attribute text using the type registered in the static types map. write turns them
 * back into text with the matching toString(key,val). The CFont is cached and rebuilt after a
 * font-related put. Nested types parse backgrounds, sizes and colors from their text forms.
 */
package com.dormetor.kit.template.style;

import com.dormetor.kit.model.CException;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

@SuppressWarnings("unchecked")
/**
 * A class used to tune up rendering elements on report like a CSS stylesheet.
 */
public class CStyle extends XmlSyncer implements Cloneable
{
	public static final String EXTENT="extent";
	public static final String ALIGN="align";
	public static final String VERTICAL_ALIGN="vertical-align";
	public static final String WIDTH="width";
	public static final String HEIGHT="height";
	public static final String ABSOLUTE_POSITION="absolute-position";
	public static final String JUSTIFICATION="justification";
	public static final String CONTENT_ALIGN="content-align";
	public static final String CONTENT_JUSTIFICATION="content-justification";
	public static final String GAP="gap";
	
	public static final String FONT="font";
	public static final String FONT_STYLE="fontStyle";
	public static final String FONT_SIZE="fontSize";
	public static final String CHARACTER_SPACING="characterSpacing";	
	public static final String COLOR="color";
	public static final String BACKGROUND="background";
	public static final String BACKGROUND_COLOR="backgroundColor";
	public static final String ALTERNATE_BACKGROUND_COLOR="alternateBackgroundColor";
	public static final String BORDER_COLOR="borderColor";
			
	public static final String BOLD="bold";
	public static final String ITALIC="italic";
	public static final String UNDERLINE="underline";
	public static final String UPPERCASE="uppercase";
	public static final String BORDER="border";
	public static final String PADDING="padding";
	public static final String MARGIN="margin";
	public static final String HELP="help";
	public static final String BORDER_STYLE="borderStyle";
	public static final String SPACING_BEFORE="spacingBefore";
	public static final String SPACING_AFTER="spacingAfter";
	
	/**
	 * Represents a background, either a plain color or a gradient between two colors.
	 */
	public static class CBackground
	{
		public enum CBackgroundType
		{
			PLAIN,VERTICAL_GRADIENT,HORIZONTAL_GRADIENT
		}
		
		private CBackgroundType type;
		private CColor color,secondColor;
		
		public CBackgroundType type() {
			return type;
		}
		
		public CColor color() {
			return color;
		}
		
		public CColor secondColor() {
			return secondColor;
		}
		
		/**
		 * "vertical-gradient #ffffff #000000" gives a vertical gradient from white to black; other
		 * text is parsed whole as one color. Gradient tokens are split on spaces, so a color
		 * written as "rgb(1, 2, 3)" only works in the plain form.
		 */
		public static CBackground valueOf(String text)
		{
			CBackground b=new CBackground();
			if(text.startsWith("vertical-gradient")||text.startsWith("horizontal-gradient"))
			{
				StringTokenizer st=new StringTokenizer(text," ");
				// Any first token other than exactly "vertical-gradient" gives a horizontal
				// gradient.
				b.type=st.nextToken().equals("vertical-gradient")?CBackgroundType.VERTICAL_GRADIENT:CBackgroundType.HORIZONTAL_GRADIENT;
				b.color=CColor.parse(st.nextToken());
				b.secondColor=CColor.parse(st.nextToken());
			}
			else
			{
				b.type=CBackgroundType.PLAIN;
				b.color=CColor.parse(text);
			}
			return b;
		}
		
		@Override
		public String toString()
		{
			if(type==CBackgroundType.PLAIN)
				return color.hex();
			else if(type==CBackgroundType.HORIZONTAL_GRADIENT)
				return "horizontal-gradient "+color.hex()+" "+secondColor.hex();
			else if(type==CBackgroundType.VERTICAL_GRADIENT)
				return "vertical-gradient "+color.hex()+" "+secondColor.hex();
			else
				throw new IllegalArgumentException("unknown style");
		}
	}
	
	/**
	 * Tells in which directions an element extends.
	 */
	public static enum Extent
	{
		NONE,VERTICAL,HORIZONTAL,BOTH;
		
		/**
		 * @return true if vertical or both extents is set.
		 */
		public boolean isVertical()
		{
			if(this==VERTICAL||this==BOTH)
				return true;
			return false;
		}
		
		/**
		 * @return true if horizontal or both extents is set.
		 */
		public boolean isHorizontal()
		{
			if(this==HORIZONTAL||this==BOTH)
				return true;
			return false;
		}
	}

	public static enum SizeUnit
	{
		PERCENT,PIXELS;
		
	}
	
	/**
	 * Gives the stored Java type for each convertible key; convert and toString(key,val) branch on
	 * it. Keys declared above but missing here, such as WIDTH, EXTENT or GAP, make both of them
	 * throw.
	 */
	static HashMap<String,Class<?>> types=new HashMap<String, Class<?>>();

	private CTheme theme;
	private String name;
	private LinkedHashMap<String,Object> properties=new LinkedHashMap<String,Object>();
	/**
	 * Built lazily by getFont; a put on a parent does not clear a child's cached font, so the
	 * child keeps its font until one of its own font keys changes.
	 */
	private CFont font;
	private CStyle parent;
	
	static
	{
		types.put(FONT,String.class);
		types.put(FONT_SIZE,Float.class);
		types.put(FONT_STYLE,CFont.CFontStyle.class);
		types.put(CHARACTER_SPACING,Float.class);
		types.put(COLOR,CColor.class);
		types.put(BACKGROUND_COLOR,CColor.class);
		types.put(ALTERNATE_BACKGROUND_COLOR,CColor.class);
		types.put(BORDER_COLOR,CColor.class);
		types.put(BOLD,Boolean.class);
		types.put(ITALIC,Boolean.class);
		types.put(UNDERLINE,Boolean.class);
		types.put(UPPERCASE,Boolean.class);
		types.put(BORDER,CInsets.class);
		types.put(PADDING,CInsets.class);
		types.put(MARGIN,CInsets.class);
		types.put(BORDER_STYLE,CTheme.CBorderStyle.class);
		types.put(SPACING_BEFORE,Float.class);
		types.put(SPACING_AFTER,Float.class);
		types.put(BACKGROUND,CBackground.class);
		types.put(ALIGN,CAlign.class);
		types.put(VERTICAL_ALIGN,CAlign.class);
		types.put(HELP,String.class);
	}

	@Override
	public CStyle clone() throws CloneNotSupportedException
	{
		// super.clone copies every field, so the clone shares theme, parent, name and the cached
		// font; the property map is copied shallowly, so mutable values such as CInsets and CColor
		// stay shared between both styles.
		CStyle style=(CStyle)super.clone();
		style.properties=(LinkedHashMap<String,Object>)properties.clone();
		return style;
	}
	
	public void setTheme(CTheme theme)
	{
		this.theme=theme;
	}
	
	public void setParent(CStyle parent)
	{
		this.parent=parent;
	}
	
	public CStyle getParent() {
		return parent;
	}
	
	public CStyle(CTheme theme) {
		this(theme,null);
	} 
	
	public CStyle(CTheme theme,CStyle parent) {
		this();
		this.theme=theme;
		this.parent=parent;
	}
	
	/**
	 * @param name the name under which we can retrieve this style
	 */
	public CStyle(CTheme theme,CStyle parent,String name) {
		this();
		this.theme=theme;
		this.parent=parent;
		this.name=name;
	}
	
	public CStyle() {
	}
	
	/**
	 * Sets a property; font related keys reset the cached font.
	 */
	public void put(String name, Object value)
	{
		properties.put(name, value);
		if(name.equals(FONT_SIZE)||name.equals(FONT)||name.equals(BOLD)||name.equals(ITALIC)
			||name.equals(UNDERLINE)||name.equals(FONT_STYLE))
			font=null;
	}

	public CFont getFont()
	{
		if(font==null)
		{
			// FONT_SIZE, ITALIC, BOLD and UNDERLINE are all unboxed, so each must resolve through
			// this style or an ancestor, or a NullPointerException is thrown.
			float size=(Float)get(FONT_SIZE);
			getColor();
			String fontName=(String)get(FONT);
			font=new CFont(fontName,size);
			font.setItalic((Boolean)get(ITALIC));
			font.setBold((Boolean)get(BOLD));
			font.setUnderline((Boolean)get(UNDERLINE));
		}
		if(font==null)
			Log.warning("returning null font on style "+name);
		return font;
	}
	
	/**
	 * Gets a value by looking first in its properties. If it fails, looks for the parent properties.
	 * @param key
	 * @return the value for the given key.
	 */
	public Object get(String key)
	{
		// containsKey rather than a null test, so a key put with null hides the parent's value
		// instead of falling through.
		if(properties.containsKey(key))
			return properties.get(key);
		if(parent!=null)
			return parent.get(key);
		return null;
	}
	
	public CColor getColor()
	{
		return (CColor)get(COLOR);
	}
	
	public CColor getBackgroundColor()
	{
		return (CColor)get(BACKGROUND_COLOR);
	}
	
	public CColor getAlternateBackgroundColor()
	{
		// Falls back to the background color, itself possibly inherited, when no style in the
		// chain has an alternate color.
		CColor c=(CColor)get(ALTERNATE_BACKGROUND_COLOR);
		if(c==null)
			return getBackgroundColor();
		return c;
	}
	
	public CColor getBorderColor()
	{
		return (CColor)get(BORDER_COLOR);
	}

	public boolean isUpperCase()
	{
		return (Boolean)get(UPPERCASE);
	}
	
	public CInsets getBorder()
	{
		return (CInsets)get(BORDER);
	}
	
	public CInsets getPadding()
	{
		return (CInsets)get(PADDING);
	}
	
	public CInsets getMargin()
	{
		return (CInsets)get(MARGIN);
	}
	
	public int getBorderStyle()
	{
		// The int is the side bits that toString(key,val) tests against TOP, BOTTOM, LEFT and
		// RIGHT; a border style must resolve somewhere in the chain.
		CTheme.CBorderStyle borderStyle=(CTheme.CBorderStyle)get(BORDER_STYLE);
		return borderStyle.getValue();
	}
	
	/**
	 * @return the id of the style
	 */
	public String getName() {
		return name;
	}
	
	@Override
	public String getElementName() {
		return "style";
	}
	
	@Override
	public void write(XmlWriter writer)
	{
		// The parent is written by name only, and reading back resolves it through the theme. Each
		// own property becomes an empty key element with one attribute named after the property,
		// e.g. fontSize holding 12.0; inherited values are not written.
		writer.open(getElementName(),
			new XmlWriter.Attribute[]{new XmlWriter.Attribute("name",name),
			parent==null?null:new XmlWriter.Attribute("parent",parent.getName())});
		for(String key:properties.keySet())
		{
			writer.addEmpty("key",new XmlWriter.Attribute(key,toString(key,properties.get(key))));
		}
		writer.close(getElementName());
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, 
		String qName, Attributes atts)
	{
		// Resolving a parent needs the theme to be set before parsing.
		if(qName.equals("style"))
		{
			name=atts.getValue("name");
			if(atts.getValue("parent")!=null)
				parent=theme.getStyle(atts.getValue("parent"));
		}
		else
		if(qName.equals("key"))
		{
			String key=null;
			String value=null;
			// Accepts name/value pairs, or the form write produces, where the first attribute's
			// own name is the key, e.g. fontSize="12.0" gives key fontSize and value 12.0.
			key=atts.getValue("name");
			if(key==null)
			{
				key=atts.getQName(0);
				value=atts.getValue(0);
			}
			else
				value=atts.getValue("value");
			this.put(key,convert(key,value));
		}
	}
	
	private Object convert(String key,String val)
	{
		// Unknown keys throw. Boolean.valueOf gives false for anything but "true" in any case, and
		// align and font-style text is upper-cased, so "center" gives CAlign.CENTER.
		Class clazz=types.get(key);
		if(clazz==null)
			throw new CException("parse style, unknown key '"+key+"'");
		if(clazz==String.class)
			return val;
		else if(clazz==Float.class)
			return Float.valueOf(val);
		else if(clazz==Boolean.class)
			return Boolean.valueOf(val);
		else if(clazz==CColor.class)
			return CColor.parse(val);
		else if(clazz==CInsets.class)
		{
			// Order is top, left, bottom, right, as toString(key,val) writes it; only commas and
			// spaces separate, tokens past four are ignored and fewer than four throw
			// NoSuchElementException.
			StringTokenizer st=new StringTokenizer(val,", ");
			return new CInsets(
				Integer.parseInt(st.nextToken()),
				Integer.parseInt(st.nextToken()),
				Integer.parseInt(st.nextToken()),
				Integer.parseInt(st.nextToken()));
		}
		else if(clazz==CTheme.CBorderStyle.class)
		{
			return new CTheme.CBorderStyle(val);
		}
		else if(clazz==CBackground.class)
		{
			return CBackground.valueOf(val);
		}
		else if(clazz==CAlign.class)
		{
			return CAlign.valueOf(val.toUpperCase());
		}
		else if(clazz==CFont.CFontStyle.class)
		{
			return CFont.CFontStyle.valueOf(val.toUpperCase());
		}
		else
			throw new IllegalArgumentException("cannot convert val '"+val+"' for key "+key+" (class:"+clazz.getName()+")");
	}
	
	private String toString(String key,Object val)
	{
		// Produces text convert accepts: colors as "r,g,b[,a]" through the comma form of
		// CColor.parse, insets as four comma-separated numbers, enums by constant name.
		Class clazz=types.get(key);
		if(clazz==String.class)
			return (String)val;
		else if(clazz==Float.class)
			return String.valueOf((Float)val);
		else if(clazz==Boolean.class)
			return String.valueOf((Boolean)val);
		else if(clazz==CColor.class)
			return ((CColor)val).stringValue();
		else if(clazz==CInsets.class)
		{
			return (((CInsets)val).top+","+((CInsets)val).left+","+((CInsets)val).bottom+","+((CInsets)val).right);
		}
		else if(clazz==CTheme.CBorderStyle.class)
		{
			// Written as the words convert reads back, e.g. "TOP BOTTOM"; no side gives "NONE".
			int sides=((CTheme.CBorderStyle)val).getValue();
			String text=((sides&CTheme.CBorderStyle.TOP)!=0?" TOP":"")+((sides&CTheme.CBorderStyle.BOTTOM)!=0?" BOTTOM":"")
				+((sides&CTheme.CBorderStyle.LEFT)!=0?" LEFT":"")+((sides&CTheme.CBorderStyle.RIGHT)!=0?" RIGHT":"");
			return text.isEmpty()?"NONE":text.trim();
		}
		else if(clazz==CBackground.class)
			return val.toString();
		else if(clazz==CAlign.class||clazz==CFont.CFontStyle.class)
			return ((Enum<?>)val).name();
		else
			throw new IllegalArgumentException("cannot convert '"+val+"', unknow key : "+key);
	}
	
	/**
	 * Builds a JavaFX inline style from the resolved text color, border widths and border color;
	 * all three must resolve, and rgb() drops alpha.
	 */
	public String toCSS()
	{
		String css="";
		
		CColor color=getColor();
		css+="-fx-text-fill:" + rgb(color) + ";";
		css+="-fx-border-width:" + insets(this.getBorder()) + ";";
		css+="-fx-border-color:" + rgb(this.getBorderColor()) + ";";
		
		return css;
	}
	
	private String rgb(CColor color)
	{
		return "rgb(" + color.r + "," + color.g + "," + color.b + ")";
	}
	
	private String insets(CInsets insets)
	{
		System.out.println("insets=" + insets);
		// CSS lists widths top, right, bottom, left, so CInsets(1,2,3,4) gives "1px 4px 3px 2px".
		return insets.top+"px " + insets.right+"px " + insets.bottom+"px " + insets.left+"px";
	}
	
	public XmlWriter.Attributes getXmlAttributes()
	{
		if(properties==null)
			return null;
		XmlWriter.Attributes atts=new XmlWriter.Attributes();
		// Only own keys are listed, with each value's own toString rather than write's per-type
		// text, so a color appears as "CColor[r=...]".
		for(String key:properties.keySet())
			atts.add(key,get(key).toString());
		return atts;
	}
	
	@Override
	public String toString() {
		return "CStyle (name="+name+") :"+ (properties!=null?properties.toString():"");
	}
	
	/**
	 * A width or height: value 0 stands for "match" and -1 for "fill"; the unit stays PERCENT
	 * unless a "px" suffix sets PIXELS.
	 */
	public static class Size
	{
		SizeUnit unit=SizeUnit.PERCENT;
		public float value;
		
		@Override
		public String toString() {
			return "Size[unit="+unit+" value="+((value==0)?"MATCH(0)":(value==-1)?"FILL(-1)":value)+"]";
		}
		
		public Size()
		{
			
		}
		
		public Size(float size)
		{
			this();
			this.value=size;
		}
		
		public SizeUnit getUnit() {
			return unit;
		}
		
		/**
		 * "120px" gives PIXELS 120, "50%" and "50" both give PERCENT 50, and "fill" (any case)
		 * gives PERCENT -1.
		 */
		public static Size valueOf(String text)
		{
			Size size=new Size();
			if(text.equalsIgnoreCase("match"))
				size.value=0f;
			else if(text.equalsIgnoreCase("fill"))
				size.value=-1;
			else if(text.endsWith("px"))
			{
				size.unit=SizeUnit.PIXELS;
				size.value=Float.parseFloat(text.substring(0,text.length()-2));
			}
			else if(text.endsWith("%"))
			{
				size.unit=SizeUnit.PERCENT;
				size.value=Float.parseFloat(text.substring(0,text.length()-1));
			}
			else
			{
				size.unit=SizeUnit.PERCENT;
				size.value=Float.parseFloat(text);
			}
			return size;
		}
		
		public static float[] toArray(Size[] widths)
		{
			// Only the numbers are kept, so 50% and 120px both become plain 50 and 120.
			float[] ret=new float[widths.length];
			for (int i = 0; i < widths.length; i++) 
				ret[i]=widths[i].value;
			return ret;
		}
	}

	/**
	 * Represents a color which contains r,g and b values (0-255).
	 *
	 */
	public static class CColor
	{
		public final static CColor green=parse("#008000");
		public final static CColor blue=parse("#0000ff");
		public final static CColor red=parse("#ff0000");
		public final static CColor violet=parse("#ee82ee");
		public final static CColor pink=parse("#ffc0cb");
		public final static CColor purple=parse("#800080");
		public final static CColor yellow=parse("#ffff00");
		public final static CColor lightgrey=parse("#d3d3d3");
		public final static CColor gray=parse("#808080");
		public final static CColor grey=parse("#808080");
		public final static CColor white=parse("#ffffff");
		public final static CColor black=parse("#000000");
		public final static CColor transparent=parse("#00000000");
		
		/**
		 * a defaults to 255, and hex and stringValue omit it at that value; components are not
		 * range-checked.
		 */
		public int r,g,b,a=255;
		
		private static Object[][] system=
		{
			{"green",green},
			{"blue",blue},
			{"red",red},
			{"violet",violet},
			{"pink",pink},
			{"purple",purple},
			{"yellow",yellow},
			{"lightgrey",lightgrey},
			{"gray",gray},
			{"grey",grey},
			{"white",white},
			{"black",black},
			{"transparent",transparent},
		};
		
		public int red() {
			return r;
		}
		
		public int green() {
			return g;
		}
		
		public int blue() {
			return b;
		}
		
		public int alpha() {
			return a;
		}
		
		// still null while the predefined colors above are parsed
		private static HashMap<String,CColor> systemColors=new HashMap<String,CColor>();
		
		static
		{
			for(Object[] def:system)
				systemColors.put((String)def[0], (CColor)def[1]);
		}
		
		public CColor()
		{
			
		}
		
		public CColor(int r,int g,int b)
		{
			this(r,g,b,255);
		}
		
		public CColor(int r,int g,int b,int a)
		{
			this.r=r;
			this.g=g;
			this.b=b;
			this.a=a;
		}
		
		public String hex()
		{
			// Each component passes through alignRight with width 2 and '0', so red gives
			// "#ff0000" and transparent "#00000000".
			String hex="#"+hex(r)+hex(g)+hex(b);
			if(a!=255)
				hex+=hex(a);
			return hex;
		}
		
		private String hex(int c)
		{
			return Utilities.alignRight(Integer.toHexString(c),2,'0');
		}
		
		/**
		 * After trimming, accepts an exact predefined name, "#rrggbb" with optional alpha digits,
		 * "rgb(r,g,b[,a])", "rgba(r,g,b,a)" or bare "r,g,b[,a]"; other text throws
		 * IllegalArgumentException. Names return shared instances, so changing their fields
		 * affects every later lookup.
		 */
		public static CColor parse(String color)
		{
			if(color==null)
				throw new NullPointerException("null color");
			color=color.trim();
			// Without this check, parsing the constants at the top would throw during class
			// initialisation.
			if(systemColors!=null)
			{
				CColor predefined=systemColors.get(color);
				if(predefined!=null)
					return predefined;
			}
			CColor c=new CColor();
			if(color.startsWith("#"))
			{
				if(color.length()>=7)
				{
					// "#ff0000" gives 255,0,0; alpha is read only from nine or more characters, so
					// a lone eighth digit is ignored.
					c.r=Integer.parseInt(color.substring(1,3),16);
					c.g=Integer.parseInt(color.substring(3,5),16);
					c.b=Integer.parseInt(color.substring(5,7),16);
					if(color.length()>=9)
						c.a=Integer.parseInt(color.substring(7,9),16);
				}
				else
					throw new IllegalArgumentException("cannot parse color "+color);
			}
			else if(color.startsWith("rgb(")&&color.endsWith(")"))
			{
				StringTokenizer st=new StringTokenizer(color.substring(4,color.length()-1),", ");
				c.r=Integer.parseInt(st.nextToken());
				c.g=Integer.parseInt(st.nextToken());
				c.b=Integer.parseInt(st.nextToken());
				if(st.hasMoreTokens())
					c.a=Integer.parseInt(st.nextToken());
			}
			else if(color.startsWith("rgba(")&&color.endsWith(")"))
			{
				StringTokenizer st=new StringTokenizer(color.substring(5,color.length()-1),", ");
				c.r=Integer.parseInt(st.nextToken());
				c.g=Integer.parseInt(st.nextToken());
				c.b=Integer.parseInt(st.nextToken());
				c.a=Integer.parseInt(st.nextToken());
			}
			else if(color.contains(","))
			{
				//comma separated components
				StringTokenizer st=new StringTokenizer(color,", ");
				c.r=Integer.parseInt(st.nextToken());
				c.g=Integer.parseInt(st.nextToken());
				c.b=Integer.parseInt(st.nextToken());
				if(st.hasMoreTokens())
					c.a=Integer.parseInt(st.nextToken());
			}
			else 
				throw new IllegalArgumentException("cannot parse color "+color);
			return c;
		}
		
		public String stringValue()
		{
			String str=r+","+g+","+b;
			if(a!=255)
				str+=","+a;
			return str;
		}
		
		@Override
		public String toString() {
			return "CColor[r="+r+",g="+g+",b="+b+",a="+a+"]";
		}
	}

	/**
	 * @return this style's name followed by the names of its ancestors, space separated
	 */
	public String getStyleNames()
	{
		// Own name first, then ancestors nearest first: a style "title" whose parent is "base"
		// gives "title base". Unnamed styles are skipped, and null comes back when no style in the
		// chain has a name.
		String name = this.getName();
		String parentName = parent!=null?parent.getStyleNames():null;
		return name == null?parentName:parentName == null?name:name+" "+parentName;
	}
}
