// Part of the Aspose.Words stand-in: lays a Document out in pages and writes them as PDF with Apache
// PDFBox. The layout is a plain one: the text of paragraphs (field results, not codes; hidden text left out) in Helvetica with
// each run's size, bold, italic, underline and colour, aligned and wrapped at spaces; tables as rows of
// cells side by side; page size and margins from the sections. Styles, pictures, headers, footers,
// numbering and indents are not drawn, and each section starts a page.
package com.aspose.words;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.ooxml.util.POIXMLUnits;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;

final class PdfLayout {
	private static final float DEFAULT_SIZE = 11;
	/** Plain, bold, italic, bold italic. */
	private static final PDFont[] FONTS = { new PDType1Font(FontName.HELVETICA), new PDType1Font(FontName.HELVETICA_BOLD),
			new PDType1Font(FontName.HELVETICA_OBLIQUE), new PDType1Font(FontName.HELVETICA_BOLD_OBLIQUE) };
	private static final Map<Character, Boolean> ENCODABLE = new ConcurrentHashMap<Character, Boolean>();

	private interface Op {
		void draw(PDPageContentStream out, float top, float pageHeight) throws IOException;
	}

	/** A line of text, a table row or a page break: its height and what it draws below its top. */
	private static class Box {
		float height;
		boolean pageBreak;
		final List<Op> ops = new ArrayList<Op>();
	}

	private static class Page {
		final float width;
		final float height;
		final List<Box> boxes = new ArrayList<Box>();
		final List<Float> tops = new ArrayList<Float>();

		Page(float width, float height) {
			this.width = width;
			this.height = height;
		}
	}

	private static class Style {
		PDFont font = FONTS[0];
		float size = DEFAULT_SIZE;
		boolean underline;
		Color color = Color.BLACK;
	}

	private final List<Page> pages = new ArrayList<Page>();

	PdfLayout(Document doc) throws IOException {
		for (Node n : doc.children) {
			float[] g = geometry(((Section) n).sectPr);
			Page page = new Page(g[0], g[1]);
			pages.add(page);
			float y = g[2];
			for (Box b : blocks(((CompositeNode) n).children, g[5], g[0] - g[5] - g[3])) {
				if (b.pageBreak || (y + b.height > g[1] - g[4] && y > g[2])) {
					page = new Page(g[0], g[1]);
					pages.add(page);
					y = g[2];
					if (b.pageBreak) {
						continue;
					}
				}
				page.boxes.add(b);
				page.tops.add(y);
				y += b.height;
			}
		}
	}

	int pageCount() {
		return pages.size();
	}

	/** Writes pageCount pages from pageIndex (from 0), as far as there are pages. */
	void save(String fileName, int pageIndex, int pageCount) throws IOException {
		try (PDDocument pdf = new PDDocument()) {
			long to = Math.min(pages.size(), (long) Math.max(pageIndex, 0) + pageCount);
			for (int i = Math.max(pageIndex, 0); i < to; i++) {
				Page page = pages.get(i);
				PDPage pdPage = new PDPage(new PDRectangle(page.width, page.height));
				pdf.addPage(pdPage);
				try (PDPageContentStream out = new PDPageContentStream(pdf, pdPage)) {
					for (int k = 0; k < page.boxes.size(); k++) {
						for (Op op : page.boxes.get(k).ops) {
							op.draw(out, page.tops.get(k), page.height);
						}
					}
				}
			}
			pdf.save(fileName);
		}
	}

