package com.dormetor.kit.model;

/**
 * A tab of a class edit view, grouping the fields whose tab is its name. A tab may sit inside a
 * parent tab and show an icon.
 */
public class CTab {

	private String name;
	private String parent;
	private String icon;

	public CTab(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
