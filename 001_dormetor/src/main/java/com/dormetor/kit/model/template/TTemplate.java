/*
 * Root of a template tree, bound to the class its fields are resolved against, with an optional
 * list of action ids. Writing produces a ctemplate element tagged with the class id, the children
 * in order, and then an actions block.
 */
package com.dormetor.kit.model.template;

import com.dormetor.kit.model.CClass;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class TTemplate extends TElement {
	/**
	 * Package-visible so that TElement.getTemplateCClass can read it from the root without a
	 * getter.
	 */
	CClass cclass;
	private List<TAction> actions;
	public TTemplate(CClass cclass) {
		this.cclass = cclass;
	}
	public CClass getCClass() {
		return cclass;
	}
	@Override
	public void write(XmlWriter xml) {
		xml.open("ctemplate", new XmlWriter.Attribute("cclass", cclass.getId()));
		writeChildren(xml);
		// The actions block is written only once addAction has been called, and it always follows
		// the children.
		if (actions != null) {
			xml.open("actions");
			for (TAction a : actions) {
				xml.addEmpty("action", new XmlWriter.Attribute("id", a.getId()));
			}
			xml.close("actions");
		}
		xml.close("ctemplate");
	}
	/**
	 * Actions keep the order in which they are added, and duplicates are kept.
	 */
	public void addAction(TAction action) {
		if (actions == null) {
			actions = new ArrayList<>();
		}
		actions.add(action);		
	}
}
