// Part of the Aspose.Words stand-in: reads a .docx (Apache POI XWPF) or a .doc (Apache POI HWPF) into the
// tree of a Document. Fields (w:fldChar, w:fldSimple) become field characters, hyperlinks HYPERLINK
// fields; what the tree does not model is kept as XML (XmlNode). From a .doc only text, fields, tables,
// alignment and character formatting are read.
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlink;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPrEx;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;

final class WordReader {
	static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	/** Elements whose content is read as if it stood in their place. */
	private static final Set<String> WRAPPERS = new HashSet<String>(Arrays.asList("smartTag", "customXml", "ins", "moveTo", "sdt", "sdtContent", "dir", "bdo"));
	/** Properties of those elements, dropped with them. */
	private static final Set<String> WRAPPER_PROPERTIES = new HashSet<String>(Arrays.asList("pPr", "sdtPr", "sdtEndPr", "smartTagPr", "customXmlPr"));

	private final Document doc;
	private final XWPFDocument xwpf;

	private WordReader(Document doc, XWPFDocument xwpf) {
		this.doc = doc;
		this.xwpf = xwpf;
	}

	/** Fills doc from the bytes; returns the .docx package to save into. */
	static byte[] read(Document doc, byte[] data) throws FileCorruptedException {
		try {
			FileMagic magic = FileMagic.valueOf(data);
			if (magic == FileMagic.OOXML) {
				try (XWPFDocument xwpf = new XWPFDocument(new ByteArrayInputStream(data))) {
					new WordReader(doc, xwpf).body(xwpf.getDocument().getBody());
				}
				return data;
			}
			if (magic == FileMagic.OLE2) {
				try (HWPFDocument hwpf = new HWPFDocument(new ByteArrayInputStream(data))) {
					new WordReader(doc, null).body(hwpf);
				}
				return Document.blankPackage();
			}
			throw new IllegalArgumentException("not a Word document (" + magic + ")");
		} catch (Exception e) {
			throw new FileCorruptedException("unreadable Word document", e);
		}
	}

	private void body(XmlObject body) {
		Section section = new Section(doc);
		doc.appendChild(section);
		try (XmlCursor c = body.newCursor()) {
			if (c.toFirstChild()) {
				do {
					XmlObject o = c.getObject();
					if (o instanceof CTSectPr) {
						section.sectPr = (CTSectPr) o.copy();
					} else {
						section.appendChild(block(o, c.getName()));
						CTPPr pPr = o instanceof CTP ? ((CTP) o).getPPr() : null;
						if (pPr != null && pPr.isSetSectPr()) {
							section.sectPr = (CTSectPr) pPr.getSectPr().copy();
							((Paragraph) section.getLastChild()).pPr.unsetSectPr();
							section = new Section(doc);
							doc.appendChild(section);
						}
					}
				} while (c.toNextSibling());
			}
		}
	}

	private Node block(XmlObject o, QName name) {
		if (o instanceof CTP) {
			Paragraph p = new Paragraph(doc);
			if (((CTP) o).isSetPPr()) {
				p.pPr = (CTPPr) ((CTP) o).getPPr().copy();
			}
			inline(p, o);
			return p;
		}
		if (o instanceof CTTbl) {
			Table table = new Table(doc);
			table.tblPr = ((CTTbl) o).getTblPr() == null ? null : (CTTblPr) ((CTTbl) o).getTblPr().copy();
			table.grid = ((CTTbl) o).getTblGrid() == null ? null : (CTTblGrid) ((CTTbl) o).getTblGrid().copy();
			try (XmlCursor c = o.newCursor()) {
				if (c.toFirstChild()) {
					do {
						XmlObject child = c.getObject();
						if (child instanceof CTRow) {
							table.appendChild(row((CTRow) child));
						} else if (!(child instanceof CTTblPr || child instanceof CTTblGrid)) {
							table.appendChild(new XmlNode(doc, c.getName(), child.copy()));
						}
					} while (c.toNextSibling());
				}
			}
			return table;
		}
		return new XmlNode(doc, name, o.copy());
	}

