/*
 * Builds a two-column footer with the title on the left (70%) and "Page n /" on the right (30%),
 * drawn at the bottom margin. The writer's total page count template is stamped just after the
 * slash. Each draw builds a fresh table. getHeight builds one with no writer or document, which
 * gives page 1 and a width of 400.
 */
package com.dormetor.kit.template.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPTable;

public class SimpleFooter extends PdfPTable implements HeaderFooter {

	private Font	font;
	private String	title;

	public SimpleFooter(String title, Font font) {
		super(2);
		this.title = title;
		this.font = font;
	}

	@Override
	public void draw(CPdfWriter writer, Document document) {
		PdfPTable footer = createFooter(writer, document);
		// Rows 0 to 1 means only the single row is written, with its top at the bottom margin
		// line.
		footer.writeSelectedRows(0, 1, document.left(), document.bottom(), writer.getWriter().getDirectContent());
	}

	private PdfPTable createFooter(CPdfWriter writer, Document document) {
		PdfPTable footer = new PdfPTable(2);
		try {
			footer.setWidths(new float[] { 70, 30 });
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		// The default cell is copied into each added cell, so both cells get a top rule.
		footer.getDefaultCell().setBorder(Rectangle.TOP);
		footer.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
		footer.addCell(new Phrase(title, font));
		// Alignment is changed after the title cell is added, so only the page cell is
		// right-aligned.
		footer.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
		// One digit width at the font size; at 10pt a "0" of about 5.6pt gives about 22pt of
		// padding, room left for the total count.
		float rightSpace = font.getBaseFont().getWidthPoint("0", font.getSize());
		footer.getDefaultCell().setPaddingRight(rightSpace * 4);
		// With no writer, page 1 stands in for measuring, so the height matches a real footer's
		// one line.
		footer.addCell(new Phrase(String.format("Page %d /", writer != null ? writer.getWriter().getPageNumber() : 1), font));
		footer.setComplete(true);
		if (document != null) {
			// The template's x lies three digit widths inside the table's right edge, inside the
			// four-digit padding; its y sits above the bottom margin by the border, spacing and
			// padding.
			footer.setTotalWidth(document.right() - document.left());
			// the total page count template is placed right after "Page n /"
			writer.getWriter().getDirectContent().addTemplate(writer.getTotalPageNumberTemplate(),
					writer.getMargin().left + footer.getTotalWidth() - rightSpace * 3,
					writer.getMargin().bottom + footer.getDefaultCell().getBorderWidthBottom() + footer.spacingAfter() + footer.getDefaultCell().getPaddingBottom());
		} else {
			// A width of 400 is used only for measuring the height.
			footer.setTotalWidth(400);
		}
		return footer;
	}

	@Override
	public float getHeight() {
		return createFooter(null, null).getTotalHeight();
	}

}
