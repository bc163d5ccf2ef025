/*
 * Declares an empty interface in the UI package, with no methods or constants.
 */
package com.dormetor.ext.filemanager.ui;

public interface DndCapable
{

}
