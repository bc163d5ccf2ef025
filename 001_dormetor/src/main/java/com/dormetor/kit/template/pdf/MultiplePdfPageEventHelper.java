/*
 * Forwards iText page events to a list of helpers, calling each one in the order it was added.
 * Only the open, close, start-page and end-page events are forwarded; the other callbacks keep
 * PdfPageEventHelper's empty behaviour.
 */
package com.dormetor.kit.template.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.List;

public class MultiplePdfPageEventHelper extends PdfPageEventHelper {

	/**
	 * Duplicates are not filtered, so a helper added twice receives each event twice.
	 */
	private List<PdfPageEventHelper> helpers = new ArrayList<>();

	public MultiplePdfPageEventHelper() {
		super();
	}

	public void addPageHelper(PdfPageEventHelper helper) {
		helpers.add(helper);
	}

	@Override
	public void onOpenDocument(PdfWriter writer, Document document) {
		for (PdfPageEventHelper helper : helpers) {
			helper.onOpenDocument(writer, document);
		}
	}

	@Override
	public void onCloseDocument(PdfWriter writer, Document document) {
		for (PdfPageEventHelper helper : helpers) {
			helper.onCloseDocument(writer, document);
		}
	}

	@Override
	public void onStartPage(PdfWriter writer, Document document) {
		for (PdfPageEventHelper helper : helpers) {
			helper.onStartPage(writer, document);
		}
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		for (PdfPageEventHelper helper : helpers) {
			helper.onEndPage(writer, document);
		}
	}
}
