/*
 * Writes a group of actions inside a div with the classes "actions hbox". Only actions whose
 * shouldPrint accepts the writer and objects are kept, and these are split into primary and
 * secondary lists. Primary actions come first. Secondary ones follow a toggle button inside a
 * nested div. Each action is rendered by a fresh HtmlAction.
 */
package com.dormetor.kit.template.html.view;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.element.PAction;
import com.dormetor.kit.template.html.CHtmlWriter;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class HtmlActions extends HtmlView {

	private CHtmlWriter writer;
	private List<PAction> actions;
	private List<CObject> objects;

	public HtmlActions(CHtmlWriter writer, List<PAction> actions, List<CObject> objects) { 
		this.writer = writer;
		this.actions = actions;
		this.objects = objects;
	}

	public void write(XmlWriter xml) {
		
		List<PAction> primaryActions = new ArrayList<PAction>();
		List<PAction> secondaryActions = new ArrayList<PAction>();
		for (PAction action : actions) {
			if (!action.shouldPrint(writer, objects))
				continue;
			if (action.isPrimary())
				primaryActions.add(action);
			else
				secondaryActions.add(action);
		}
		
		xml.open("div", new XmlWriter.Attribute("class", "actions hbox"));
		for (PAction action : primaryActions)
			writeAction(xml, action);
		// When no secondary action survives the filter, neither the "Actions supplémentaires"
		// button nor the nested div is written, so the outer div holds only primary actions.
		if (secondaryActions.size() > 0) {
			xml.add("a", "Actions supplémentaires", new XmlWriter.Attribute("class", "button secondary-actions"));
			xml.open("div", new XmlWriter.Attribute("class", "actions"));
			for (PAction action : secondaryActions)
				writeAction(xml, action);
			xml.close("div");
		}
		xml.close("div");		
	}
	
	void writeAction(XmlWriter xml, PAction action) {
		
		HtmlAction view = new HtmlAction(action);
		view.write(xml);
		
		
	}

}
