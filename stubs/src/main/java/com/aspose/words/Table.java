// Stand-in for Aspose.Words' Table: a table of a Document, made of rows; its properties and grid are the
// w:tblPr and w:tblGrid of the .docx.
package com.aspose.words;

import java.math.BigInteger;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

public class Table extends CompositeNode {
	CTTblPr tblPr;
	CTTblGrid grid;

	/** A new table is as wide as the text, so cell widths in percent are shares of that width. */
	public Table(Document doc) {
		super(doc);
		tblPr = CTTblPr.Factory.newInstance();
		CTTblWidth width = tblPr.addNewTblW();
		width.setType(STTblWidth.PCT);
		width.setW(BigInteger.valueOf(5000));
	}

	@Override
	public int getNodeType() {
		return TABLE;
	}

	public NodeCollection getRows() {
		return getChildNodes(ROW, false);
	}

	@Override
	Node copy(boolean deep) {
		Table copy = new Table(document);
		copy.tblPr = tblPr == null ? null : (CTTblPr) tblPr.copy();
		copy.grid = grid == null ? null : (CTTblGrid) grid.copy();
		return copyChildren(copy, deep);
	}
}
