// Stand-in for Aspose.Words' DocumentBuilder: a cursor in a Document that writes text, fields, hyperlinks
// and breaks. What it writes goes just before the node it was moved to (or at the end of the paragraph),
// with the builder's font: that of the run it was moved to, else none.
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;

public class DocumentBuilder {
	private final Document doc;
	private Paragraph paragraph;
	/** The node written text goes before; null for the end of the paragraph. */
	private Node before;
	private CTRPr rPr = CTRPr.Factory.newInstance();

	/** The builder starts at the beginning of the document. */
	public DocumentBuilder(Document doc) {
		this.doc = doc;
		moveToDocumentStart();
	}

	public void moveToDocumentStart() {
		NodeCollection paragraphs = doc.getChildNodes(Node.PARAGRAPH, true);
		if (paragraphs.getCount() == 0) {
			moveToDocumentEnd();
		} else {
			moveTo(paragraphs.get(0));
		}
	}

	/** The end of the last paragraph of the last section, added when the section ends otherwise. */
	public void moveToDocumentEnd() {
		CompositeNode section = (CompositeNode) doc.getLastChild();
		if (!(section.getLastChild() instanceof Paragraph)) {
			section.appendChild(new Paragraph(doc));
		}
		paragraph = (Paragraph) section.getLastChild();
		before = null;
		rPr = CTRPr.Factory.newInstance();
	}

	/** Moves before an inline node, or to the start of a paragraph. */
	public void moveTo(Node node) {
		if (node instanceof Paragraph) {
			paragraph = (Paragraph) node;
			before = paragraph.children.isEmpty() ? null : paragraph.children.get(0);
		} else {
			paragraph = (Paragraph) node.getParentNode();
			before = node;
		}
		CTRPr model = before instanceof Run ? ((Run) before).rPr : before instanceof FieldChar ? ((FieldChar) before).rPr : null;
		rPr = model == null ? CTRPr.Factory.newInstance() : (CTRPr) model.copy();
	}

	public Paragraph getCurrentParagraph() {
		return paragraph;
	}

	public Font getFont() {
		return new Font(rPr);
	}

	/** 0 for no underline, any other value for a single underline. */
	public void setUnderline(int underline) {
		CTUnderline u = rPr.sizeOfUArray() > 0 ? rPr.getUArray(0) : rPr.addNewU();
		u.setVal(underline == 0 ? STUnderline.NONE : STUnderline.SINGLE);
	}

	public PageSetup getPageSetup() {
		Node n = paragraph;
		while (!(n instanceof Section)) {
			n = n.getParentNode();
		}
		return new PageSetup((Section) n);
	}

	public void write(String text) {
		Run run = new Run(doc, text);
		run.rPr = (CTRPr) rPr.copy();
		insertNode(run);
	}

	public void insertNode(Node node) {
		paragraph.insert(before == null ? paragraph.children.size() : before.index(), node);
	}

	/** Writes a field: start, the code, separator, the shown value, end. */
	public void insertField(String fieldCode, String fieldValue) {
		insertNode(new FieldChar(doc, Node.FIELD_START, (CTRPr) rPr.copy()));
		write(fieldCode);
		insertNode(new FieldChar(doc, Node.FIELD_SEPARATOR, (CTRPr) rPr.copy()));
		write(fieldValue);
		insertNode(new FieldChar(doc, Node.FIELD_END, (CTRPr) rPr.copy()));
	}

	/** Writes a HYPERLINK field to an address, or to a bookmark of the document. */
	public void insertHyperlink(String displayText, String urlOrBookmark, boolean isBookmark) {
		insertField("HYPERLINK " + (isBookmark ? "\\l " : "") + "\"" + urlOrBookmark + "\"", displayText);
	}

	/**
	 * 0 ends the paragraph: what follows the cursor moves to a new paragraph, formatted alike, and the
	 * cursor goes to its start. Any other value writes a line break.
	 */
	public void insertBreak(int breakType) {
		if (breakType != 0) {
			write("\u000b");
			return;
		}
		Paragraph next = new Paragraph(doc);
		next.pPr = paragraph.pPr == null ? null : (CTPPr) paragraph.pPr.copy();
		while (before != null) {
			Node n = before;
			before = n.getNextSibling();
			next.appendChild(n);
		}
		paragraph.getParentNode().insertAfter(next, paragraph);
		paragraph = next;
		before = next.children.isEmpty() ? null : next.children.get(0);
	}
}
