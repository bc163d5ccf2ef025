/*
 * Decides which paths a listing keeps; true means keep the path.
 */
package com.dormetor.ext.filemanager.core;

public interface PathFilter {
	boolean accept(Path path);
}
