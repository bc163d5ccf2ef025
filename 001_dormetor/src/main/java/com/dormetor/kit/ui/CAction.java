/*
 * Base type for a UI action, run through doAction with a context.
 */
package com.dormetor.kit.ui;

public abstract class CAction {
	
	private String id;
	private String icon;
	private int min;
	private int max;
	private String name;
	private String description;

	public abstract void doAction(CContext context);
}
