/*
 * Accepts only paths whose attributes do not mark them hidden.
 */
package com.dormetor.ext.filemanager.core;

public class BasicPathFilter implements PathFilter {

	@Override
	public boolean accept(Path path) {
		return !path.attributes().hidden;
	}

}
