/*
 * Keeps typed preference values and saves them to, and loads them from, an XML file under the
 * user's home directory. Keys must be registered with addKey, giving a class and default, before
 * load can fill them. setValue stores only values of exactly that class and notifies listeners.
 * save writes a "prefs" root holding one element per registered XmlSyncer plus saveExtra output.
 * load parses with SAX, and GlobalHandler hands each recognised element to the syncer with the
 * same name. The built-in "keys" syncer turns attribute strings back into typed values through
 * setValueImpl.
 */
package com.dormetor.util;

import com.dormetor.ui.UIUtilities;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Prefs
{
	/**
	 * file is what load reads; file2 is set only on macOS, and save writes there whenever it is
	 * set.
	 */
	protected File file, file2;
	private File dir;
	private String name;
	private XmlKeysHandler keysSyncer;
	/**
	 * Registered class per key, in insertion order. values follows the same order, so keys are
	 * written in addKey order.
	 */
	protected LinkedHashMap<String, Class> classes;
	protected LinkedHashMap<String, Object> values;
	private List<PrefsListener> listeners;
	/**
	 * Syncers keyed by element name; a second syncer with the same name replaces the first.
	 */
	protected Hashtable<String, XmlSyncer> handlers;
	/**
	 * Created on first addExtraSyncer. load(true) parses only these, while save writes them after
	 * the main handlers.
	 */
	protected Hashtable<String, XmlSyncer> extraHandlers;
	
	public Prefs(String name)
	{
		this(null, name);
	}
  
  /**
   * dir is relative to the user's home directory: dir "app" and name "main" give ~/app/main.prefs.
   */
  public Prefs(String dir, String name)
  {
  	this.name = name;
  	
  	classes = new LinkedHashMap<String, Class>();
  	values = new LinkedHashMap<String, Object>();
  	
  	if(dir != null)
  		file = new File(System.getProperty("user.home") + File.separator + dir + File.separator + name + ".prefs");
  	else
  		file = new File(System.getProperty("user.home") + File.separator + name + ".prefs");
  	
  	this.dir = file.getParentFile();
  	
		if(Utilities.isMac())
		{
			if(dir != null)
	  		file2 = new File(System.getProperty("user.home") + File.separator +  "Library/Application Support/DormeTor/" + 
	  				dir + File.separator + name + ".prefs");
	  	else
	  		file2 = new File(System.getProperty("user.home") + File.separator +  "Library/Application Support/DormeTor/" + 
	  				name + ".prefs");

	  	// An existing macOS file takes over for loading. Otherwise load keeps reading the home
	  	// file while save writes to file2, so the next run reads file2.
	  	if(file2.exists())
	  	{
	  		file = file2;
	  		this.dir = file.getParentFile();
	  	}
	  	else
	  	{
		  	File dir2 = file2.getParentFile();
		  	if(!dir2.exists())
		  		dir2.mkdirs();
	  	}
		}

  	createPrefsDir();
  	
    handlers = new Hashtable<String, XmlSyncer>();
    
    keysSyncer = new XmlKeysHandler(this);
    addSyncer(keysSyncer);
  }
  
  protected void createPrefsDir()
  {
  	if(!dir.exists())
  		dir.mkdirs();
  }
  
  public File getDir()
  {
  	return dir;
  }
  
  /**
   * The default goes through setValue, so it must match clazz exactly or be null, and listeners
   * are notified. Re-adding a key replaces its class and value.
   */
  public void addKey(String key, Class clazz, Object defaultValue)
  {
  	classes.put(key, clazz);
  	setValue(key, defaultValue);
  }

  /**
   * The class check uses exact equality, so a subclass instance is rejected. null is stored as-is,
   * and listeners fire even if the value did not change.
   */
  public void setValue(String key, Object value)
  {
    if(classes.containsKey(key) == false)
      throw new NullPointerException("no preference named '" + key + "' found");

    if(value != null && value.getClass() != classes.get(key))
      throw new IllegalArgumentException("wrong value key, " + value + " is not of class " + classes.get(key));
    
    values.put(key, value);
    
    if(listeners != null)
    {
    	for(PrefsListener l : listeners)
    		l.prefsChanged(this, key);
    }
  }
  
  /**
   * The list is created on first add and dropped when the last listener is removed. Duplicates are
   * allowed, and remove takes out one occurrence.
   */
  public void addPrefsListener(PrefsListener l)
  {
  	if(listeners == null)
  		listeners = new ArrayList<PrefsListener>();
  	
  	listeners.add(l);
  }

  public void removePrefsListener(PrefsListener l)
  {
  	if(listeners != null)
  	{
  		listeners.remove(l);
  		if(listeners.size() == 0)
  			listeners = null;
  	}
  }
  
  public boolean hasKey(String key)
  {
	  return values.containsKey(key);
  }
  
  public Object getValue(String key)
  {
    return values.get(key);
  }
  
  /**
   * Throws ClassCastException if the key was registered with another class.
   */
  public String getString(String key)
  {
  	return (String)getValue(key);
  }
  
  public Boolean getBoolean(String key)
  {
  	return (Boolean)getValue(key);
  }
  
  public Integer getInteger(String key)
  {
  	return (Integer)getValue(key);
  }
  
  /**
   * Converts a string read from the file into the registered class. null leaves the current value,
   * usually the default. Keys with no registered class, or classes not listed, are ignored. Parse
   * errors such as NumberFormatException propagate, and Boolean.parseBoolean yields false for
   * anything but "true" in any case.
   */
  protected void setValueImpl(String key, String value)
  {
    if(value == null)
      return;

    Class keyClass = classes.get(key);
    if(keyClass == String.class)
      setValue(key, value);
    else if(keyClass == Integer.class)
      setValue(key, Integer.parseInt(value));
    else if(keyClass == Boolean.class)
      setValue(key, Boolean.parseBoolean(value));
    else if(keyClass == Float.class)
      setValue(key, Float.parseFloat(value));
    else if(keyClass == Double.class)
      setValue(key, Double.parseDouble(value));
    else if(keyClass == Color.class)
    	setValue(key, Resources.parseColor(value));
    else if(keyClass == Rectangle.class)
    	setValue(key, UIUtilities.stringToRectangle(value));
    else if(keyClass == Date.class)
    	setValue(key, Utilities.parse(value, "yyyy-MM-dd"));
    else if(keyClass != null && keyClass.isEnum() == true)
    	setValue(key, Enum.valueOf(keyClass, value));
  }
  
  public void addSyncer(XmlSyncer handler)
  {
    handlers.put(handler.getElementName(), handler); 
  }
  
  public void addExtraSyncer(XmlSyncer handler)
  {
  	if(extraHandlers == null)
  		extraHandlers = new Hashtable<String, XmlSyncer>();
  	
  	extraHandlers.put(handler.getElementName(), handler);
  }

  public void removeSyncer(XmlSyncer handler)
  {
    handlers.remove(handler.getElementName()); 
  }

  /**
   * A main handler wins over an extra handler of the same name.
   */
  public XmlSyncer getSyncer(String name)
  {
    if(handlers.containsKey(name) == true)
    	return handlers.get(name);
    else if(extraHandlers != null)
    	return extraHandlers.get(name);

    return null;
  }
  
  /**
   * Errors are logged, not thrown, and the method then returns null. On success it returns the XML
   * text, written as UTF-8.
   */
  public String save() throws IOException
  {
  	File f = file2 != null ? file2 : file; 
  	try
    {
  		String str = saveToString();

	    OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
	    try
	    {
	      out.write(str.toString());
	    }
	    finally
	    {
	      out.close();
	    }
	    
	    Log.log("prefs written to " + f);
	    return str;
    }
    catch (Exception e)
    {
      Log.error("error writing prefs to " + f, e);
    }
  	
  	return null;
  }
  
  private String saveToString()
  {
    StringWriter buffer = new StringWriter();

  	XmlWriter writer = new XmlWriter(new PrintWriter(buffer));
  	writer.open("prefs", new XmlWriter.Attribute[] { new XmlWriter.Attribute("application", name) });
    
    // Hashtable iteration order is unspecified, so element order in the file may change between
    // saves.
    for(XmlSyncer handler : handlers.values())
    {
  		handler.write(writer);
    }
    
    if(extraHandlers != null)
    {
	    for(XmlSyncer handler : extraHandlers.values())
	  		handler.write(writer);
    }
    
    saveExtra(writer);
    
    writer.close("prefs");
    
    return buffer.toString();
  }
  
  // override me to be able to add non prefs values, like fake values.
  protected void saveExtra(XmlWriter xml)
	{
	}
  
  public void load() throws Exception
  {
  	load(false);
  }

  /**
   * A missing file is only logged, so the registered defaults stay. With extraSyncerOnly and no
   * extra syncers, nothing is read.
   */
  public void load(boolean extraSyncerOnly) throws Exception
  {
  	if(file == null || file.exists() == false)
  	{
  		Log.log("cannot open prefs file " + file);
  		return;
  	}
  	
    Log.trace("loading prefs from " + file.getPath());
    Hashtable<String, XmlSyncer> toLoad = extraSyncerOnly == true ? extraHandlers : handlers;
    
    if(toLoad == null)
    	return;

  	if(file == null || file.exists() == false)
  		return;

  	InputStream input = new FileInputStream(file);
  	try
  	{
  	SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
    XMLReader xmlReader = parser.getXMLReader();

    // install a handler for the root sub elements
    GlobalHandler handler = new GlobalHandler(toLoad, xmlReader);
    xmlReader.setContentHandler(handler);
    xmlReader.parse(new InputSource(input));
  	}
  	finally
  	{
  	input.close();
  	}
  }

  protected static class KeyNotFoundException extends Exception
  {
  	public KeyNotFoundException(String key)
  	{
  		super(key);
  	}
  }
  
	/**
	 * The "keys" element holds one "key" child per preference, whose single attribute name is the
	 * key and whose value is its text, for example width="12". An empty value stands for null.
	 */
	protected static class XmlKeysHandler extends XmlSyncer
	{
		public final static String ELEMENT = "keys";
		private Prefs prefs;
		private LinkedHashMap<String, String> keys;
		
		public XmlKeysHandler(Prefs prefs)
		{
			this.prefs = prefs;
			keys = new LinkedHashMap<String, String>();
	  }
		
		public boolean containsKey(String key)
		{
			return keys.containsKey(key);
		}
		
		public String getValue(String key) throws KeyNotFoundException
		{
			if(keys.containsKey(key) == false)
				throw new KeyNotFoundException(key);
			else
				return keys.get(key);
		}
		
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
	  {
	    if(qName.equals("key") == true)
	    {
	      // Only the first attribute is read. An empty value becomes null, which setValueImpl
	      // ignores, so a saved null reloads as the default.
	      prefs.setValueImpl(atts.getQName(0), atts.getValue(0).length() == 0 ? null : atts.getValue(0));
	      // The raw string is kept even for unregistered keys, and getValue can later return it.
	      keys.put(atts.getQName(0), atts.getValue(0));
	    }
	  }
	  
	  public void write(XmlWriter xml)
	  {
	    xml.open(ELEMENT);
	    
	    Set<String> keys = prefs.values.keySet();
	    for(String key : keys)
	    {
	      Object val = prefs.getValue(key);
	      xml.open("key", true, new XmlWriter.Attribute[] { new XmlWriter.Attribute(key, val == null ? "" : prefs.getValueImpl(val)) });
	    }
	    
	    xml.close(ELEMENT);
	  }
	  
	  public String getElementName()
	  {
	    return ELEMENT;
	  }
	}

	/**
	 * Ignores elements until one matches a syncer name. It then installs that syncer, gives it the
	 * matching start tag itself, and makes it the reader's content handler.
	 */
	private static class GlobalHandler extends DefaultHandler
  {
    private XMLReader reader;
    private Hashtable<String, XmlSyncer> handlers;

    public GlobalHandler(Hashtable<String, XmlSyncer> handlers, XMLReader reader)
    {
      this.handlers = handlers;
      this.reader = reader;
    }
    
    /**
     * Called only to search for the first root sub element
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
      if(handlers.containsKey(qName) == true)
      {
        XmlSyncer syncer = handlers.get(qName);
        syncer.install(reader, this);
        syncer.startElement(namespaceURI, localName, qName, atts);
        reader.setContentHandler(handlers.get(qName));
      }
    }
  }

	/**
	 * Produces the text that setValueImpl parses back: yyyy-MM-dd for dates and toString for any
	 * other type. val must be non-null, because null reaches val.toString().
	 */
	protected String getValueImpl(Object val)
	{
    if(val != null && val instanceof Color)
    	return UIUtilities.colorToString((Color) val);
    else if(val != null && val instanceof Rectangle)
    	return UIUtilities.rectangleToString((Rectangle) val);
    else if(val != null && val instanceof Date)
    	return Utilities.format((Date) val, "yyyy-MM-dd");
    else
    	return	val.toString();
	}
}
