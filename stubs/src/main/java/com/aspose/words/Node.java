// Stand-in for Aspose.Words' Node: one node of the tree a Document is read into (sections, paragraphs,
// tables, runs, field characters), which Apache POI reads from and writes back to .docx.
package com.aspose.words;

public abstract class Node {
	static final int DOCUMENT = 1, SECTION = 2, TABLE = 3, ROW = 4, CELL = 5, PARAGRAPH = 6, RUN = 7, XML = 8;
	/** The field characters: the callers test these three numbers. */
	static final int FIELD_START = 16, FIELD_SEPARATOR = 17, FIELD_END = 18;

	final Document document;
	CompositeNode parent;

	Node(Document document) {
		this.document = document;
	}

	public abstract int getNodeType();

	public abstract String getText();

	/** Copies this node, with its children when deep. The copy has no parent. */
	abstract Node copy(boolean deep);

	public Node deepClone(boolean isCloneChildren) {
		return copy(isCloneChildren);
	}

	public CompositeNode getParentNode() {
		return parent;
	}

	public Node getNextSibling() {
		int i = parent == null ? -1 : index() + 1;
		return i > 0 && i < parent.children.size() ? parent.children.get(i) : null;
	}

	public Node getPreviousSibling() {
		int i = parent == null ? -1 : index() - 1;
		return i >= 0 ? parent.children.get(i) : null;
	}

	public void remove() {
		if (parent != null) {
			parent.children.remove(index());
			parent = null;
		}
	}

	public Range getRange() {
		return new Range(this);
	}

	public Document getDocument() {
		return document;
	}

	/** Position among the parent's children, by identity. */
	int index() {
		for (int i = 0; i < parent.children.size(); i++) {
			if (parent.children.get(i) == this) {
				return i;
			}
		}
		return -1;
	}
}
