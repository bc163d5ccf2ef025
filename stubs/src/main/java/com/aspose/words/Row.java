// Stand-in for Aspose.Words' Row: a table row made of cells (w:tr, with its w:tblPrEx and w:trPr).
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPrEx;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;

public class Row extends CompositeNode {
	CTTblPrEx tblPrEx;
	CTTrPr trPr;

	public Row(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return ROW;
	}

	/**
	 * Returns a plain NodeCollection in this stub, unlike Aspose.Words, which returns a
	 * CellCollection.
	 */
	public NodeCollection getCells() {
		return getChildNodes(CELL, false);
	}

	public Cell getFirstCell() {
		for (Node n : children) {
			if (n instanceof Cell) {
				return (Cell) n;
			}
		}
		return null;
	}

	@Override
	Node copy(boolean deep) {
		Row copy = new Row(document);
		copy.tblPrEx = tblPrEx == null ? null : (CTTblPrEx) tblPrEx.copy();
		copy.trPr = trPr == null ? null : (CTTrPr) trPr.copy();
		return copyChildren(copy, deep);
	}
}
