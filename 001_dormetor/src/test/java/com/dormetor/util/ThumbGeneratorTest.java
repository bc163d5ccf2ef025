/*
 * Writes a two-page PDF in memory with iText, a portrait A4 page with a large bold heading
 * followed by a landscape page. It turns the PDF into a PNG thumbnail 100 pixels high, then checks
 * the thumbnail's size and that its top holds dark pixels.
 */
package com.dormetor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The first page of a PDF attachment becomes its thumbnail.
 */
class ThumbGeneratorTest {

	@Test
	void theFirstPageOfAPdfBecomesAThumbnail() throws Exception {
		// a portrait first page and a landscape second one
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4);
		PdfWriter.getInstance(document, pdf);
		document.open();
		document.add(new Paragraph("FACTURE", new Font(Font.FontFamily.HELVETICA, 60, Font.BOLD)));
		document.setPageSize(PageSize.A4.rotate());
		document.newPage();
		document.add(new Paragraph("Conditions générales"));
		document.close();

		byte[] png = ThumbGenerator.createThumb(pdf.toByteArray(), 100);

		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(100, thumb.getHeight());
		// A4 is 595 by 842 points, so the portrait first page gives 100 × 595 / 842 ≈ 70.7,
		// rounded to 71; the landscape second page would give a wider image.
		assertEquals(71, thumb.getWidth(), "the proportions of the portrait first page");
		boolean ink = false;
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 71; x++)
				ink |= (thumb.getRGB(x, y) & 0xFF) < 200;
		assertTrue(ink, "the text at the top of the page");
	}
}
