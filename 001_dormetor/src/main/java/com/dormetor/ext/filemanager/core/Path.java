/*
 * Base for local and remote paths. Its ordering puts directories before files and compares names
 * without case.
 */
package com.dormetor.ext.filemanager.core;

import java.util.List;

public abstract class Path implements Comparable<Path> {

	public List<? extends Path> ls() {
		return ls(null);
	}
	public abstract List<? extends Path> ls(PathFilter filter);

	public abstract boolean isDirectory();

	public abstract String name();
	public abstract String path();

	public abstract Path parent();

	public abstract PathAttributes attributes();

	@Override
	public int compareTo(Path o) {
		// Example: a directory "b" sorts before a file "A.txt", and among files "a.txt" sorts
		// before "B.txt".
		boolean thisd = isDirectory();
		if (thisd!=o.isDirectory()) {
			return thisd?-1:1;
		}
		return name().compareToIgnoreCase(o.name());
	}
	@Override
	public String toString() {
		return name();
	}
}
