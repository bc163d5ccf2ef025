package com.dormetor.util.sheet;

import java.io.IOException;
import java.util.Hashtable;

public class SheetFactory {
	private static SheetFactory self;
	private Hashtable<String, Class<? extends Sheet>> handlers = new Hashtable<String, Class<? extends Sheet>>();

	private SheetFactory() {
		// Keys are lower-case because getSheet lower-cases the extension before lookup.
		handlers.put("csv", CSVSheet.class);
		handlers.put("txt", CSVSheet.class);
		handlers.put("xls", AsposeExcelSheet.class);
		handlers.put("xlsx", AsposeExcelSheet.class);
	}

	public static SheetFactory getInstance() {
		// Created on the first call.
		if (self == null) {
			self = new SheetFactory();
		}
		return self;
	}

	/**
	 * Returns a new, empty sheet for the extension, or null when there is no extension or no
	 * handler for it.
	 */
	public Sheet getSheet(String ext) throws IOException {
		Class<? extends Sheet> clazz = ext == null ? null : handlers.get(ext.toLowerCase());
		if (clazz == null) {
			return null;
		}
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IOException("cannot create a " + clazz.getSimpleName() + " for " + ext, e);
		}
	}
}
