// Stand-in for Aspose.Words' FileCorruptedException: the stream given to Document is neither a readable
// .docx nor a readable .doc.
package com.aspose.words;

public class FileCorruptedException extends Exception {
	private static final long serialVersionUID = 1L;

	FileCorruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
