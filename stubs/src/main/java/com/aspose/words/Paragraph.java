// Stand-in for Aspose.Words' Paragraph: a paragraph of a Document, holding runs, field characters and the
// other inline content kept as read; its properties are the w:pPr of the .docx.
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;

public class Paragraph extends CompositeNode {
	CTPPr pPr;

	public Paragraph(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return PARAGRAPH;
	}

	/** The text of the paragraph, ended by a carriage return. */
	@Override
	public String getText() {
		return super.getText() + "\r";
	}

	public RunCollection getRuns() {
		return new RunCollection(this);
	}

	@Override
	Node copy(boolean deep) {
		Paragraph copy = new Paragraph(document);
		copy.pPr = pPr == null ? null : (CTPPr) pPr.copy();
		return copyChildren(copy, deep);
	}
}