	/** Page width, height and margins top, right, bottom, left in points; A4 with 2.5 cm margins by default. */
	private static float[] geometry(CTSectPr sectPr) {
		float[] g = { 595.3f, 841.9f, 70.85f, 70.85f, 70.85f, 70.85f };
		if (sectPr != null && sectPr.isSetPgSz()) {
			g[0] = number(sectPr.getPgSz().getW(), g[0] * 20) / 20;
			g[1] = number(sectPr.getPgSz().getH(), g[1] * 20) / 20;
		}
		if (sectPr != null && sectPr.isSetPgMar()) {
			g[2] = number(sectPr.getPgMar().getTop(), g[2] * 20) / 20;
			g[3] = number(sectPr.getPgMar().getRight(), g[3] * 20) / 20;
			g[4] = number(sectPr.getPgMar().getBottom(), g[4] * 20) / 20;
			g[5] = number(sectPr.getPgMar().getLeft(), g[5] * 20) / 20;
		}
		return g;
	}

	private List<Box> blocks(List<Node> nodes, float x, float width) throws IOException {
		List<Box> boxes = new ArrayList<Box>();
		for (Node n : nodes) {
			if (n instanceof Paragraph) {
				paragraph((Paragraph) n, x, width, boxes);
			} else if (n instanceof Table) {
				table((Table) n, x, width, boxes);
			}
		}
		return boxes;
	}

	/** The words of a line being filled. */
	private class Line {
		final List<Object[]> words = new ArrayList<Object[]>();
		float width;
		float trimmedWidth;
		float size;

		void add(String text, Style style, float maxWidth, List<Box> boxes, float x, STJc.Enum align, float[] spacing) throws IOException {
			if (text.isEmpty()) {
				return;
			}
			text = printable(text);
			float w = style.font.getStringWidth(text) / 1000 * style.size;
			float trimmed = style.font.getStringWidth(text.stripTrailing()) / 1000 * style.size;
			if (!words.isEmpty() && width + trimmed > maxWidth) {
				end(boxes, x, maxWidth, align, spacing);
			}
			words.add(new Object[] { text, style, width });
			trimmedWidth = width + trimmed;
			width += w;
			size = Math.max(size, style.size);
		}

		/** Adds the line as a box (spacing[0] above it, used once) and starts a new one. */
		void end(List<Box> boxes, float x, float maxWidth, STJc.Enum align, float[] spacing) {
			Box box = new Box();
			final float above = spacing[0];
			spacing[0] = 0;
			box.height = above + size * 1.2f;
			final float baseline = above + size * 0.86f;
			float shift = align == STJc.CENTER ? (maxWidth - trimmedWidth) / 2 : align == STJc.RIGHT || align == STJc.END ? maxWidth - trimmedWidth : 0;
			for (Object[] word : words) {
				final String text = (String) word[0];
				final Style style = (Style) word[1];
				final float left = x + shift + (Float) word[2];
				box.ops.add(new Op() {
					@Override
					public void draw(PDPageContentStream out, float top, float pageHeight) throws IOException {
						float y = pageHeight - top - baseline;
						out.beginText();
						out.setFont(style.font, style.size);
						out.setNonStrokingColor(style.color);
						out.newLineAtOffset(left, y);
						out.showText(text);
						out.endText();
						if (style.underline) {
							out.setStrokingColor(style.color);
							out.setLineWidth(style.size / 18);
							out.moveTo(left, y - style.size / 8);
							out.lineTo(left + style.font.getStringWidth(text) / 1000 * style.size, y - style.size / 8);
							out.stroke();
						}
					}
				});
			}
			boxes.add(box);
			words.clear();
			width = trimmedWidth = size = 0;
		}
	}

