// Stand-in for Aspose.Words' Cell: a table cell holding paragraphs and tables (w:tc, with its w:tcPr).
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;

public class Cell extends CompositeNode {
	CTTcPr tcPr;

	public Cell(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return CELL;
	}

	public CellFormat getCellFormat() {
		if (tcPr == null) {
			tcPr = CTTcPr.Factory.newInstance();
		}
		return new CellFormat(tcPr);
	}

	@Override
	Node copy(boolean deep) {
		Cell copy = new Cell(document);
		copy.tcPr = tcPr == null ? null : (CTTcPr) tcPr.copy();
		return copyChildren(copy, deep);
	}
}
