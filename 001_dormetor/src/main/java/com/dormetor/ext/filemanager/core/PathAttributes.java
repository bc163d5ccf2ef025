/*
 * Holds a path's display attributes; its only flag is hidden.
 */
package com.dormetor.ext.filemanager.core;

public class PathAttributes {

	public boolean hidden = false;

	public PathAttributes() {
	}
}
