// Stand-in for the Aspose.Words type that BookmarkCollection.get() returns: a bookmark found in a range
// (its w:bookmarkStart).
package com.aspose.words;

public class Bookmark {
	final XmlNode start;

	Bookmark(XmlNode start) {
		this.start = start;
	}
}
