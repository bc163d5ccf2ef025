// Stand-in for JPedal's PdfException: a PDF could not be read or rendered by PdfDecoder.
package org.jpedal.exception;

public class PdfException extends Exception {
	private static final long serialVersionUID = 1L;

	public PdfException(String message, Throwable cause) {
		super(message, cause);
	}
}
