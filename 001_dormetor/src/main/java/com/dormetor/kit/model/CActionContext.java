/*
 * Bundles what an action works on: the view it was started from, an optional parent object and a
 * copy of the list of target objects. CAction.isEnabled counts this list to decide whether the
 * action applies.
 */
package com.dormetor.kit.model;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class CActionContext {
	private Component view;
	private CObject parent;
	private List<CObject> context;

	/**
	 * The parent is null, and the list always has one element, even when object is null.
	 */
	public CActionContext(Component view, CObject object) {
		List<CObject> list = new ArrayList<CObject>();
		list.add(object);
		init(view, null, list);
	}
	
	public CActionContext(Component view, CObject parent, List<CObject> list) {
		init(view, parent, list);
	}
	
	private void init(Component view, CObject parent, List<CObject> list) {
		this.view = view;
		this.parent = parent;
		// The list is copied, so later changes to the caller's list have no effect here. A null
		// list leaves context null, which isEnabled treats as zero objects.
		if (list != null)
			this.context = new ArrayList<CObject>(list);
	}
	
	public Component getView() {
		return view;
	}
	
	public List<CObject> getContext() {
		return context;
	}
	
	public CObject getParent() {
		return parent;
	}
}
