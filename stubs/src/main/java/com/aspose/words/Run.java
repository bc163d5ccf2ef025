// Stand-in for Aspose.Words' Run: text with one formatting (the w:rPr of the .docx). In the text, '\t' is
// a tab, '\u000b' a line break and '\f' a page break.
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

public class Run extends Node {
	String text;
	CTRPr rPr;

	public Run(Document doc, String text) {
		super(doc);
		this.text = text;
	}

	@Override
	public int getNodeType() {
		return RUN;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Font getFont() {
		if (rPr == null) {
			rPr = CTRPr.Factory.newInstance();
		}
		return new Font(rPr);
	}

	@Override
	Node copy(boolean deep) {
		Run copy = new Run(document, text);
		copy.rPr = rPr == null ? null : (CTRPr) rPr.copy();
		return copy;
	}
}
