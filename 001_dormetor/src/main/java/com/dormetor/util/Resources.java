/*
 * Keeps process-wide registries of resource bundles, images and fonts in static fields, and
 * resolves files by trying the class loader, then the local file system, then a base URL set
 * through addURL. Bundles registered by addResourceFile keep their insertion order, and every
 * typed getter goes through getString, which scans all bundles so that a key in a later-registered
 * bundle overrides an earlier one. Images load synchronously through one shared MediaTracker and
 * are cached by name, while fonts are cached as a base that each request derives to its own style
 * and size. updateLocale reloads the registered base names under another locale.
 */
package com.dormetor.util;

import com.dormetor.ui.UIUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import java.util.Map;

/**
 * Resources class: register and load properties files. Manages translations
 */
public class Resources {
    /**
     * Set by the static block below; it stays null if getDefaultToolkit throws, because any
     * Throwable there is swallowed.
     */
    private static Toolkit toolkit = null;
    
    static {
        try {
           toolkit = Toolkit.getDefaultToolkit();
        } catch( Throwable t ) { }
    }  
  
    private static ClassLoader class_loader = null;
    /**
     * Maps each base name to its bundle in registration order. getString reads the bundles in this
     * order and keeps the last match, so a later bundle overrides an earlier one for the same key.
     */
    private static LinkedHashMap<String, ResourceBundle> bundles = null;
    /**
     * Base URL that getURL uses as its last lookup, joined to the file name by plain string
     * concatenation; set by addURL.
     */
    private static URL url = null;
    /**
     * Shared by every loadImage call, and each of those calls registers its image under ID 0.
     */
    private static MediaTracker tracker = null;
    private static Vector urls = null;
    /**
     * Cache from file name to loaded image. A lookup that found nothing stores null, which reads
     * back as a miss, so that name is looked up again on the next call.
     */
    private static HashMap<String, Image> images =  null;
    /**
     * Cache from font file or name to the font built for the first request, already derived to
     * that request's style and size; later requests derive from it.
     */
    private static HashMap<String, Font> fonts = null;

   
    static {
        class_loader = Resources.class.getClassLoader();
        bundles = new LinkedHashMap<String, ResourceBundle>();
        // MediaTracker needs a Component, and an empty anonymous subclass serves only as that
        // owner.
        tracker = new MediaTracker(new Component(){});        
        urls = new Vector();
        images = new HashMap<String, Image>();
        fonts = new HashMap<String, Font>();
    }

