/*
 * Base for an action tied to a model class: it holds an id, display name, tip, icon, shortcut keys
 * and primary, locale-only and available flags, and subclasses supply doAction. isEnabled compares
 * the number of objects in a CActionContext with the min and max argument counts. Every
 * constructor chains to the id-only one, which sets the name to the id and makes the action
 * primary and available.
 */
package com.dormetor.kit.model;

import java.util.ArrayList;
import java.util.List;

public abstract class CAction {
	public static final String PACKAGE = "com.dormetor.kit.action";
	protected String id;
	protected CClass cclass;
	private String icon;
	protected String name;
	protected String tip;
	protected List<String> shortcutKeys;
	private boolean primary;
	private boolean localeOnly;
	private boolean available;
	
	/**
	 * Bounds on how many selected objects the action accepts; the default of 1 and 1 means exactly
	 * one.
	 */
	protected int min = 1;
	protected int max = 1;
	
	public CAction(String id, String name, String icon) {
		this(id, name, icon, true);
	}
	
	public CAction(String id, String icon, boolean primary) {
		this(id, id, icon, primary);
	}
	
	/**
	 * The tip starts as a copy of the name.
	 */
	public CAction(String id, String name, String icon, boolean primary) {
		this(id);
		setName(name);
		setTip(name);
		setIcon(icon);
		setPrimary(primary);
		localeOnly = false;
	}
	
	public CAction(String id, String icon) {
		this(id);
		setIcon(icon);
	}
	
	public CAction(String id) {
		this.id = id;
		setName(id);
		primary = true;
		available = true;
	}
	
	public void setCClass(CClass cclass) {
		this.cclass = cclass;
	}
	
	public CClass getCClass() {
		return cclass;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public int getMinArgs() {
		return min;
	}
	
	public void setMinArgs(int min) {
		this.min = min;
	}
	
	public int getMaxArgs() {
		return max;
	}
	
	public void setMaxArgs(int max) {
		this.max = max;
	}

	public boolean isEnabled(CActionContext ac) {
		// A context with a null list counts as an empty selection.
		int selectionSize = ac.getContext()!=null?ac.getContext().size():0;
		
		// Only -1 for both bounds removes the check. With min 1 and max 3, two selected objects
		// pass and zero fail; with max -1 and min 1, no size can pass.
		if (min == -1 && max == -1)
			return true;
		if (selectionSize >= min && selectionSize <= max)
			return true;
		
		return false;
	}
	
	public String getName() {
		return name;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setTip(String tip) {
		this.tip = tip;
	}
	
	public String getTip() {
		return tip;
	}
	
	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
	
	public boolean isPrimary() {
		return primary;
	}

	public void addShortcutKey(String shortcutKey) {
		// The list is created lazily, so getShortcutKeys returns null until a key has been added.
		if (shortcutKeys == null)
			shortcutKeys = new ArrayList<String>();
		shortcutKeys.add(shortcutKey);
	}
	
	public List<String> getShortcutKeys() {
		return shortcutKeys;
	}

	public boolean isLocaleOnly() {
		return localeOnly;
	}

	public void setLocaleOnly(boolean localeOnly) {
		this.localeOnly = localeOnly;
	}
	
	public void setAvailable(boolean available) {
		this.available = available;
	}
	
	public boolean isAvailable() {
		return available;
	}
	
	public abstract void doAction(CActionContext ac) throws RuntimeException;
}
