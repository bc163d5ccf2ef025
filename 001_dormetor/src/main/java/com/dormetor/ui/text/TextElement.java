/*
 * Common view of a text piece: its characters and their count.
 */
package com.dormetor.ui.text;

public interface TextElement {

	public int getLength();
	
	public String getText();
	
}
