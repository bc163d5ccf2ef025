// Stand-in for Aspose.Words' FieldMergingArgs: the field being merged and the text that replaces it.
package com.aspose.words;

public class FieldMergingArgs {
	private final Field field;
	String text;

	FieldMergingArgs(Field field, String text) {
		this.field = field;
		this.text = text;
	}

	public Field getField() {
		return field;
	}

	/** The text put in place of the whole field. */
	public void setText(String text) {
		this.text = text;
	}
}
