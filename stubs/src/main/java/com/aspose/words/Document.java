// Stand-in for Aspose.Words' Document: a Word document read with Apache POI (.docx with XWPF, .doc with
// HWPF) into a tree of sections, paragraphs, tables, runs and field characters. Saving writes the tree
// back as .docx into a copy of the package read (styles, numbering, headers, footers and pictures kept),
// or lays it out as a PDF with Apache PDFBox (see PdfLayout).
package com.aspose.words;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class Document extends CompositeNode {
	/** The .docx package the body is written back into. */
	final byte[] pkg;
	private MailMerge mailMerge;
	private MailMergeSettings mailMergeSettings = new MailMergeSettings();

	/** A blank document: one section holding one empty paragraph. */
	public Document() throws Exception {
		super(null);
		pkg = blankPackage();
		Section section = new Section(this);
		appendChild(section);
		section.appendChild(new Paragraph(this));
	}

	/** Reads a .docx or a .doc; anything else, or a damaged file, throws FileCorruptedException. */
	public Document(InputStream stream) throws Exception {
		super(null);
		pkg = WordReader.read(this, stream.readAllBytes());
	}

	static byte[] blankPackage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XWPFDocument blank = new XWPFDocument()) {
			blank.write(out);
		}
		return out.toByteArray();
	}

	@Override
	public int getNodeType() {
		return DOCUMENT;
	}

	@Override
	public Document getDocument() {
		return this;
	}

	@Override
	Node copy(boolean deep) {
		throw new UnsupportedOperationException("a whole document is not cloned");
	}

	public MailMerge getMailMerge() {
		if (mailMerge == null) {
			mailMerge = new MailMerge(this);
		}
		return mailMerge;
	}

	public MailMergeSettings getMailMergeSettings() {
		return mailMergeSettings;
	}

	public void setMailMergeSettings(MailMergeSettings mailMergeSettings) {
		this.mailMergeSettings = mailMergeSettings;
	}

	/** The number of pages of the PDF layout. */
	public int getPageCount() throws Exception {
		return new PdfLayout(this).pageCount();
	}

	/**
	 * SaveFormat.DOC is the only format taken. POI cannot write the binary .doc format, so the content is
	 * written as Office Open XML (.docx), which Word and LibreOffice open whatever the file name.
	 */
	public void save(OutputStream stream, int saveFormat) throws Exception {
		if (saveFormat != SaveFormat.DOC) {
			throw new IllegalArgumentException("unknown save format " + saveFormat);
		}
		WordWriter.write(this, stream);
	}

	/** A name ending in .pdf saves every page as PDF; any other name saves as in save(stream, DOC). */
	public void save(String fileName) throws Exception {
		if (fileName.toLowerCase().endsWith(".pdf")) {
			save(fileName, new PdfSaveOptions());
		} else {
			try (OutputStream out = new FileOutputStream(fileName)) {
				save(out, SaveFormat.DOC);
			}
		}
	}

	public void save(String fileName, PdfSaveOptions saveOptions) throws Exception {
		new PdfLayout(this).save(fileName, saveOptions.pageIndex, saveOptions.pageCount);
	}
}
