/*
 * Describes one tab: its normal and selected icons, name, tooltip and component, which is either
 * given directly or created from a class on first request. Search support is fixed at construction
 * by whether the component, or its class when no component is given, implements
 * SmartTabPane.Searchable. Search text is stored here so the pane can restore it on return, and it
 * is passed on when the component is Searchable.
 */
package com.dormetor.ui.look;

import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Definition of a view contained in a SmartTabPane
 */
public class SmartTabView{
	private Icon icon;
	private Icon selectedIcon;
	private String name;
	private String tip;
	private Component view;
	private String searchText;
	private boolean searchEnabled = true;
	private Class viewClass;
	/**
	 * The default class is JLabel, which is not Searchable, so search starts disabled.
	 */
	public SmartTabView(String icon, String name){
		this(icon, name, JLabel.class);
	}

	public SmartTabView(String icon, String name, Component view){
		this(icon, name, (Class)null, view);
	}

	public SmartTabView(String icon, String name, Class viewClass){
		this(icon, name, viewClass, null);
	}

	public SmartTabView(String icon, String name, String tip, Component view){
		this(icon, name, tip, null, view);
	}

	private SmartTabView(String icon, String name, Class viewClass, Component view){
		this(icon, name, null, viewClass, view);
	}

	public SmartTabView(String icon, String name, String tip, Class viewClass, Component view){
		setIcon(icon);
		this.name = name;
		this.tip = tip;
		this.viewClass = viewClass;
		this.view = view;
		
		// With no component, viewClass must be non-null, since isAssignableFrom is called on it.
		if (view == null){
			//for laziness
			searchEnabled = SmartTabPane.Searchable.class.isAssignableFrom(viewClass);
		} else {
			searchEnabled = view instanceof SmartTabPane.Searchable;
		}
	}
	
	public Icon getIcon(){
		return icon;
	}
	
	/**
	 * Loads base + ".png" and base + "Selected.png"; smallIcons is read on each call and, when
	 * set, scales both to 30 by 32.
	 */
	public void setIcon(String icon){
		if (SmartTabPane.smallIcons){
			this.icon = Resources.getScaledIcon(icon + ".png", 30, 32);
			selectedIcon = Resources.getScaledIcon(icon + "Selected.png", 30, 32);
		} else {
			this.icon = Resources.getIcon(icon + ".png");
			selectedIcon = Resources.getIcon(icon + "Selected.png");
		}
	}
	
	public void setSearchText(String text){
		this.searchText = text;
		if (view instanceof SmartTabPane.Searchable){
			((SmartTabPane.Searchable)view).setSearchText(text);
		}
	}

	public String getSearchText(){
		return searchText;
	}

	public Icon getSelectedIcon(){
		return selectedIcon;
	}
	
	public String getName(){
		return name;
	}
	
	public String getTip(){
		return tip;
	}
	
	/**
	 * The class is created with its no-argument constructor on first call; on failure the error is
	 * logged and null is returned, and a later call tries again.
	 */
	public Component getView(){
		if (view == null){
			try{
				view = (Component)viewClass.newInstance();
			}catch(Exception e){
				Log.error("view class " + this.viewClass + " not found", e);
			}
		}
		return view;
	}
	
	/**
	 * set whether the view can be searched/filtered
	 */
	public void setSearchEnabled(boolean enabled){
		this.searchEnabled = enabled;
	}

	public boolean isSearchEnabled(){
		return searchEnabled;
	}
	
	/**
	 * method notifying a view was displayed.
	 */
	public void viewDisplayed(){
		//do nothing by default
	}
}
