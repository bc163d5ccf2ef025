/*
 * Static helpers for reading PDFs with iText. extractAttachment copies the files embedded in the
 * document's name tree into /tmp. extractImages walks the content of every page with a render
 * listener, collecting image bytes and recording any text it meets. convertToImage builds on
 * extractImages and returns the single image of a PDF that has no text.
 */
package com.dormetor.kit.template.pdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfImageObject;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.dormetor.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfUtils {

	/**
	 * @param oFile
	 */
	public static void extractAttachment(File oFile) throws FileNotFoundException, IOException {
		PdfReader oReader;
		// The input stream is closed once the reader is built; the reader itself is closed at the
		// end of the method.
		try (FileInputStream oIn = new FileInputStream(oFile)) {
			oReader = new PdfReader(oIn);
		}

		PdfDictionary catalog = oReader.getCatalog();
		// The Names dictionary and its EmbeddedFiles entry are optional; if either is absent,
		// nothing is written.
		PdfDictionary names = (PdfDictionary) PdfReader.getPdfObject(catalog.get(PdfName.NAMES));
		if (names != null) {
			PdfDictionary embeddedFiles = (PdfDictionary) PdfReader.getPdfObject(names.get(PdfName.EMBEDDEDFILES));
			if (embeddedFiles != null) {
				PdfArray filespecs = embeddedFiles.getAsArray(PdfName.NAMES);

				// entries alternate name / filespec, only the filespecs are read
				for (int i = 0; i < filespecs.size(); i++) {
					// This increment plus the loop's own step visit only the odd indexes: for [n0,
					// f0, n1, f1] the loop reads 1 and 3.
					i++;
					PdfDictionary filespec = filespecs.getAsDict(i);
					// Each key of the EF dictionary names an embedded stream, and the same key is
					// used to read the file name from the filespec.
					PdfDictionary refs = filespec.getAsDict(PdfName.EF);
					for (PdfName key : refs.getKeys()) {
						PRStream stream = (PRStream) PdfReader.getPdfObject(refs.getAsIndirectObject(key));

						// get the file
						String filename = filespec.getAsString(key).toString();
						byte[] attachedFileBytes = PdfReader.getStreamBytes(stream);
						// Only the last path segment of the stored name is kept, so every
						// attachment is written directly into /tmp, with accents then removed from
						// the path.
						String fname = "/tmp/" + new File(filename).getName();
						fname = Utilities.unaccent(fname);
						Utilities.writeBytesToFile(attachedFileBytes, new File(fname));
					}
				}
			}
		}
		oReader.close();
	}

	/**
	 * Extract from the PDF all images as a list of byte[]
	 * 
	 * @param filename
	 * @throws DocumentException
	 * @throws IOException
	 */
	public static void extractImages(String filename) throws IOException, DocumentException {
		try (FileInputStream is = new FileInputStream(new File(filename))) {
			extractImages(is);
		}
	}

	/**
	 * Transform the PDF into a list of byte[]
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static List<byte[]> extractImages(InputStream is) throws IOException, DocumentException {
		// A single pass records both text and images, so the text check below needs no second
		// parse.
		PdfReader reader = new PdfReader(is);
		final List<byte[]> images = new ArrayList<>();
		final List<String> texts = new ArrayList<>(); // in order to know if pdf
		// contains text
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		// Of the callbacks, only renderText and renderImage do any work.
		RenderListener listener = new RenderListener() {
			@Override
			public void beginTextBlock() {
			}

			@Override
			public void endTextBlock() {
			}

			@Override
			public void renderText(TextRenderInfo renderInfo) {
				texts.add(renderInfo.getText());
			}

			public void reset() {
			}

			@Override
			public void renderImage(ImageRenderInfo renderInfo) {
				try {
					PdfImageObject image = renderInfo.getImage();
					if (image == null) {
						return;
					}
					// The type is detected from the image bytes and becomes the file suffix; a
					// null type yields a ".null" suffix.
					String type = Utilities.getFileType(image.getStreamBytes());
					// Files are named by object number plus a unique suffix, so each rendered
					// image gets its own newly created file, removed when the program ends.
					File filename = File.createTempFile(String.format("Img%s_", renderInfo.getRef().getNumber()), "." + type);
					filename.deleteOnExit();
					FileOutputStream os = new FileOutputStream(filename);
					os.write(image.getStreamBytes());
					// Every image is written to a file, but only images whose type is recognised
					// are returned.
					if (type != null) {
						images.add(image.getStreamBytes());
					}
					os.flush();
					os.close();
				} catch (IOException e) {
					// An I/O error on one image is printed, and processing moves on to the next
					// image.
					System.out.println(e.getMessage());
				}
			}
		};
		// iText page numbers start at 1, so the loop runs from 1 through getNumberOfPages
		// inclusive.
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			parser.processContent(i, listener);
		}
		reader.close();
		// Text on any page makes the result null, so only text-free PDFs such as pure scans return
		// a list, possibly empty.
		if (texts.size() > 0) {
			return null;
		}
		return images;
	}

	/**
	 * Returns bytes only for a text-free PDF with exactly one recognised image; text or two images
	 * give null.
	 */
	public static byte[] convertToImage(ByteArrayInputStream is) throws Exception {
		List<byte[]> images = extractImages(is);
		if (images != null && images.size() == 1) {
			return images.get(0);
		}
		return null;
	}

	public static void main(String[] args) {
		try {
			PdfUtils.extractImages("/Users/jdoe/Desktop/xxx753994497051810267120160311103023.pdf");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
