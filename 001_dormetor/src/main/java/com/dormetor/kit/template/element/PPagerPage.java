/*
 * Holds the title, icon and parent-page name of one pager page. PPager passes them to the writer's
 * openPage before it writes the page itself.
 */
package com.dormetor.kit.template.element;

public class PPagerPage extends PElement {

	private String title;
	private String icon;
	private String parent;

	public PPagerPage(String title, String icon, String parent) {
		this.title = title;
		this.icon = icon;
		this.parent = parent;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public String getParentPage() {
		return parent;
	}
	
	public String toString() {
		return "<PPagerPage title="+title+" icon="+icon+" parent="+parent+">";
	}
}
