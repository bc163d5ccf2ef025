// Stand-in for JPedal's PdfDecoder: opens a PDF and renders its pages to images, with Apache PDFBox.
package org.jpedal;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jpedal.exception.PdfException;

public class PdfDecoder {
	/** The PDF opened, kept whole: each rendering reads it again, so nothing stays open. */
	private byte[] pdf;
	private float dpi = 72;

	/** The callers pass true; this decoder always renders, whatever the flag. */
	public PdfDecoder(boolean render) {
	}

	/** Renders at 144 dpi instead of 72, for sharper reduced images. */
	public void useHiResScreenDisplay(boolean hiRes) {
		dpi = hiRes ? 144 : 72;
	}

	/** Reads the whole stream (left open). The callers pass false as the flag, which changes nothing here. */
	public void openPdfFileFromInputStream(InputStream is, boolean flag) throws PdfException {
		try {
			open(is.readAllBytes());
		} catch (IOException e) {
			throw new PdfException("cannot read the PDF", e);
		}
	}

	public void openPdfFile(String fileName) throws PdfException {
		try {
			open(Files.readAllBytes(Paths.get(fileName)));
		} catch (IOException e) {
			throw new PdfException("cannot read " + fileName, e);
		}
	}

	/** Checks that the bytes are a PDF before keeping them. */
	private void open(byte[] data) throws IOException {
		Loader.loadPDF(data).close();
		pdf = data;
	}

	/** Forgets the PDF opened. */
	public void closePdfFile() {
		pdf = null;
	}

	/** Renders a page, numbered from 1, on a white background. */
	public BufferedImage getPageAsImage(int pageNumber) throws PdfException {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			return new PDFRenderer(document).renderImageWithDPI(pageNumber - 1, dpi, ImageType.RGB);
		} catch (IOException e) {
			throw new PdfException("cannot render page " + pageNumber, e);
		}
	}
}
