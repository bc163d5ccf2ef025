// Stand-in for the Aspose.Words nodes of types 16, 17 and 18 that the callers test (field start, separator
// and end): a field is a start, its code, a separator, its shown result and an end, all siblings in one
// paragraph (w:fldChar in the .docx).
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

class FieldChar extends Node {
	final int type;
	CTRPr rPr;
	/** The w:fldChar read (with its form field data), or null for a new one. */
	CTFldChar fldChar;

	FieldChar(Document document, int type, CTRPr rPr) {
		super(document);
		this.type = type;
		this.rPr = rPr;
	}

	@Override
	public int getNodeType() {
		return type;
	}

	/** The control characters that stand for field start, separator and end in a text. */
	@Override
	public String getText() {
		return type == FIELD_START ? "\u0013" : type == FIELD_SEPARATOR ? "\u0014" : "\u0015";
	}

	@Override
	Node copy(boolean deep) {
		FieldChar copy = new FieldChar(document, type, rPr == null ? null : (CTRPr) rPr.copy());
		copy.fldChar = fldChar == null ? null : (CTFldChar) fldChar.copy();
		return copy;
	}
}