	private Row row(CTRow r) {
		Row row = new Row(doc);
		try (XmlCursor c = r.newCursor()) {
			if (c.toFirstChild()) {
				do {
					XmlObject o = c.getObject();
					if (o instanceof CTTblPrEx) {
						row.tblPrEx = (CTTblPrEx) o.copy();
					} else if (o instanceof CTTrPr) {
						row.trPr = (CTTrPr) o.copy();
					} else if (o instanceof CTTc) {
						Cell cell = new Cell(doc);
						cell.tcPr = ((CTTc) o).getTcPr() == null ? null : (CTTcPr) ((CTTc) o).getTcPr().copy();
						try (XmlCursor cc = o.newCursor()) {
							if (cc.toFirstChild()) {
								do {
									if (!(cc.getObject() instanceof CTTcPr)) {
										cell.appendChild(block(cc.getObject(), cc.getName()));
									}
								} while (cc.toNextSibling());
							}
						}
						row.appendChild(cell);
					} else {
						row.appendChild(new XmlNode(doc, c.getName(), o.copy()));
					}
				} while (c.toNextSibling());
			}
		}
		return row;
	}

	/** Reads the inline content of a paragraph, or of an element standing in it. */
	private void inline(Paragraph p, XmlObject container) {
		try (XmlCursor c = container.newCursor()) {
			if (!c.toFirstChild()) {
				return;
			}
			do {
				XmlObject o = c.getObject();
				String name = c.getName().getLocalPart();
				if (o instanceof CTR) {
					run(p, (CTR) o);
				} else if (o instanceof CTSimpleField) {
					field(p, ((CTSimpleField) o).getInstr(), o);
				} else if (o instanceof CTHyperlink) {
					CTHyperlink link = (CTHyperlink) o;
					XWPFHyperlink target = link.getId() == null ? null : xwpf.getHyperlinkByID(link.getId());
					if (target != null) {
						field(p, "HYPERLINK \"" + target.getURL() + "\"", o);
					} else if (link.getAnchor() != null) {
						field(p, "HYPERLINK \\l \"" + link.getAnchor() + "\"", o);
					} else {
						inline(p, o);
					}
				} else if (WRAPPERS.contains(name)) {
					inline(p, o);
				} else if (!WRAPPER_PROPERTIES.contains(name)) {
					p.appendChild(new XmlNode(doc, c.getName(), o.copy()));
				}
			} while (c.toNextSibling());
		}
	}

	/** A field with the code and, as result, the inline content of the element. */
	private void field(Paragraph p, String code, XmlObject result) {
		p.appendChild(new FieldChar(doc, Node.FIELD_START, null));
		p.appendChild(new Run(doc, code));
		p.appendChild(new FieldChar(doc, Node.FIELD_SEPARATOR, null));
		inline(p, result);
		p.appendChild(new FieldChar(doc, Node.FIELD_END, null));
	}

	private void run(Paragraph p, CTR r) {
		CTRPr rPr = r.isSetRPr() ? r.getRPr() : null;
		StringBuilder text = new StringBuilder();
		try (XmlCursor c = r.newCursor()) {
			if (c.toFirstChild()) {
				do {
					XmlObject o = c.getObject();
					switch (c.getName().getLocalPart()) {
					case "rPr":
					case "lastRenderedPageBreak":
					case "softHyphen":
						break;
					case "t":
					case "instrText":
						text.append(c.getTextValue());
						break;
					case "tab":
					case "ptab":
						text.append('\t');
						break;
					case "cr":
						text.append('\u000b');
						break;
					case "br":
						text.append(((CTBr) o).getType() == STBrType.PAGE ? '\f' : '\u000b');
						break;
					case "noBreakHyphen":
						text.append('-');
						break;
					case "fldChar":
						flush(p, text, rPr);
						STFldCharType.Enum type = ((CTFldChar) o).getFldCharType();
						FieldChar fc = new FieldChar(doc, type == STFldCharType.BEGIN ? Node.FIELD_START : type == STFldCharType.SEPARATE ? Node.FIELD_SEPARATOR
								: Node.FIELD_END, rPr == null ? null : (CTRPr) rPr.copy());
						fc.fldChar = (CTFldChar) o.copy();
						p.appendChild(fc);
						break;
					default:
						// a picture, a symbol, a note reference...: kept as a run of its own
						flush(p, text, rPr);
						CTR kept = CTR.Factory.newInstance();
						if (rPr != null) {
							kept.setRPr(rPr);
						}
						try (XmlCursor to = kept.newCursor()) {
							to.toEndToken();
							c.copyXml(to);
						}
						p.appendChild(new XmlNode(doc, new QName(W, "r"), kept));
					}
				} while (c.toNextSibling());
			}
		}
		flush(p, text, rPr);
	}

