// Part of the Aspose.Words stand-in: writes the tree of a Document as the body of a .docx, into a copy of
// the package it was read from (Apache POI XWPF), and saves that package.
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.DocumentDocument;

final class WordWriter {
	private static final String W = WordReader.W;

	private final StringBuilder out = new StringBuilder();

	private WordWriter() {
	}

	static void write(Document doc, OutputStream stream) throws Exception {
		WordWriter w = new WordWriter();
		w.out.append("<w:document xmlns:w=\"").append(W).append("\"><w:body>");
		for (int i = 0; i < doc.children.size(); i++) {
			Section s = (Section) doc.children.get(i);
			if (i < doc.children.size() - 1) {
				// a section but the last ends with a paragraph holding its settings
				w.blocks(s.children, s.sectPr == null ? CTSectPr.Factory.newInstance() : s.sectPr, false);
			} else {
				w.blocks(s.children, null, false);
				if (s.sectPr != null) {
					w.xml("sectPr", s.sectPr);
				}
			}
		}
		w.out.append("</w:body></w:document>");
		try (XWPFDocument xwpf = new XWPFDocument(new ByteArrayInputStream(doc.pkg))) {
			xwpf.getDocument().setBody(DocumentDocument.Factory.parse(w.out.toString()).getDocument().getBody());
			xwpf.write(stream);
		}
	}

	/** Writes blocks; the last paragraph gets the section settings, added when needed (or asked). */
	private void blocks(List<Node> blocks, CTSectPr sectPr, boolean endWithParagraph) {
		Node last = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
		for (Node n : blocks) {
			if (n instanceof Paragraph) {
				paragraph(((Paragraph) n).pPr, ((Paragraph) n).children, n == last ? sectPr : null);
			} else if (n instanceof Table) {
				table((Table) n);
			} else if (n instanceof XmlNode) {
				xml(((XmlNode) n).name, ((XmlNode) n).xml);
			}
		}
		if (!(last instanceof Paragraph) && (sectPr != null || endWithParagraph)) {
			paragraph(null, Collections.<Node> emptyList(), sectPr);
		}
	}

	private void paragraph(CTPPr pPr, List<Node> children, CTSectPr sectPr) {
		out.append("<w:p>");
		if (sectPr != null) {
			pPr = pPr == null ? CTPPr.Factory.newInstance() : (CTPPr) pPr.copy();
			pPr.setSectPr(sectPr);
		}
		if (pPr != null) {
			xml("pPr", pPr);
		}
		// true while in the code of a field, whose runs are written as w:instrText
		Deque<Boolean> inCode = new ArrayDeque<Boolean>();
		for (Node n : children) {
			if (n instanceof FieldChar) {
				FieldChar c = (FieldChar) n;
				if (c.type == Node.FIELD_START) {
					inCode.push(true);
				} else if (!inCode.isEmpty()) {
					inCode.pop();
					if (c.type == Node.FIELD_SEPARATOR) {
						inCode.push(false);
					}
				}
				out.append("<w:r>");
				if (c.rPr != null) {
					xml("rPr", c.rPr);
				}
				if (c.fldChar != null) {
					xml("fldChar", c.fldChar);
				} else {
					out.append("<w:fldChar w:fldCharType=\"").append(c.type == Node.FIELD_START ? "begin" : c.type == Node.FIELD_SEPARATOR ? "separate" : "end").append("\"/>");
				}
				out.append("</w:r>");
			} else if (n instanceof Run) {
				run((Run) n, !inCode.isEmpty() && inCode.peek());
			} else if (n instanceof XmlNode) {
				xml(((XmlNode) n).name, ((XmlNode) n).xml);
			}
		}
		out.append("</w:p>");
	}

	private void run(Run r, boolean code) {
		out.append("<w:r>");
		if (r.rPr != null) {
			xml("rPr", r.rPr);
		}
		StringBuilder text = new StringBuilder();
		for (char ch : r.text.toCharArray()) {
			if (ch == '\t' || ch == '\u000b' || ch == '\f' || ch == '\n' || ch == '\r') {
				text(text, code);
				out.append(ch == '\t' ? "<w:tab/>" : ch == '\f' ? "<w:br w:type=\"page\"/>" : "<w:br/>");
			} else if (ch >= 0x20 && ch != 0xFFFE && ch != 0xFFFF) {
				text.append(ch == '&' ? "&amp;" : ch == '<' ? "&lt;" : ch == '>' ? "&gt;" : String.valueOf(ch));
			}
		}
		text(text, code);
		out.append("</w:r>");
	}

	private void text(StringBuilder text, boolean code) {
		if (text.length() > 0) {
			String tag = code ? "w:instrText" : "w:t";
			out.append('<').append(tag).append(" xml:space=\"preserve\">").append(text).append("</").append(tag).append('>');
			text.setLength(0);
		}
	}

	/** A table without rows is left out; a new table gets a grid of equal columns. */
	private void table(Table t) {
		int columns = 0;
		for (Node row : t.children) {
			if (row instanceof Row) {
				columns = Math.max(columns, ((Row) row).getCells().getCount());
			}
		}
		if (columns == 0) {
			return;
		}
		out.append("<w:tbl>");
		if (t.tblPr != null) {
			xml("tblPr", t.tblPr);
		} else {
			out.append("<w:tblPr/>");
		}
		if (t.grid != null) {
			xml("tblGrid", t.grid);
		} else {
			out.append("<w:tblGrid>");
			for (int i = 0; i < columns; i++) {
				out.append("<w:gridCol w:w=\"").append(9638 / columns).append("\"/>");
			}
			out.append("</w:tblGrid>");
		}
		for (Node n : t.children) {
			if (n instanceof Row) {
				row((Row) n);
			} else if (n instanceof XmlNode) {
				xml(((XmlNode) n).name, ((XmlNode) n).xml);
			}
		}
		out.append("</w:tbl>");
	}

	private void row(Row r) {
		out.append("<w:tr>");
		if (r.tblPrEx != null) {
			xml("tblPrEx", r.tblPrEx);
		}
		if (r.trPr != null) {
			xml("trPr", r.trPr);
		}
		if (r.getFirstCell() == null) {
			out.append("<w:tc><w:p/></w:tc>");
		}
		for (Node n : r.children) {
			if (n instanceof Cell) {
				out.append("<w:tc>");
				if (((Cell) n).tcPr != null) {
					xml("tcPr", ((Cell) n).tcPr);
				}
				// a cell ends with a paragraph
				blocks(((Cell) n).children, null, true);
				out.append("</w:tc>");
			} else if (n instanceof XmlNode) {
				xml(((XmlNode) n).name, ((XmlNode) n).xml);
			}
		}
		out.append("</w:tr>");
	}

	private void xml(String name, XmlObject xml) {
		xml(new QName(W, name), xml);
	}

	private void xml(QName name, XmlObject xml) {
		out.append(xml.xmlText(new XmlOptions().setSaveSyntheticDocumentElement(name).setSaveSuggestedPrefixes(Collections.singletonMap(W, "w"))));
	}
}
