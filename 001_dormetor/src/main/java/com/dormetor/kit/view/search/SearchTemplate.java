/*
 * Describes a search form over one CClass: named groups of field paths, each with a condition
 * name, plus an optional base filter and join field. parse builds templates from XML with a SAX
 * handler that tracks the template, group and field being read. createFilter turns the string
 * values entered for one group into an AND filter of those conditions. It adds the base filter and
 * wraps the result in a join filter when a join field applies.
 */
package com.dormetor.kit.view.search;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.kit.model.filter.CFilterElement;
import com.dormetor.kit.model.filter.CJoinFilter;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlSyncer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SearchTemplate {
	private CClass                          cclass;
	private List<SearchGroup>               groups;
	private String                          title;
	private String                          description;
	private String                          joinField;
	private CFilter                         baseFilter;
	/**
	 * Every search field of every group, keyed by field path; a path repeated across groups keeps
	 * the last one parsed.
	 */
	private HashMap<String, SearchField>    allFields;
	
	public SearchTemplate(CClass cclass) {
		this.cclass = cclass;
		this.groups = new ArrayList<SearchGroup>();
		this.allFields = new HashMap<String, SearchField>();
	}
	
	public CClass getCClass() {
		return cclass;
	}
	
	public List<SearchGroup> getSearchGroups() {
		return groups;
	}
	
	public void addGroup(SearchGroup group) {
		groups.add(group);
	}
	
	public void setFilter(CFilter filter) {
		baseFilter = filter;
	}
	
	public CFilter getFilter() {
		return baseFilter;
	}
		
	public static List<SearchTemplate> parse(String file) throws Exception {
		SearchTemplateXmlHandler handler = new SearchTemplateXmlHandler();
		Utilities.parseXml(file, handler);
		return handler.getTemplates();
	}
	
	public static class SearchGroup {
		private String name;
		private List<SearchField> fields;
		private String joinField;
		/**
		 * Defaults to true and changes only when the attribute is present. Boolean.valueOf turns
		 * any text other than "true" (case ignored) into false, so "yes" gives false.
		 */
		private boolean allowEmptySearch = true;
		
		public SearchGroup(String name) {
			this.name = name;
			this.fields = new ArrayList<SearchField>();
		}
		
		public String getName() {
			return name;
		}
		
		public List<SearchField> getFields() {
			return fields;
		}
		
		public void addField(SearchField field) {
			fields.add(field);
		}
		
		public void addField(String field, String condition) {
			addField(new SearchField(field, condition));
		}

		public boolean isAllowEmptySearch() {
			return allowEmptySearch;
		}

		public void setAllowEmptySearch(boolean allowEmptySearch) {
			this.allowEmptySearch = allowEmptySearch;
		}
	}
	
	public static class SearchField {
		private String field;
		private String condition;

		public SearchField(String field, String condition) {
			this.field = field;
			this.condition = condition;
			// A missing condition is only logged, and the field is still kept.
			if(condition == null)
				Log.warning("no condition on field "+field);
		}

		public String getField() {
			return field;
		}

		public String getCondition() {
			return condition;
		}
	}
		
	
	public class RelationSearchGroup extends SearchGroup {
		private String relation;
		
		public RelationSearchGroup(String name, String relation) {
			super(name);
			this.relation = relation;
		}
		
		public String getRelation() {
			return relation;
		}
	}
	
	
	/**
	 * Elements must nest as search-template, then search-group, then search-field, since each
	 * branch adds to the template or group opened most recently.
	 */
	private static class SearchTemplateXmlHandler extends XmlSyncer {
		private List<SearchTemplate> templates;
		private SearchTemplate   template;
		private SearchGroup      group;
		private SearchField     searchField;
		
		public SearchTemplateXmlHandler() {
			this.templates = new ArrayList<SearchTemplate>();
		}
		
		public String getElementName() {
			return "search-templates";
		}
		
		public List<SearchTemplate> getTemplates() {
			return templates;
		}
		
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if(qName.equals("search-template")) {
				template = new SearchTemplate(CClass.get(atts.getValue("cclass")));
				// Attributes missing from the element leave title, description and join field
				// null.
				template.joinField = atts.getValue("joinField");
				template.title = atts.getValue("title");
				template.description = atts.getValue("description");
				templates.add(template);
			}
			else if(qName.equals("search-group")) {
				group = new SearchGroup(atts.getValue("name"));
				group.joinField = atts.getValue("joinField");
				if(atts.getValue("allowEmptySearch") != null)
					group.setAllowEmptySearch(Boolean.valueOf(atts.getValue("allowEmptySearch")));
				template.addGroup(group);
			}
			else if(qName.equals("search-field")) {
				String fieldId = atts.getValue("field");
				searchField = new SearchField(fieldId, atts.getValue("condition"));
				group.addField(searchField);
				// The field is also registered in allFields, so createFilter can find it when no
				// group is given.
				template.allFields.put(fieldId, searchField);
			}
			else if(qName.equals("constraint")) {
				// les contraintes sont ignorées
			}
			else if(qName.equals("filter")) {
				// A filter element hands parsing over. The new CFilter is installed with the
				// reader and this handler and gets its own start tag directly, because the reader
				// already delivered that tag here. It then becomes the reader's content handler.
				CFilter f = new CFilter();
				template.setFilter(f);
				f.install(reader, this);
				f.startElement(uri, localName, qName, atts);
				reader.setContentHandler(f);
			}
		}
	}

	/**
	 * Paths are listed group by group in template order, with duplicates kept.
	 */
	public List<String> getFields() {
		List<String> fields = new ArrayList<String>();
		for(SearchGroup group : groups) {
			for(SearchField sf : group.fields) {
				fields.add(sf.field);
			}
		}
		return fields;
	}

	/**
	 * Every key in values must name a search field of the group or the template. Relation fields
	 * look the string up as an object of the target class through the session, and other fields
	 * convert it with field.convert. The group's join field wins over the template's: a group with
	 * no joinField under a template whose joinField is "owner" yields a CJoinFilter on "owner".
	 */
	public CFilter createFilter(HashMap<String, String> values, SearchGroup searchGroup) {
		CFilter filter = new CFilter(CFilter.CFilterType.AND_FILTER);
		filter.setCClass(cclass);
		if(baseFilter != null)
			filter.add(baseFilter);
		
		for(String fieldId : values.keySet()) {
			SearchField searchField = findField(searchGroup, fieldId);
			CField field = cclass.getFieldAtPath(searchField.field);
			Object val = null;
			if(field instanceof CRelationField)
				val = CSession.getInstance().get(((CRelationField) field).getTargetClass(), values.get(fieldId));
			else
				val = field.convert(values.get(fieldId));
			CFilterElement e = new CFilterElement(field, CFilterCondition.getCondition(searchField.condition), val);
			filter.add(e);
		}
		
		String join = searchGroup != null ? (searchGroup.joinField != null ? searchGroup.joinField : joinField) : joinField;
		
		if(join != null) {
			return new CJoinFilter(cclass, join, filter);
		}
		else {
			return filter;
		}
		
	}

	/**
	 * The group's own entry comes first. The template-wide map is the fallback, and it is also
	 * used when searchGroup is null.
	 */
	private SearchField findField(SearchGroup searchGroup, String fieldId) {
		if(searchGroup != null) {
			for(SearchField sf : searchGroup.fields) {
				if(sf.field == null ? fieldId == null : sf.field.equals(fieldId))
					return sf;
			}
		}
		return allFields.get(fieldId);
	}

	public Object getDescription() {
		return description;
	}
}
