// Stand-in for the Aspose.Words type that Node.getParentNode() returns (callers call insertAfter on it):
// a node with children (document, section, paragraph, table, row, cell).
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeNode extends Node {
	final List<Node> children = new ArrayList<Node>();

	CompositeNode(Document document) {
		super(document);
	}

	public void appendChild(Node newChild) {
		insert(children.size(), newChild);
	}

	/** Inserts newChild just after refChild, or first when refChild is null. */
	public void insertAfter(Node newChild, Node refChild) {
		newChild.remove();
		insert(refChild == null ? 0 : refChild.index() + 1, newChild);
	}

	public Node getLastChild() {
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	/** The children (or all descendants when isDeep) of one node type, looked up again on each use. */
	public NodeCollection getChildNodes(int nodeType, boolean isDeep) {
		return new NodeCollection(this, nodeType, isDeep);
	}

	@Override
	public String getText() {
		StringBuilder text = new StringBuilder();
		for (Node n : children) {
			text.append(n.getText());
		}
		return text.toString();
	}

	void insert(int index, Node node) {
		node.remove();
		children.add(index, node);
		node.parent = this;
	}

	void collect(int nodeType, boolean deep, List<Node> out) {
		for (Node n : children) {
			if (n.getNodeType() == nodeType) {
				out.add(n);
			}
			if (deep && n instanceof CompositeNode) {
				((CompositeNode) n).collect(nodeType, true, out);
			}
		}
	}

	<T extends CompositeNode> T copyChildren(T copy, boolean deep) {
		if (deep) {
			for (Node n : children) {
				copy.appendChild(n.copy(true));
			}
		}
		return copy;
	}
}
