// Stand-in for Aspose.Words' BookmarkCollection: the bookmarks of a range, looked up by name.
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;

public class BookmarkCollection {
	private final Node node;

	BookmarkCollection(Node node) {
		this.node = node;
	}

	/** The bookmark of that name (not case-sensitive), or null. */
	public Bookmark get(String bookmarkName) {
		List<Node> nodes = new ArrayList<Node>();
		if (node instanceof CompositeNode) {
			((CompositeNode) node).collect(Node.XML, true, nodes);
		}
		for (Node n : nodes) {
			XmlNode x = (XmlNode) n;
			if (x.xml instanceof CTBookmark && "bookmarkStart".equals(x.name.getLocalPart())
					&& bookmarkName.equalsIgnoreCase(((CTBookmark) x.xml).getName())) {
				return new Bookmark(x);
			}
		}
		return null;
	}
}