	private void flush(Paragraph p, StringBuilder text, CTRPr rPr) {
		if (text.length() > 0) {
			Run run = new Run(doc, text.toString());
			run.rPr = rPr == null ? null : (CTRPr) rPr.copy();
			p.appendChild(run);
			text.setLength(0);
		}
	}

	/** Reads a .doc: its paragraphs and top-level tables, in one section. */
	private void body(HWPFDocument hwpf) {
		Section section = new Section(doc);
		doc.appendChild(section);
		org.apache.poi.hwpf.usermodel.Range range = hwpf.getRange();
		for (int i = 0; i < range.numParagraphs(); i++) {
			org.apache.poi.hwpf.usermodel.Paragraph p = range.getParagraph(i);
			if (!p.isInTable()) {
				section.appendChild(paragraph(p));
				continue;
			}
			org.apache.poi.hwpf.usermodel.Table t = range.getTable(p);
			Table table = new Table(doc);
			for (int r = 0; r < t.numRows(); r++) {
				TableRow tr = t.getRow(r);
				Row row = new Row(doc);
				table.appendChild(row);
				for (int k = 0; k < tr.numCells(); k++) {
					TableCell tc = tr.getCell(k);
					Cell cell = new Cell(doc);
					cell.tcPr = CTTcPr.Factory.newInstance();
					CTTblWidth width = cell.tcPr.addNewTcW();
					width.setType(STTblWidth.DXA);
					width.setW(BigInteger.valueOf(tc.getWidth()));
					for (int j = 0; j < tc.numParagraphs(); j++) {
						cell.appendChild(paragraph(tc.getParagraph(j)));
					}
					row.appendChild(cell);
				}
			}
			section.appendChild(table);
			i += t.numParagraphs() - 1;
		}
	}

	private Paragraph paragraph(org.apache.poi.hwpf.usermodel.Paragraph p) {
		Paragraph para = new Paragraph(doc);
		int jc = p.getJustification();
		if (jc >= 1 && jc <= 3) {
			para.pPr = CTPPr.Factory.newInstance();
			para.pPr.addNewJc().setVal(jc == 1 ? STJc.CENTER : jc == 2 ? STJc.RIGHT : STJc.BOTH);
		}
		for (int k = 0; k < p.numCharacterRuns(); k++) {
			CharacterRun cr = p.getCharacterRun(k);
			CTRPr rPr = CTRPr.Factory.newInstance();
			if (cr.getFontName() != null) {
				CTFonts fonts = rPr.addNewRFonts();
				fonts.setAscii(cr.getFontName());
				fonts.setHAnsi(cr.getFontName());
			}
			if (cr.isBold()) {
				rPr.addNewB();
			}
			if (cr.isItalic()) {
				rPr.addNewI();
			}
			if (cr.getUnderlineCode() != 0) {
				rPr.addNewU().setVal(STUnderline.SINGLE);
			}
			int bgr = cr.getIco24();
			if (bgr != -1) {
				rPr.addNewColor().setVal(String.format("%02X%02X%02X", bgr & 0xFF, (bgr >> 8) & 0xFF, (bgr >> 16) & 0xFF));
			}
			rPr.addNewSz().setVal(BigInteger.valueOf(cr.getFontSize()));
			StringBuilder text = new StringBuilder();
			for (char ch : cr.text().toCharArray()) {
				switch (ch) {
				case 0x13:
				case 0x14:
				case 0x15:
					flush(para, text, rPr);
					para.appendChild(new FieldChar(doc, ch == 0x13 ? Node.FIELD_START : ch == 0x14 ? Node.FIELD_SEPARATOR : Node.FIELD_END, (CTRPr) rPr.copy()));
					break;
				case '\r':
				case 0x07:
				case 0x01:
				case 0x02:
				case 0x05:
				case 0x08:
				case 0x1f:
					// paragraph and cell ends, pictures, note and comment marks, soft hyphens
					break;
				case 0x1e:
					text.append('-');
					break;
				default:
					text.append(ch);
				}
			}
			flush(para, text, rPr);
		}
		return para;
	}
}
