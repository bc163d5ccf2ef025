/*
 * Renders a PElement's content into a borderless one-column table and places that table just above
 * the top margin line for a header, or just below the bottom margin line for a footer. The content
 * is written while the table sits on the writer's stack, and the stack is popped after the write.
 * draw rebuilds the table on every call at the page's inner width. getHeight builds it with no
 * document at a fixed width, only to measure it.
 */
package com.dormetor.kit.template.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPTable;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.element.PElement;
import com.dormetor.kit.template.style.CInsets;

public class BaseHeaderFooter implements HeaderFooter {

	private PElement	content;
	private CPdfWriter	writer;
	private boolean		isHeader;

	public BaseHeaderFooter(CPdfWriter writer, PElement content, boolean isHeader) {
		this.writer = writer;
		this.content = content;
		this.isHeader = isHeader;
	}

	private PdfPTable createFooter(CPdfWriter writer, Document document) throws Exception {
		// A single column with a relative width of 100 makes the content span the full table
		// width.
		PdfPTable table = new PdfPTable(new float[] { 100f });
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		// The table is on the writer's stack only while content.write runs.
		writer.getStack().push(table);
		content.write(writer, (CObject) null);
		writer.getStack().pop();
		table.setComplete(true);
		if (document != null) {
			CInsets margin = writer.getMargin();
			// The width is the page width between the margins, for example 595 - 36 - 36 = 523.
			table.setTotalWidth(document.getPageSize().getWidth() - margin.left - margin.right);
			writer.getWriter().flush();
		} else {
			// With no document the table gets a fixed width of 400, so getHeight can measure it.
			table.setTotalWidth(400);
		}
		return table;
	}

	@Override
	public void draw(CPdfWriter writer, Document document) {
		try {
			PdfPTable footer = createFooter(writer, document);
			if (isHeader) {
				// writeSelectedRows takes the table's top y, so lifting the table by its own
				// height puts its bottom edge on the top margin line.
				footer.writeSelectedRows(0, -1, document.left(), document.top() + footer.getTotalHeight(), writer.getWriter().getDirectContent());
			} else {
				System.out.println("bottom=" + document.bottom());
				// The table's top edge is placed on the bottom margin line, so the footer hangs
				// below it.
				footer.writeSelectedRows(0, -1, document.left(), document.bottom(), writer.getWriter().getDirectContent());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public float getHeight() {
		try {
			// The height is measured on the 400-wide table. If building the table throws, 0 is
			// returned.
			return createFooter(writer, null).getTotalHeight();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

}
