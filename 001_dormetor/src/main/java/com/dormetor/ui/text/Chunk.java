/*
 * A run of text with one optional style; a null style means plain text.
 */
package com.dormetor.ui.text;

public class Chunk implements TextElement {

	private String text;
	private TextStyle style;

	public Chunk(final String text) {
		this(text, null);
	}

	public Chunk(final String text, final TextStyle style) {
		this.text = text;
		this.style = style;
	}
	
	public String getText() {
		return text;
	}

	public int getLength() {
		return text.length();
	}
	
	public TextStyle getStyle() {
		return style;
	}
	
	/**
	 * Equal only when the texts match and both hold the same style object; separate but
	 * identical-looking style instances do not match.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Chunk && ((Chunk)o).getText().equals(text) && ((Chunk)o).getStyle() == style) {
			return true;
		}
		return false;
	}
}
