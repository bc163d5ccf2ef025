/*
 * Registry that maps each CClass to its SearchTemplate, built once from an XML resource and able
 * to take more templates later. getSearchView wraps a registered template in a new Swing
 * SearchView. write renders a template as an HTML search form through XmlWriter and the HTML field
 * cells. A later template for the same class replaces the earlier one.
 */
package com.dormetor.kit.view.search;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.template.html.CHtmlViewFactory;
import com.dormetor.kit.template.html.field.CHtmlFieldCell;
import com.dormetor.util.XmlWriter;

import java.util.HashMap;
import java.util.List;

public class SearchFactory {
	private static SearchFactory factory;
	private HashMap<CClass, SearchTemplate> templates;

	private SearchFactory() {
		templates = new HashMap<CClass, SearchTemplate>();
	}
	
	/**
	 * Built on the first call from "search-templates.xml". factory is assigned only after parsing
	 * succeeds, so after a parse failure later calls retry.
	 */
	public static SearchFactory getInstance() throws CException {
		try {
			if(factory == null) {
				SearchFactory f = new SearchFactory();
				f.addTemplates(SearchTemplate.parse("search-templates.xml"));
				factory = f;
			}
			return factory;
		}
		catch(Exception e) {
			throw new CException("error creating search factory", e);
		}
	}
	
	public SearchView getSearchView(CClass cclass) {
		SearchTemplate template = templates.get(cclass);
		// A new view is built on each call, and a class without a template gives null.
		return template != null ? new SearchView(template) : null;
	}
	
	public SearchTemplate getSearchTemplate(CClass cclass) {
		return templates.get(cclass);
	}
	
	public void addTemplate(SearchTemplate template) {
		templates.put(template.getCClass(), template);
	}
	
	public void addTemplates(List<SearchTemplate> tmpls) {
		for(SearchTemplate t : tmpls)
			addTemplate(t);
	}
	
	/**
	 * Parse errors are printed and swallowed. Templates are added only after parsing returns, so a
	 * failed file adds none of its templates.
	 */
	public void parseTemplates(String file) {
		try {
			List<SearchTemplate> tmpls = SearchTemplate.parse(file);
			addTemplates(tmpls);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes an optional description paragraph, then a form whose hidden CClass input carries the
	 * class id. The form holds one fieldset per group, one div per field with a nullable, editable
	 * cell written with no value, and a submit button.
	 */
	public void write(SearchTemplate tmpl, XmlWriter xml) throws Exception {
		CHtmlViewFactory factory = new CHtmlViewFactory();
		CClass cclass = tmpl.getCClass();
		
		if(tmpl.getDescription() != null) {
			xml.add("p", tmpl.getDescription(), null);
		}
		xml.open("form", new XmlWriter.Attribute[] { new XmlWriter.Attribute("class", "editing") });
		xml.addEmpty("input", "type", "hidden", "name", "CClass", "value", cclass.getId());
		for(SearchTemplate.SearchGroup group : tmpl.getSearchGroups()) {
			xml.open("fieldset");
			for(SearchTemplate.SearchField searchField : group.getFields()) {
				// Field paths from the template are resolved against the template's class.
				CField field = cclass.getFieldAtPath(searchField.getField());
				CHtmlFieldCell cell = factory.createFieldCell(field);
				cell.setNullable(true);
				cell.setEditable(true);
				xml.open("div", new XmlWriter.Attribute[] { new XmlWriter.Attribute("style", "overflow:auto") });
				cell.writeField(xml, null);
				xml.close("div");
			}
			xml.close("fieldset");
		}
		xml.addEmpty("input", "type", "submit", "value", "Chercher", "class", "button");
		xml.close("form");
	}
}
