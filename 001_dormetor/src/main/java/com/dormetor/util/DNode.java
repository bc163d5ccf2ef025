/*
 * Wraps a DOM element for navigation by child tag name, starting from the root element of a parsed
 * XML file. Each lookup builds fresh wrappers around the element's current children. Dotted paths
 * resolve one level at a time, and the text helpers return the whole text content of the element
 * they find.
 */
package com.dormetor.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DNode {

	private Node node;

	public DNode(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// never resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(file);
		this.node = doc.getDocumentElement();
	}
	
	protected DNode(Node node) {
		this.node = node;
	}
	
	/**
	 * Removing from back to front keeps the indices still to be checked from shifting, and
	 * children() builds a new list on each call.
	 */
	public List<DNode> list(String name) {
		List<DNode> nodes = children();
		for (int i=nodes.size()-1 ; i>=0 ; i--) {
			if (!nodes.get(i).name().equals(name))
				nodes.remove(i);
		}
		return nodes;
	}
	
	public DNode get(String name) {
		if (!name.contains(".")) {
			List<DNode> list = list(name);
			// A name that matches no child or several children gives null, so with two <item>
			// children get("item") returns null. A dotted path then stays null at every later
			// step.
			return list.size() == 1 ? list.get(0) : null;
		}
		String[] splitted = name.split("\\.");
		DNode n = get(splitted[0]);
		for (int i=1 ; i<splitted.length ; i++) {
			if (n != null)
				n = n.get(splitted[i]);
		}
		return n;
	}

	public List<DNode> children() {
		List<DNode> nodes = new ArrayList<DNode>();
		NodeList list = this.node.getChildNodes();
		for (int i=0 ; i<list.getLength() ; i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
				nodes.add(new DNode(list.item(i)));
		}
		return nodes;
	}
	
	public String text() {
		return this.node.getTextContent();
	}

	public String text(String path) {
		DNode node = get(path);
		return node == null ? null : node.text();
	}
	
	public String name() {
		return this.node.getNodeName();
	}
	
	public DNode first() {
		List<DNode> children = children();
		return children.size() > 0 ? children.get(0) : null;
	}
	
	public String toString() {
		return new StringBuilder("[DNode name=").append(name()).append("]").toString();
	}
}
