/*
 * Base node of the template tree that TTemplate, TBox, TForm, TSection, TField and TText build on.
 * Each node keeps a lazily created child list and a back link to its parent, which insert and
 * remove keep in step. Writing is recursive: a subclass's write opens its own XML element, calls
 * writeChildren, and closes it. Nodes that need the template's class climb the parent links to the
 * root, which must be a TTemplate.
 */
package com.dormetor.kit.model.template;

import com.dormetor.kit.model.CClass;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class TElement {
	public static enum Align {
		LEFT, CENTER, RIGHT, TOP, BOTTOM
	}
	public static enum Extend {
		NONE, VERTICAL, HORIZONTAL, BOTH
	}
	/**
	 * Package-visible so that insert and remove can set it directly on the child; it is null for a
	 * root or a detached node.
	 */
	TElement parent;
	public TElement getParent() {
		return parent;
	}
	private List<TElement> children;
	private Align align = Align.LEFT;
	private Extend extend = Extend.NONE;
	private String condition;
	/**
	 * Appends by inserting at the current size, which is 0 while no list exists yet.
	 */
	public void add(TElement child) {
		insert(child, size());
	}
	/**
	 * index must lie between 0 and size(). Only the new parent's list and the child's parent link
	 * change, so a child that already has a parent should be removed from it first.
	 */
	public void insert(TElement child, int index) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(index, child);
		child.parent = this;
	}
	/**
	 * The child must be present: indexOf gives -1 for a missing child, and remove(-1) then throws.
	 */
	public void remove(TElement child) {
		remove(children.indexOf(child));
	}
	public void remove(int index) {
		TElement child = children.remove(index);
		child.parent = null;
	}
	public int size() {
		return children == null ? 0 : children.size();
	}
	/**
	 * Returns the live list, or null when no child was ever added.
	 */
	public List<TElement> getChildren() {
		return children;
	}
	public TElement getChildAt(int index) {
		return children.get(index);
	}
	/**
	 * Subclasses must override this; calling the base version throws IllegalAccessError.
	 */
	public void write(XmlWriter xml) {
		throw new IllegalAccessError("write(XmlWriter xml) not implemented in " + getClass().getName() + ", subclass !");
	}
	protected void writeChildren(XmlWriter xml) {
		if (children != null) {
			for (TElement child : children) {
				child.write(xml);
			}
		}
	}
	/**
	 * Follows parent links up to the node with no parent, which may be this node itself.
	 */
	public TElement getRoot() {
		if (this.parent == null) {
			return this;
		} else return this.parent.getRoot();
	}
	/**
	 * The root must be a TTemplate; otherwise the cast throws ClassCastException.
	 */
	public CClass getTemplateCClass() {
		return ((TTemplate)getRoot()).cclass;
	}
}
