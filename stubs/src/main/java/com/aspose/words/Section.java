// Stand-in for the Aspose.Words node a Document holds as children (AsposeWordDoc.mergeCustom clones
// doc.getLastChild() and appends the copies): one section, with its blocks (paragraphs, tables) and its
// page settings (the w:sectPr kept as read).
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

class Section extends CompositeNode {
	CTSectPr sectPr;

	Section(Document document) {
		super(document);
	}

	@Override
	public int getNodeType() {
		return SECTION;
	}

	@Override
	Node copy(boolean deep) {
		Section copy = new Section(document);
		copy.sectPr = sectPr == null ? null : (CTSectPr) sectPr.copy();
		return copyChildren(copy, deep);
	}
}
