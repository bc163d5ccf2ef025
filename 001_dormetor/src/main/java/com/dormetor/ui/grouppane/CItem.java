/*
 * Describes one group-pane entry: a CGroup holding either a ready view component or a class that
 * getView instantiates on first call. A freshly built view that is a CBindableGroupPaneView is
 * bound to this item, and the view's badge is adopted while none is set. The real icon comes from
 * the constructor or from Resources using getIcon(); the gray icon is derived from it and cached
 * until setRealIcon. Context actions and properties are created on first use.
 */
package com.dormetor.ui.grouppane;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CGroup;
import com.dormetor.ui.DndManager;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.Component;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/** group item with a lazily created view
 *  
 */
public class CItem extends CGroup {
	
	/**
	 * When non-null and no view exists yet, getView instantiates this class reflectively.
	 */
	private Class clazz;
	private Component view;
	private List<Action> contextActions;
	protected Icon realIcon;
	private Icon grayIcon;
	private DndManager.DropAction dropAction;
	private Badge badge;
	private HashMap<String, Object> properties;
	
	public CItem(String name, Component view) {
		this(name, null, view);
	}
	public CItem(String name, Icon icon, Component view) {
		this(name, icon, null, view);
	}
	public CItem(String name, Icon icon, Class clazz) {
		this(name, icon, clazz, null, (Action[])null);
	}
	public CItem(String name, Icon icon, Class clazz, Action... contextActions) {
		this(name, icon, clazz, null, contextActions);
	}
	
	public CItem(String name, Icon icon, Class clazz, Component view) {
		this(name, icon, clazz, view, (Action[])null);
	}
	public CItem(String name, Icon icon, Class clazz, Component view, Action... contextActions) {
		super(name);
		this.clazz = clazz;
		this.view = view;
		this.realIcon = icon;
		setEditable(false);
		if(contextActions!=null) {
			for(Action action : contextActions) {
				addContextAction(action);
			}
		}
	}
	
	public Component getAuxPanel() {
		if(view instanceof CGroupPaneView) {
			return ((CGroupPaneView)view).getRightPanel();
		}
		return null;
	}
	
	public boolean isViewCreated() {
		// True only when both a class and a built view exist, so an item given just a view reports
		// false.
		if(clazz!=null && view!=null) return true;
		return false;
	}

	
	public Component getView() {
		try {
			if(view==null && clazz!=null) {
				// The class needs an accessible no-argument constructor; any failure, including a
				// failed cast, is rethrown as CException.
				view = (Component)clazz.newInstance();
				if(view instanceof CBindableGroupPaneView) {
					((CBindableGroupPaneView)view).bindGroup(this);
				}
			}
			// A badge set earlier through setBadge is kept, since the view's badge is read only
			// while none is set.
			if(view instanceof CGroupPaneView && ((badge==null))) {
			    badge = ((CGroupPaneView)view).getBadge();
			}
		} catch(Exception e) {
			throw new CException("cannot instanciate "+clazz, e);
		}
		return view;
	}

	public Badge getBadge() {
	    return badge;
	}
	
	public void setBadge(Badge badge) {
	    this.badge = badge;
	}
	
	
	public void addContextAction(Action action) {
		addContextAction(action, -1);
	}
	
	public void addContextAction(Action action, int pos) {
		if(contextActions==null)
			contextActions = new ArrayList<Action>();
		// -1 appends; any other position goes to List.add(index, action), which throws for an
		// index outside 0 to size.
		if(pos==-1) {
			contextActions.add(action);
		} else {
			contextActions.add(pos, action);
		}
	}
	
	public List<Action> getContextActions() {
		return contextActions;
	}
	
	public void setRealIcon(Icon icon) {
		realIcon = icon;
		// Clearing the cached gray icon makes getGrayIcon rebuild it from the new icon.
		grayIcon = null;
	}
	public Icon getRealIcon() {
		if(realIcon==null && getIcon()!=null) {
			realIcon = Resources.getIcon(getIcon());
		}
		return realIcon;
	}
	
	public boolean isLink() {
		return false;
	}
	
	public Icon getGrayIcon() {
		if(grayIcon==null) {
			// Called to fill realIcon; the cast below requires that icon to be an ImageIcon.
			getRealIcon();
			if(realIcon!=null) {
				Image img = ((ImageIcon)realIcon).getImage();
				grayIcon = new ImageIcon(UIUtilities.createGrayImage(img));
			}
		}
		return grayIcon;
	}

	public void groupSelected() {
	  
	}
	
	public DataFlavor[] getSupportedDataFlavors() {
		return (dropAction!=null?dropAction.getSupportedDataFlavors():null);
	}
	
	public void drop(Object obj) {
		System.out.println("drop !");
		dropAction.drop(this, obj);
	}
	public boolean hasView() {
		// True when either a view or a class is present, whereas isViewCreated needs both.
		if(view==null && clazz==null) return false;
		return true;
	}
	
	public void setDropAction(DndManager.DropAction dropAction) {
		this.dropAction = dropAction;
	}
	
	public void setProperty(String property, Object val) {
	    if(properties==null) {
	        properties = new HashMap<String, Object>();
	    }
	    properties.put(property, val);
	}
	
	public Object getProperty(String property) {
	    return properties!=null?properties.get(property):null;
	}
}
