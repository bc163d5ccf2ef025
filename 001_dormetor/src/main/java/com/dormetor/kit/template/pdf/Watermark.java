/*
 * The text's width at 60pt is computed once, when the watermark is built. drawWatermark uses it on
 * each call to center the text on the page diagonal.
 */
package com.dormetor.kit.template.pdf;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Draws a slanted text watermark centered on the current page of the PDF
 */
public class Watermark {

	private String	text;
	private float	width;
	private BaseFont	font;

	public Watermark(String text, BaseFont font) {
		this.text = text;
		this.font = font;
		// The width is measured at size 60, the same size set in drawWatermark, so the two numbers
		// must change together.
		width = font.getWidthPoint(text, 60);
	}

	public void drawWatermark(PdfWriter writer, Document document) {
		PdfContentByte content = writer.getDirectContent();
		// saveState and restoreState keep the colour, opacity and font from leaking into later
		// drawing.
		content.saveState();
		content.beginText();
		Rectangle rect = document.getPageSize();
		// The angle of the page diagonal; for A4, 595 by 842, atan(842/595) is about 54.7°.
		double angle = Math.atan(rect.getHeight() / rect.getWidth());
		// The matrix rotates the text by that angle, and the origin moves back by half of the
		// rotated text vector, so the text's midpoint lands on the page centre.
		content.setTextMatrix((float) Math.cos(angle), (float) Math.sin(angle), (float) Math.sin(angle) * -1, (float) Math.cos(angle),
				(rect.getWidth() - (float) Math.cos(angle) * width) / 2, (rect.getHeight() - (float) Math.sin(angle) * width) / 2);
		// The fill is light grey with alpha 50, and the graphics state below also sets a fill
		// opacity of 0.6.
		content.setColorFill(new BaseColor(200, 200, 200, 50));
		PdfGState gs = new PdfGState();
		gs.setFillOpacity(0.6f);
		content.setGState(gs);
		
		content.setFontAndSize(font, 60);
		content.showText(text);
		content.endText();
		content.restoreState();
	}
}