	private void paragraph(Paragraph p, float x, float width, List<Box> boxes) throws IOException {
		CTPPr pPr = p.pPr;
		float[] spacing = { 0, 0 };
		STJc.Enum align = null;
		if (pPr != null) {
			if (pPr.isSetPageBreakBefore() && POIXMLUnits.parseOnOff(pPr.getPageBreakBefore())) {
				boxes.add(pageBreak());
			}
			if (pPr.isSetSpacing()) {
				spacing[0] = number(pPr.getSpacing().getBefore(), 0) / 20;
				spacing[1] = number(pPr.getSpacing().getAfter(), 0) / 20;
			}
			align = pPr.isSetJc() ? pPr.getJc().getVal() : null;
		}
		Line line = new Line();
		StringBuilder word = new StringBuilder();
		Style style = null;
		Deque<Boolean> inCode = new ArrayDeque<Boolean>();
		int codes = 0;
		for (Node n : p.children) {
			int type = n.getNodeType();
			if (type == Node.FIELD_START) {
				inCode.push(true);
				codes++;
			} else if (type == Node.FIELD_SEPARATOR && !inCode.isEmpty()) {
				codes -= inCode.pop() ? 1 : 0;
				inCode.push(false);
			} else if (type == Node.FIELD_END && !inCode.isEmpty()) {
				codes -= inCode.pop() ? 1 : 0;
			} else if (type == Node.RUN && codes == 0 && !hidden(((Run) n).rPr)) {
				style = style(((Run) n).rPr);
				for (char ch : ((Run) n).text.toCharArray()) {
					if (ch == '\u000b' || ch == '\n' || ch == '\r' || ch == '\f') {
						line.add(word.toString(), style, width, boxes, x, align, spacing);
						word.setLength(0);
						line.size = line.size == 0 ? style.size : line.size;
						line.end(boxes, x, width, align, spacing);
						if (ch == '\f') {
							boxes.add(pageBreak());
						}
					} else if (ch == ' ' || ch == '\t') {
						word.append(ch == '\t' ? "    " : " ");
					} else {
						if (word.length() > 0 && word.charAt(word.length() - 1) == ' ') {
							line.add(word.toString(), style, width, boxes, x, align, spacing);
							word.setLength(0);
						}
						word.append(ch);
					}
				}
				line.add(word.toString(), style, width, boxes, x, align, spacing);
				word.setLength(0);
			}
		}
		if (line.size == 0) {
			line.size = style == null ? DEFAULT_SIZE : style.size;
		}
		line.end(boxes, x, width, align, spacing);
		boxes.get(boxes.size() - 1).height += spacing[1];
	}

	private static Box pageBreak() {
		Box box = new Box();
		box.pageBreak = true;
		return box;
	}

	/** Each row is one box; cells are padded, and framed when the table has borders or a style. */
	private void table(Table t, float x, float width, List<Box> boxes) throws IOException {
		boolean framed = t.tblPr != null && (t.tblPr.isSetTblBorders() || t.tblPr.isSetTblStyle());
		for (Node r : t.children) {
			if (!(r instanceof Row)) {
				continue;
			}
			List<Cell> cells = new ArrayList<Cell>();
			for (Node c : ((Row) r).children) {
				if (c instanceof Cell) {
					cells.add((Cell) c);
				}
			}
			final float[] widths = widths(cells, width);
			final Box row = new Box();
			float left = x;
			for (int i = 0; i < cells.size(); i++) {
				float[] pad = padding(cells.get(i).tcPr);
				float y = pad[0];
				for (Box b : blocks(cells.get(i).children, left + pad[1], widths[i] - pad[1] - pad[3])) {
					final float dy = y;
					for (final Op op : b.ops) {
						row.ops.add(new Op() {
							@Override
							public void draw(PDPageContentStream out, float top, float pageHeight) throws IOException {
								op.draw(out, top + dy, pageHeight);
							}
						});
					}
					y += b.height;
				}
				row.height = Math.max(row.height, y + pad[2]);
				left += widths[i];
			}
			if (framed) {
				final float start = x;
				row.ops.add(new Op() {
					@Override
					public void draw(PDPageContentStream out, float top, float pageHeight) throws IOException {
						out.setStrokingColor(Color.GRAY);
						out.setLineWidth(0.5f);
						float left = start;
						for (float w : widths) {
							out.addRect(left, pageHeight - top - row.height, w, row.height);
							left += w;
						}
						out.stroke();
					}
				});
			}
			boxes.add(row);
		}
	}