    /**
     * Reloads every registered base name for the given locale and keeps their registration order,
     * so override priority in getString stays the same.
     */
    public static void updateLocale(Locale locale) {
        Set<String> keySet = bundles.keySet();
        // The keys are copied to an array first because bundles is cleared next and the live key
        // set would empty with it.
        String[] keys = keySet.toArray(new String[keySet.size()]);
        bundles.clear();
        for (int j = 0; j < keys.length; j++) {
            String key = keys[j];
            try {
                @SuppressWarnings("rawtypes")
				Class klass = ResourceBundle.getBundle(key).getClass().getSuperclass();
                Field field = klass.getDeclaredField("cacheList");
                field.setAccessible(true);
                Map<?, ?> cache = (Map<?, ?>) field.get(null);
                cache.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This passes the duplicate check in addResourceFile because clear() above removed the
            // key.
            Resources.addResourceFile(key, locale);
        }
    }    
    
    /**
     * This method add the internationalization data file of the given base name and <base_name>_XX_LOCALE.properties
     * @param basename name of the internationalization base file
     * @throws MissingResourceException is these files are not found
     */
    public static synchronized void addResourceFile( String basename ) {
      // Uses the JVM default locale.
      addResourceFile( basename, Locale.getDefault() );
    }
    
    /**
     * Registers a bundle under basename. A base name that is already present is refused with a
     * warning and a printed stack trace that shows the caller. Lookup order is: on Mac,
     * basename-mac for the locale; then basename for the locale; finally the file
     * basename.properties, read as UTF-8. For example, "labels" tries labels-mac, then labels with
     * locale suffixes, then labels.properties. A MissingResourceException is thrown when all of
     * these fail.
     */
    @SuppressWarnings("unchecked")
	public static synchronized void addResourceFile( String basename, Locale locale ) throws MissingResourceException  {
        if (bundles.containsKey( basename) ) {
             Log.warning("resource file "+basename+" is already loaded");
             new Exception().printStackTrace();
             return;
        }
      
        try    {
        	// try to find specific mac resources file
        	if( Utilities.isMac()  ) {
	        	try {
	        	 // Stored under the plain base name, so the duplicate check and updateLocale see
	        	 // the same key whichever variant was found.
	        	 ResourceBundle rbm = ResourceBundle.getBundle( basename+"-mac", locale);
	        	 bundles.put( basename, rbm );	     	
	        	 return;
	        	} catch( MissingResourceException mee) {
	        		// no mac specific resources file
	        	}
	        }
        	ResourceBundle rb = ResourceBundle.getBundle( basename, locale);
        	bundles.put( basename, rb );
        	return;
        } catch( MissingResourceException mre ) {		  
        	Log.warning("addResourceFile : bundle doesn't work, trying url...");
            try {
                // getInputStream tries basename.properties as a file path first, then through
                // getURL, and returns null when both fail.
                InputStream in = getInputStream( basename+".properties" );
                if( in == null )
                	throw new MissingResourceException("Properties file "+basename+" not found", basename, null );
                // Reading through a UTF-8 Reader lets the properties file hold non-ASCII text
                // directly instead of as escapes.
                InputStreamReader reader = new InputStreamReader( in, "UTF-8");
                
                PropertyResourceBundle prb;
                try {
                	prb = new PropertyResourceBundle(reader );
                } finally {
                	// Closing the reader also closes the underlying stream, whether or not parsing
                	// succeeded.
                	reader.close();
                }
                bundles.put( basename, prb );
                return;
            } catch( IOException ee ) { 
            	// A read or decoding failure is reported the same way as a missing file.
            	throw new MissingResourceException("Properties file "+basename+" not found", basename, null ); 
            }
        }
    }

    /**
     * Replaces the base URL that getURL uses. Replacing a different non-null URL only logs a
     * warning.
     */
    public static synchronized void addURL(URL new_url) {
        if ( url!= null && ! url.equals(new_url) ) {
            Log.warning("Overridding base URL in class Resources");
        }
        url = new_url;
    }

    public static URL getURL(String filename) {
        URL url = null;
        
        // try as resource
        try {
            // Exceptions from the class loader are ignored; the finally block runs either way,
            // with url still null.
            url = class_loader.getResource(filename);
        } catch (Exception e) {
        } finally {
            // fall back to a local file and check that it can be opened
            try {
                if( url == null )
                    url = new File( filename ).toURL();
                // getContent forces the connection to open, so a missing file or resource throws
                // IOException and url is reset to null.
                URLConnection c = url.openConnection();
                c.getContent();	                  	
                // The generic URLConnection has no close method, so the connection is closed
                // explicitly when its runtime type is the JDK-internal subtype.
                if( c instanceof sun.net.www.URLConnection ) {				
                	((sun.net.www.URLConnection) c).close();
                }	
             } catch( MalformedURLException mue ) {
                 url = null;
             } catch( IOException ee ) {
                 url = null;
             } catch( AccessControlException eee ) {
                 url = null;
             }
        }
	    if( url != null ) 
          return url;
      
	    try {
	    	// Without a base URL there is no third place to look.
	    	if( Resources.url == null )
	    		return null;
	        url = new URL( Resources.url+filename );
	        try {
	        	// Opening and closing a stream confirms that the address is reachable before it is
	        	// returned.
	        	url.openStream().close();
	        } catch( IOException ioe ) {
	        	Log.error("unable to open "+Resources.url+filename);
	        	return null;
	        }
	        Log.trace("found "+filename+" under "+Resources.url );
	        return url;
	    } catch( MalformedURLException e ) {
	    	Log.warning("URL '"+Resources.url+filename+"' is not a valid Url");
	        return null;
	    }
    }
  
    /*
     * returns null if the resource cannot be found
     */
    public static File getFile(String filename) {
    	
    	// getURL returns null when nothing is found, and the resulting NullPointerException is
    	// turned into a null File.
    	try {
    		String path = Resources.getURL(filename).getPath();
    		
    		// Only %20 is decoded back to a space; other percent escapes stay in the path.
    		path = path.replaceAll("%20", " ");
    		return new File( path );
    	} catch( NullPointerException npe ) {
            return null;
    	}
    }
  
    public static InputStream getInputStream(String filename) {
        return getInputStream( filename, true );
    }
    
    /**
     * Tries filename as a local file path first, then through getURL, and returns null when both
     * fail. When log is true, a failure logs the name and the message of the first, file-path
     * exception.
     */
    public static InputStream getInputStream(String filename, boolean log) {      
	    try {
	        return new   FileInputStream(new File(filename));
	    } catch (Exception e) {
	    	try {
		        URL url = getURL( filename);
		        URLConnection connection = url.openConnection();
		        connection.setDoInput( true );
		        return connection.getInputStream();	        
	    	} catch( Exception ee ) {    			
		        if (log) {
		        	Log.error("Resource::getInputStream, cannot open "+filename);
	              	Log.error(e.getMessage());
	            }
		        return null;
	        }
	      }
    }
    /**
     * Same lookup as getInputStream, but it never logs.
     */
    private static InputStream getInputStreamInternal(String filename) {
	    try {
	        return new   FileInputStream(new File(filename));
	    } catch (Exception e) {
	    	try {
		    	 URL url = getURL( filename);
		    	 URLConnection connection = url.openConnection();
		    	 connection.setDoInput( true );
		    	 return connection.getInputStream();	        
	    	} catch( Exception ee ) {    			
		          return null;
	        }
	    }
    }

    public static Reader getReader(String filename) {
        // Bytes are decoded with the platform default charset.
        return new BufferedReader(new InputStreamReader(getInputStream( filename)));
    }

    /**
     * Loads an graphic icon. This method will throw an exception if the icon is
     * not found.
     *
     * @param name name of the icon.
     *
     * @return returns an icon object.
     */
    public static Icon getIcon(String name) {
    	 // A missing image makes getImage return null, which surfaces as a NullPointerException
    	 // from the ImageIcon constructor; it is logged with the name and rethrown.
    	 try {
             return new ImageIcon(getImage(name));		
		} catch( NullPointerException nee ) {
		     Log.error("cannot find image "+name);
		     throw nee;
		}
      }
    
    /**
     * Loads a graphic icon. This method will throw an exception if the icon is
     * not found.
     *
     * @param name name of the icon to be loaded.
     * @param w new width of the resized icon.
     * @param h new heigth of the resized icon.
     *
     * @return returns an icon object.
     */
    public static Icon getScaledIcon(String name, int w, int h) {
        Image img = getImage( name);
        // UIUtilities.resize scales the loaded image to w by h before it is wrapped.
        Image scaled = UIUtilities.resize( img, w, h);
        return new ImageIcon( scaled );
    }
    
    public static Image getImage( String filename) {
        // Repeated calls for the same name return the same cached Image instance.
        Image image = images.get(filename);
        if (image == null) {
          image = getImage(getURL(filename));
          images.put( filename, image);
      }
      return image;
    }

    public static Image getImage(URL url) {
      if (url == null) return null;
      // Toolkit.getImage loads lazily, so loadImage below waits for the pixels before the image is
      // returned.
      Image image = toolkit.getImage(url);
      return loadImage(image);
    }

    /**
     * Blocks until the tracker reports the image complete or failed. Every caller uses ID 0, so
     * waitForID may also wait for other images registered at the same time. An interrupt is
     * logged, and the image is returned as far as it had loaded.
     */
    public static Image loadImage( Image image) {     
       tracker.addImage( image, 0);
       try {
           tracker.waitForID(0);
       } catch( InterruptedException e ) {
                 Log.error("Interrupted when loading image ");
       }
       // Removing the image keeps the tracker from holding on to every image ever loaded.
       tracker.removeImage(image, 0);
       return image;
    }

    /**
     * Builds a font from a resource value of the form name-style-size with an optional fourth
     * weight token, split on '-' and ','. "Arial-bold-12" gives Arial, BOLD, 12;
     * "Arial,plain,12,1.5" also sets TextAttribute.WEIGHT to 1.5. Any style word other than plain,
     * bold or italic gives BOLD|ITALIC, because PLAIN is 0. A name containing '-' or ',' is split
     * apart, and fewer than three tokens throws NoSuchElementException.
     */
    public static Font getFont(String key) {
        StringTokenizer st = new StringTokenizer(getString(key), "-,");
        String name = st.nextToken().trim();
        String sty = st.nextToken().toLowerCase().trim();
        int style = sty.equals("plain") ? Font.PLAIN : sty.equals("bold") ? Font.BOLD : sty.equals("italic") ? Font.ITALIC : Font.PLAIN | Font.BOLD | Font.ITALIC;
        int size = Integer.parseInt(st.nextToken().trim());
        Font font = loadFont(name, style, size);
        if (st.hasMoreTokens()) {
            // Weight-derived fonts are not cached; only the base font from loadFont is.
            font = font.deriveFont(Collections.singletonMap(TextAttribute.WEIGHT, Float.parseFloat(st.nextToken().trim())));
        }
        return font;
    }

    /**
     * Returns a font for file at the given style and size. A cached entry is simply re-derived.
     * Otherwise a class-path resource named file is read as TrueType, or, when there is no such
     * resource, file is used as a font family name. The result is registered with the local
     * GraphicsEnvironment and cached, and any failure is logged and yields null.
     */
    public static Font loadFont( String file, int style, int size) {
    	if( fonts.containsKey( file ) ) {
    		return fonts.get( file ).deriveFont(style, size);
    	}
        try {
        	Font font = null;
            InputStream f = class_loader.getResourceAsStream(file);
            if( f != null ) {
                try {
                    font = Font.createFont(Font.TRUETYPE_FONT, f);
                } finally {
                    f.close();
                }
            } else 
                font = new Font(file, style, size);
            // Font.createFont returns a 1-point plain font, so this derivation applies the
            // requested style and size.
            font = font.deriveFont(style, (float) size);
          	GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
          	ge.registerFont(font);  
          	fonts.put(file, font );
            return font;
        } catch (Exception e) {
        	Log.error("cannot load font "+file, e);
            return null;
        }
    }
  
  /**
   * This method provide access to a resource string entry
   *@param id the name of the resource entry this method return
   */
    public static String get( String id ) {
       return getString( id );
    }    
    
    /**
     * Returns the value from the last bundle, in registration order, that contains id, or null
     * when no bundle does.
     */
    public static String getString( String id)  {
      String value = null;
      Iterator<ResourceBundle> iterator = bundles.values().iterator();
      while (iterator.hasNext()) {
    	 try {
    		 ResourceBundle rb = iterator.next();
	         if (rb.containsKey( id)) {
	           value = rb.getString(id);
	         }
    	 } catch( MissingResourceException e ) {
    		 System.out.println("erf");
    	 }
      }
      return value;
    }

    public static String getString(String id, Object arg) {
      return getString(id, new Object[] {arg});
    }

    /**
     * Substitutes args into the value with MessageFormat: "Hello {0}" with "Bob" gives "Hello
     * Bob". Single quotes in the value act as MessageFormat escapes. On a substitution error the
     * unformatted value is returned, and a missing id yields null through the NullPointerException
     * branch.
     */
    public static String getString(String id, Object[] args)  {
      try {
        String format = getString(id);
        return MessageFormat.format(format, args);
      }
      catch( ArrayIndexOutOfBoundsException e ) {
          Log.error( "getString, cannot perform substitution , ensure params are long enought");
          return getString( id );
      } catch( NullPointerException e ) {
          Log.error( "getString, cannot perform substitution , args is null");
          return getString( id );
      }
    }
    
    public static String[] getStrings( String id ) {
        String ar = getString( id );
        // Utilities.splitString receives space and comma as the separator characters.
        return Utilities.splitString( ar, " ," );
    }

    public static int getInt(String id) {
        try {
           // A missing id passes null to parseInt, which throws NumberFormatException, so missing
           // and malformed values both log and return 0.
           return Integer.parseInt( getString( id ) );
        }       catch (NumberFormatException e) {
           Log.error("The resource " + id + " is not a valid integer resource");
        }
      return 0;
    }
  
    /**
     * returns a dimension from id, with format "x y" or "x,y" 
     */
    public static Dimension getDimension(String id) {
        // Accepts "640 480" or "640,480", giving width 640 and height 480; fewer than two tokens
        // throws NoSuchElementException.
        StringTokenizer st = new StringTokenizer(getString(id)," ,");
        return new Dimension(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
    }
  
    public static long getLong(String id) {
          try {
             // As in getInt, missing or malformed values log and return 0.
             return Long.parseLong(getString(id));
          } catch (NumberFormatException e) {
             Log.error("The resource " + id + " is not a valid long resource" );
          }
          return 0;
    }

    public static boolean getBool( String id ) {
          // True only for "true" in any letter case; any other value, or a missing id, gives
          // false.
          return new Boolean( getString( id ) ).booleanValue();
    }
  
    public static float getFloat( String id ) {
        float f = 0.0f;
        try {
            // A malformed number is logged and 0.0f is returned.
            f = new Float( getString( id ) ).floatValue();
        } catch( NumberFormatException e ) {
            Log.error("The resource " + id + " is not a valid float resource" );
        }
        return f;
    }
  
    public static Color getColor(String id) {
        return parseColor(getString(id));
    }
  
    public static Color parseColor(String color) {
            // Parsing is delegated to UIUtilities.stringToColor.
            return UIUtilities.stringToColor(color );
    }
 
    /**
     * Bundle wrapper that re-decodes each value of a PropertyResourceBundle as UTF-8, for
     * properties files written in UTF-8 but read as ISO-8859-1. Keys come unchanged from the
     * wrapped bundle.
     */
    private static class Utf8PropertyResourceBundle extends ResourceBundle
    {
        private final PropertyResourceBundle bundle;

        private Utf8PropertyResourceBundle(PropertyResourceBundle bundle)
        {
            this.bundle = bundle;
        }

        @Override
        public Enumeration getKeys()
        {
            return bundle.getKeys();
        }

        @Override
        protected Object handleGetObject(String key)
        {
            String value = bundle.getString(key);
            if (value == null)
            {
                return null;
            }
            try
            {
                // Turns the Latin-1 characters back into the original bytes and decodes those
                // bytes as UTF-8: the two characters "Ã©" become bytes C3 A9 and then "é".
                return new String(value.getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException("Encoding not supported", e);
            }
        }
    }
}
