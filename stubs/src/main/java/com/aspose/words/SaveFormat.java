// Stand-in for Aspose.Words' SaveFormat: the format number callers pass to Document.save (CDocWriter saves
// its .doc file with 10).
package com.aspose.words;

public class SaveFormat {
	public static final int DOC = 10;
}
