// Stand-in for Aspose.Words' PdfSaveOptions: which pages Document.save writes to a PDF (first page index
// from 0, and how many; all pages by default).
package com.aspose.words;

public class PdfSaveOptions {
	int pageIndex = 0;
	int pageCount = Integer.MAX_VALUE;

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
}
