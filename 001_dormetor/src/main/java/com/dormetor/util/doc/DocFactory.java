/*
 * Maps file extensions to Doc implementation classes and creates a new instance on each request
 * through the class's no-argument constructor. The singleton is created lazily and starts with doc
 * and docx mapped to AsposeWordDoc, and sxw and odt mapped to OpenOfficeDoc.
 */
package com.dormetor.util.doc;

import java.io.IOException;
import java.util.Hashtable;

public class DocFactory {
	private static DocFactory self;
	private Hashtable<String, Class<?>> handlers = new Hashtable<String, Class<?>>();

	private DocFactory() {
		handlers.put("doc", AsposeWordDoc.class);
		handlers.put("docx", AsposeWordDoc.class);
		handlers.put("sxw", OpenOfficeDoc.class);
		handlers.put("odt", OpenOfficeDoc.class);
	}

	public static DocFactory getInstance() {
		if (self == null) {
			self = new DocFactory();
		}
		return self;
	}

	public void setDocHandler(String extension, Class<?> clazz) {
		handlers.put(extension, clazz);
	}

	/**
	 * The extension is lowercased before lookup, so keys added with setDocHandler must be
	 * lowercase to be found. Any failure to create the instance surfaces as an IOException.
	 */
	public Doc getDoc(String ext) throws IOException {
		ext = ext.toLowerCase();
		if (!handlers.containsKey(ext)) {
			throw new IOException("no support for " + ext + " doc file");
		}
		try {
			Class<?> clazz = handlers.get(ext);
			return (Doc) clazz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("gni ?");
		}
	}

}
