// Stand-in for the Aspose.Words type that DocumentBuilder.getPageSetup() returns: the page settings of the
// section the builder is in. The callers only ask for it; the settings stay those the section was read with.
package com.aspose.words;

public class PageSetup {
	final Section section;

	PageSetup(Section section) {
		this.section = section;
	}
}