	/** Cell widths from their w:tcW (twips or percent); the others share what is left; all fit the width. */
	private static float[] widths(List<Cell> cells, float width) {
		float[] widths = new float[cells.size()];
		float fixed = 0;
		int free = 0;
		for (int i = 0; i < widths.length; i++) {
			CTTcPr tcPr = cells.get(i).tcPr;
			CTTblWidth w = tcPr != null && tcPr.isSetTcW() ? tcPr.getTcW() : null;
			if (w != null && w.getType() == STTblWidth.DXA) {
				widths[i] = number(w.getW(), 0) / 20;
			} else if (w != null && w.getType() == STTblWidth.PCT) {
				String value = String.valueOf(w.getW());
				widths[i] = value.endsWith("%") ? number(value, 0) / 100 * width : number(value, 0) / 5000 * width;
			}
			if (widths[i] > 0) {
				fixed += widths[i];
			} else {
				free++;
			}
		}
		float total = 0;
		for (int i = 0; i < widths.length; i++) {
			if (widths[i] <= 0) {
				widths[i] = fixed < width ? (width - fixed) / free : width / widths.length;
			}
			total += widths[i];
		}
		for (int i = 0; i < widths.length && total > width; i++) {
			widths[i] = widths[i] * width / total;
		}
		return widths;
	}

	/** Top, left, bottom, right padding in points. */
	private static float[] padding(CTTcPr tcPr) {
		float[] pad = { 0, 5.4f, 0, 5.4f };
		CTTcMar m = tcPr != null && tcPr.isSetTcMar() ? tcPr.getTcMar() : null;
		if (m != null) {
			CTTblWidth[] sides = { m.getTop(), m.getLeft(), m.getBottom(), m.getRight() };
			for (int i = 0; i < 4; i++) {
				if (sides[i] != null && sides[i].getType() == STTblWidth.DXA) {
					pad[i] = number(sides[i].getW(), 0) / 20;
				}
			}
		}
		return pad;
	}

	private static boolean hidden(CTRPr rPr) {
		return rPr != null && rPr.sizeOfVanishArray() > 0 && POIXMLUnits.parseOnOff(rPr.getVanishArray(0));
	}

	private static Style style(CTRPr rPr) {
		Style style = new Style();
		if (rPr != null) {
			boolean bold = rPr.sizeOfBArray() > 0 && POIXMLUnits.parseOnOff(rPr.getBArray(0));
			boolean italic = rPr.sizeOfIArray() > 0 && POIXMLUnits.parseOnOff(rPr.getIArray(0));
			style.font = FONTS[(bold ? 1 : 0) + (italic ? 2 : 0)];
			if (rPr.sizeOfSzArray() > 0) {
				style.size = number(rPr.getSzArray(0).getVal(), DEFAULT_SIZE * 2) / 2;
			}
			style.underline = rPr.sizeOfUArray() > 0 && rPr.getUArray(0).getVal() != STUnderline.NONE;
			Object color = rPr.sizeOfColorArray() > 0 ? rPr.getColorArray(0).getVal() : null;
			if (color instanceof byte[] && ((byte[]) color).length == 3) {
				byte[] rgb = (byte[]) color;
				style.color = new Color(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
			} else if (color != null && String.valueOf(color).matches("[0-9A-Fa-f]{6}")) {
				style.color = new Color(Integer.parseInt(String.valueOf(color), 16));
			}
		}
		return style;
	}

	/** The number a measure starts with (a count of twips, half-points, ...), or the default. */
	private static float number(Object value, float defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		String text = value == null ? "" : value.toString().replaceFirst("^(-?[0-9.]+).*$", "$1");
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Characters the standard PDF fonts cannot show become '?'. */
	private static String printable(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (char ch : text.toCharArray()) {
			out.append(ENCODABLE.computeIfAbsent(ch, PdfLayout::encodable) ? ch : '?');
		}
		return out.toString();
	}

	private static boolean encodable(char ch) {
		try {
			FONTS[0].encode(String.valueOf(ch));
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}
}
