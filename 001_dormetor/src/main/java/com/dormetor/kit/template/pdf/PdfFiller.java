package com.dormetor.kit.template.pdf;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * Fills AcroForm fields of an existing PDF; values are only collected until write applies them.
 */
public class PdfFiller {
	private File						pdfFile;
	private PdfReader					reader;
	private AcroFields					form;
	private HashMap<String, String>	values;

	/**
	 * Open a PDF file
	 * 
	 * @param pdfFile is the PDF file
	 * @throws Exception
	 */
	public PdfFiller(File pdfFile) throws Exception {
		this.pdfFile = pdfFile;
		FileInputStream in = new FileInputStream(pdfFile);
		try {
			reader = new PdfReader(in);
		} finally {
			in.close();
		}
		form = reader.getAcroFields();
		values = new HashMap<String, String>();
	}

	/**
	 * Fill all fields of PDF file with fields Ids
	 * 
	 * @throws Exception
	 */
	public void fillFieldsWithIds() throws Exception {
		// Each field gets its own name as its value, which shows where every field sits on the
		// output.
		for (String field : form.getFields().keySet()) {
			setValue(field, field);
		}
	}

	/**
	 * Get all fields names
	 * 
	 * @return
	 */
	public Set<String> getFields() {
		return form.getFields().keySet();
	}

	/**
	 * Set the value of a specific field
	 * 
	 * @param field
	 * @param value
	 * @throws Exception
	 */
	public void setValue(String field, String value) throws Exception {
		// A later value for the same field replaces the earlier one; names are not checked against
		// the form before write.
		values.put(field, value);
	}

	/**
	 * Write changements in file
	 * 
	 * @param output
	 * @throws Exception
	 */
	public void write(File output) throws Exception {
		FileOutputStream outputStream = new FileOutputStream(output);
		PdfStamper stamper = new PdfStamper(reader, outputStream);
		AcroFields acro = stamper.getAcroFields();
		for (String field : values.keySet()) {
			acro.setField(field, values.get(field));
		}
		stamper.close();
		// The reader is closed here, so one instance can write only once.
		reader.close();
	}
}
