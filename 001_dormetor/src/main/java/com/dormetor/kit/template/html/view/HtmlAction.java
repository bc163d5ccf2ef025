/*
 * Renders one PAction as an HTML anchor styled as a button. write fills the inherited attribute
 * set with href, classes, id, title and an args string, then emits the link with the action name
 * as its text.
 */
package com.dormetor.kit.template.html.view;

import com.dormetor.kit.template.element.PAction;
import com.dormetor.util.XmlWriter;

import java.util.LinkedHashMap;

public class HtmlAction extends HtmlView {
	
	private PAction action;

	public HtmlAction(PAction action) {
		this.action = action;
	}

	public void write(XmlWriter xml) {

		// action
		XmlWriter.Attributes atts = getAttributes();
		atts.add(new XmlWriter.Attribute("href","#"));
		addClass("button");
		addClass("action");
		addClass("action:"+getActionId());
		atts.add(new XmlWriter.Attribute("id", getActionId()));

		if (action.getName() != null)
			atts.add("title", action.getName());
		
		// Each argument becomes 'key':value; in map insertion order, so args {a=1, b=2} yield
		// 'a':1;'b':2; with unquoted values.
		if (action.getArgs() != null) {
			String argString = "";
			LinkedHashMap<String,String> args = action.getArgs();
			for (String key : args.keySet()) {
				argString += "'" + key + "':" + args.get(key) + ";";
			}
			atts.add("args", argString);
		}

		xml.add("a", action.getName(), atts.toArray());
	}
	
	/**
	 * Keeps only the text after the last "$", or else after the last ".". For example,
	 * "x.Outer$Save" and "x.y.Save" both give "Save".
	 */
	private String getActionId() {
		String aid = action.getActionId();
		if (aid.contains("$"))
			return aid.substring(aid.lastIndexOf("$") + 1);
		if (aid.contains("."))
			return aid.substring(aid.lastIndexOf(".") + 1);
		return aid;
	}

}
