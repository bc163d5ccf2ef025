// Stand-in for Aspose.Words' NodeCollection: the children or descendants of a node that have one node
// type, looked up again on each call so it follows later changes of the tree.
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

public class NodeCollection {
	private final CompositeNode container;
	private final int nodeType;
	private final boolean deep;

	NodeCollection(CompositeNode container, int nodeType, boolean deep) {
		this.container = container;
		this.nodeType = nodeType;
		this.deep = deep;
	}

	private List<Node> nodes() {
		List<Node> nodes = new ArrayList<Node>();
		container.collect(nodeType, deep, nodes);
		return nodes;
	}

	public int getCount() {
		return nodes().size();
	}

	public Node get(int index) {
		return nodes().get(index);
	}

	/** Appends the node to the container (rows to a table, cells to a row). */
	public void add(Node node) {
		container.appendChild(node);
	}
}
