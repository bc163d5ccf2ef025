/*
 * Wraps a local java.io.File as a Path. Listing returns sorted children with the parent in front.
 */
package com.dormetor.ext.filemanager.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePath extends Path {

	private File file;
	/**
	 * Built on the first attributes() call and then reused, so a later change to the file's hidden
	 * state is not seen.
	 */
	private PathAttributes attributes;

	public FilePath(String file) {
		this(new File(file));
	}

	public FilePath(File file) {
		this.file = file;
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public String name() {
		return file.getName();
	}

	@Override
	public String path() {
		return file.getAbsolutePath();
	}

	@Override
	public Path parent() {
		// A filesystem root has no parent file, so null is returned for it.
		if (file.getParentFile()!=null) {
			return new FilePath(file.getParentFile());
		}
		return null;
	}

	@Override
	public List<FilePath> ls(PathFilter filter) {
		File[] files = file.listFiles();
		// listFiles gives null when this is not a directory or cannot be read, and that null is
		// passed on to the caller.
		if (files==null) {
			return null;
		}

		List<FilePath> list = new ArrayList<FilePath>();
		for (File f : files) {
			FilePath path = new FilePath(f);
			if (filter==null || filter.accept(path)) {
				list.add(path);
			}
		}
		// Sorts with Path.compareTo, so directories come first and names are compared without
		// case.
		Collections.sort(list);
		FilePath p = (FilePath) parent();
		if (p!=null) {
			// The parent is inserted after sorting and filtering, so it always stays first and a
			// hidden parent still appears.
			list.add(0, p);
		}
		return list;
	}

	@Override
	public PathAttributes attributes() {
		if (attributes == null) {
			attributes = new PathAttributes();
			attributes.hidden = file.isHidden();
		}
		return attributes;
	}
}
