package com.dormetor.kit.model;

import com.dormetor.kit.model.event.CClassListener;
import com.dormetor.kit.model.event.CDataProviderListener;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterElement;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A CEntity instance describing a table in the database. It is characterized by being able
 * to manage a CDataProvider and send events and by the facts that he holds actions and tabs.
 * @see com.dormetor.kit.model.CEntity
 * @see com.dormetor.kit.model.CDataProvider
 */
public class CClass extends CEntity implements Comparable<CClass> {
    
    /**
     * The separator for multi part name for table row object. The default value is {@link #DEFAULT_NAME_SEPARATOR}.
     * @see com.dormetor.kit.model.CObject.getName
     */
    private final static String DEFAULT_NAME_SEPARATOR = " - ";

    /**
	 * Does this class correspond to a local CClass in the database ?
     */
    private boolean local = false;
	
    /**
	 * Does this class is intented to hold business data ?
     */
    private boolean storable = false;
    /**
     * The name of the table in the database. The value can be null: in this case the CClass id would be used.
     * @see getTable, setTable
     */
    private String table;
    /**
     * The CDataProvider responsible to handle the persistant data for this class.
     * @see com.dormetor.kit.model.CDataProvider
     */
    private CDataProvider dataProvider;
    /**
     * If a superclass is defined, this holds the information to integrate the superclass fields in the class.
     * @see com.dormetor.kit.model.CClass.CSuperClass
     */
    private CSuperClass superclass;
    /**
     * The CDataProviderListener called when a CObject is modify, create ...
     * @see com.dormetor.kit.model.event.CDataProviderListener
     * @see com.dormetor.kit.model.event.CClassListener
     */
    private List<CDataProviderListener> listeners;
    /**
     * The ordered business CAction defined for this CClass.
     * @see com.dormetor.kit.model.CAction
     */
    private List<CAction> actions;
    /**
     * The tabs defined for this CClass.
     * @see com.dormetor.kit.model.CTab
     */
    private Hashtable<String,CTab> tabs;
    /**
     * Indicates whether the CClass must load all the data at start up or not.
     * @see com.dormetor.kit.model.CClass.LoadPolicy
     */
    private LoadPolicy loadPolicy = LoadPolicy.FULL_LOAD;
    /**
     * The path to a class icon.
     * @see getIcon, setIcon
     */
    private String icon;
    /**
     * When true, fireValueChanged does not call this class's listeners.
     */
    private boolean firing = false;
    /**
     * The separator for multi part name for table row object. The default value is {@link #DEFAULT_NAME_SEPARATOR}.
     * @see setNameSeparator, getNameSeparator
     * @see com.dormetor.kit.model.CObject.getName
     */
    private String nameSeparator = DEFAULT_NAME_SEPARATOR;
    /**
     * The height in pixel of each cell in the tables. The default value is -1: it means no specific value are set.
     * @see setRowHeight, getRowHeight
     */
    private int rowHeight = -1;
    /**
     * The value of the providional attribute for sort criteria.
     * @see setSortCriteria, getSortCriteria
     */
    private String sortField = null;
    /**
     * Used only when sortField is set.
     */
    private boolean sortReverse = false;
    private CObjectSet.SortCriteria sortCriteria;
    private String namePattern;
    private String detailNamePattern;
    /**
     * Insertion order is kept so indexes are written in the order they were added.
     */
    private LinkedHashMap<String,String[]> indexes;
    private Hashtable<String, Integer> groupColumns;
    private List<CField> fields;
    /**
     * Insertion order is kept for the XML output and for getTemplateIds.
     */
    private LinkedHashMap<String, String> templates;
    private CCompositeFormat format;
    private HashMap<CEntityNameVariation, String> nameVariations;

    public enum LoadPolicy {
    	/**
    	 * All data of the class is loaded at the session start. If you associate a CTable to a CClass with FULL_LOAD, the
    	 * table will considere the data of the class as static, and it will not send request to the CDataProvider if it needs data for the table.
    	 */
        FULL_LOAD,
        /**
         * Data are loaded when they are needed by an entity.
         */
        LAZY_LOAD
    }

    public enum CEntityNameVariation {
    	Plural,
    	LowerCase
    }

	/**
	 * Constructor
	 * @param entityId the entity id
	 */
    public CClass(String entityId) {
    	this(entityId, true);
    }

	/**
	 * Constructor
	 * @param entityId the entity id
	 */
    public CClass(String entityId, boolean register) {
    	super(entityId);
    	// With register false the class stays out of the static registry, so get, getAllCClass and
    	// getSubClasses do not see it.
    	if (register) registerClass(this);
    }

    public void write(XmlWriter xml) {
    	xml.addComment(getId());
    	xml.open("cclass", getXmlAttributes());
    	if (groupColumns != null) {
    		xml.open("groups");
    		for (String group : groupColumns.keySet()) {
    			xml.addEmpty("group", "name", group, "column", String.valueOf(groupColumns.get(group)));
    		}
    		xml.close("groups");
    	}
       	if (tabs != null) {
    		xml.open("tabs");
    		for (CTab tab : tabs.values()) {
            	xml.addEmpty("tab", "name", tab.getName(), "parent", tab.getParent(), "icon", tab.getIcon());
    		}
    		xml.close("tabs");
    	}
    	if (indexes != null) {
    		xml.open("indexes");
    		for (String index : indexes.keySet()) {
            	xml.addEmpty("index", "name", index, "fields", Utilities.toString(indexes.get(index)));
    		}
    		xml.close("indexes");
    	}
    	if (fields != null) {
    		xml.open("fields");
    		for (CField field : fields) field.write(xml);
    		xml.close("fields");
    	}
    	if (actions != null) {
    		xml.open("actions");
    		for (CAction action : actions) {
    			Class actionClass = action.getClass();
    			// Actions from the kit action package are written by simple name, all others by
    			// fully qualified class name.
    			String name = actionClass.getPackage().getName().equals("com.dormetor.kit.action") ? actionClass.getSimpleName() : actionClass.getName();
            	xml.addEmpty("action", "id", name);
    		}
    		xml.close("actions");
    	}
    	if (templates != null) {
    		xml.open("templates");
    		// The template XML is written as an attribute value, not as nested elements.
    		for (String templateId : templates.keySet()) xml.addEmpty("template", new XmlWriter.Attribute("id", templateId), new XmlWriter.Attribute("xml", templates.get(templateId)));
    		xml.close("templates");
    	}
    	xml.close("cclass");
    }
    
    XmlWriter.Attributes getXmlAttributes() {
    	XmlWriter.Attributes atts = super.getXmlAttributes();
    	atts.add("table", table);
    	// Attributes equal to their defaults are not written, which keeps the XML short.
    	if (local) atts.add("local", String.valueOf(local));
    	if (storable) atts.add("storable", String.valueOf(storable));
    	if (loadPolicy != LoadPolicy.FULL_LOAD) atts.add("loadPolicy", "LOAD_WHEN_NEEDED");
    	if (superclass != null) atts.add("superClass", superclass.cclass.getId());
    	if (icon != null) atts.add("icon", icon);
    	if (!nameSeparator.equals(DEFAULT_NAME_SEPARATOR)) atts.add("nameSeparator", nameSeparator);
    	if (sortField != null) {
    		atts.add("sortField", sortField);
        	// sortReverse is written only together with sortField.
        	atts.add("sortReverse", String.valueOf(sortReverse));
    	}
    	if (namePattern != null) atts.add("namePattern", namePattern);
    	if (detailNamePattern != null) atts.add("detailNamePattern", detailNamePattern);
    	return atts;
    }
    
	/**
	 * Get a CClass instance by its id.
	 * @param id
	 * @return 
	 */
    public static CClass get(String id) {
    	// The registry is null before any registration and after clear, and then null is returned
    	// without a warning.
    	if (allClasses != null) {
    		CClass cclass = allClasses.get(id);
    		if (cclass == null) {
    			Log.warning("cclass with id  '"  + id + "\' not found");
    		}
    		return cclass;
    	}
    	return null;
    }
    
    public List<CField> getFieldsWithTag(Tag tag) {
    	List<CField> fields = new ArrayList<CField>();
    	// Includes superclass fields, listed before local ones.
    	for (int i = 0; i < getFieldCount(); i++) {
    		if (getField(i).hasTag(tag)) {
    			fields.add(getField(i));
    		}
    	}
    	return fields;
    }
    
	/**
	 * Get a collection containing all the CClass instances.
	 * @return 
	 */
    public static Collection<CClass> getAllCClass() {
      	if (allClasses != null) return allClasses.values();
    	return null;
    }
    
    public static void clear() {
      	// Drops every registered class. The next registration starts a new map.
      	allClasses = null;
    }
    
	/**
	 * Register the CClass.
	 * @param CClass
	 */
    private void registerClass(CClass c) {
    	if (allClasses == null) allClasses = new HashMap<String, CClass>();
    	// A class registered with an id already present replaces the earlier one.
    	allClasses.put(c.getId(), c);
    }
	
	/**
	 * set the table name, use it only when you are sure that the table name does not match the CClass id.
	 * @param table 
	 */
	public void setTable(String tableName) {
		this.table = tableName;
	}
    
    /**
     * Get the table name. If no table name has been set with {@link #setTable(String)}, the CClass id is used.
     * @return the table name.
     */
    public String getTable() {
        // A parametrized subclass with no local fields stores its rows in the superclass table.
        if (superclass!= null && superclass instanceof ParametrizedSuperClass &&  getLocalFieldCount() == 0) {
        	return superclass.getCClass().getTable();
        }
        if (table != null) return table;
        return getId();
    }
    
	/**
	 * Define the icon path.
	 * @param icon the path to the icon.
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Return the icon path.
	 * @return the icon path.
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * Get the height in pixel of the table cells. -1 denotes an undefined value.
	 * @return the height in pixel of the table cells. -1 denotes an undefined value.
	 * @see setRowHeight
	 */
	public int getRowHeight() {
		return rowHeight;
	}
    
	/**
	 * Set the height in pixel of the table cells (-1 => undefined).
	 * @param rowHeight the height in pixel of the table cells (-1 => undefined).
	 * @see getRowHeight
	 */
	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}
    
	/**
	 * Define the CLass data load policy.
	 * @param policy a LoadPolicy instance
	 * @see com.dormetor.kit.model.CClass.LoadPolicy
	 */
	public void setLoadPolicy(LoadPolicy policy) {
		loadPolicy = policy;
	}

	/**
	 * Return the LoadPolicy instance. 
	 * @return the LoadPolicy instance.
	 * @see setLoadPolicy
	 */
	public LoadPolicy getLoadPolicy() {
		return loadPolicy;
	}

    /**
     * Set whether the CClass is managed by the local data provider.
     * @param local
     */
    public void setLocal(boolean locale) {
    	this.local = locale;
    }
    
     /**
      * Return true if the CClass is stored on the local database (and not on the distant one).
      * @return whether the CClass is managed by the local data provider.
      */
     public boolean isLocal() {
        return local;
     }

     
        /**
     * Set whether the CClass stores business data.
     * @param storable
     */
    public void setStorable(boolean storable) {
    	this.storable = storable;
    }
    
     /**
      * 
      * @return whether the CClass stores business data.
      */
     public boolean isStorable() {
        return storable;
     }


	/**
	 * Add a field to the CClass, at the last position.
	 * @param field the field. The field should not have been already added / registered.
	 */
	public void addField(CField field){
		addField(field, getLocalFieldCount());
	}
       
	/**
	 * Add a field to the CClass.
	 * @param field the field. The field should not have been already added / registered.
	 * @param index the position where the field must be inserted. The index should be >= 0 and <= getLocalFieldCount().
	 */
	public void addField(CField field, int index){
		if (field == null) throw new NullPointerException();
		// The index is checked against the local field count only. Superclass fields are not part
		// of this numbering.
		if (index < 0 || index > getLocalFieldCount()) throw new IllegalArgumentException("bad index for field");
		// A field belongs to one class only. setClass below marks it, so adding the same field
		// twice fails here.
		if (field.getCClass() != null) throw new IllegalArgumentException("the field " + field + " is already in the class " + field.getCClass());
        if (fields == null) fields = new ArrayList<CField>();
        // The duplicate check goes through getField, which also searches the superclass, so a
        // local field cannot reuse a superclass field id.
        if (getField(field.getId()) != null) throw new CException("class " + this + ", field with id " + field.getId() + " already defined");
        fields.add(index, field);
        field.setClass(this);
	}
	
	/**
	 * Return the CField with the given id.
	 * @param fieldId a field id.
	 * @return the CField with the given id, null if absent.
	 */
	public CField getField(String fieldId){
		if (fields != null){
			// Local fields are searched before the superclass ones.
			for (int i = fields.size() - 1; i >= 0; i --) {
				CField f = fields.get(i);
				if (f.getId().equals(fieldId)) {
					return f;
				}			
			}
		}
		if (getSuperClass() != null) return getSuperClass().getField(fieldId);

		return null;
	}

	/**
	 * Matches by identity. For a superclass field the result is its position in that class's own
	 * local list, not a getField(int) index. Returns -1 if not found.
	 */
	public int getFieldIndex(CField field){
		if (fields != null){
			for (int i = fields.size() - 1; i >= 0; i --) {
				CField f = fields.get(i);
				if (f == field) {
					return i;
				}			
			}
		}
		if (getSuperClass() != null) return getSuperClass().getFieldIndex(field);

		return -1;
	}

	/**
	 * Return the CField at the given dotted path, following the relation fields.
	 * @param id a dotted path of field ids.
	 * @return the CField at the end of the path.
	 */
	public CField getFieldAtPath(String id){
		if (id == null) {
			throw new NullPointerException("null id to format");
		}
		// A leading dot gives null rather than an exception.
		if (id.startsWith(".")) {
			return null;
		}
		CClass cclass = this;
		// Example: "customer.address.city" walks customer, then address, through their relation
		// targets and returns city from the last class. Each segment before the last must be a
		// CRelationField, otherwise the cast fails.
		String[] path = Utilities.splitString(id, ".");
		for (int i = 0; i < path.length - 1; i++) {
			if (!cclass.hasField(path[i])) {
				// A missing segment is reported as a NullPointerException naming the segment and
				// the class searched.
				throw new NullPointerException("no '" + path[i] + "' field on cclass " + cclass);
			}
			cclass = ((CRelationField) cclass.getField(path[i])).getTargetClass();
		}
		String lastId = path[path.length - 1];
		if (!cclass.hasField(lastId)) {
			throw new NullPointerException("no '" + lastId + "' field on cclass " + cclass);
		} else {
			return cclass.getField(lastId);
		}
	}

	/**
	 * Does the CClass has a field with the given id ? It is equivalent to getField(fieldId) != null.
	 * @param fieldId the field id to search.
	 * @return <code>true</code> if the CClass has a field with the given id, <code>false</code> otherwise.
	 * @see getField
	 */
	public boolean hasField(String fieldId){
		if (getField(fieldId) != null) return true;
		return false;
	}

	/**
	 * Set the default sort criteria on the fields that verify the given name. The field value should
	 * implement the Comparable interface.
	 * @param field the name of the field.
	 */
	public void setSortCriteria(String sortField, boolean reverse){
		this.sortField = sortField;
		sortReverse = reverse;
	}

	public void setSortCriteria(CObjectSet.SortCriteria sortCriteria){
		this.sortCriteria = sortCriteria;
	}

	/**
	 * An explicit SortCriteria wins. Otherwise the field is looked up by name on each call, so the
	 * field may be added after setSortCriteria(String, boolean).
	 */
	public CObjectSet.SortCriteria getSortCriteria(){
		if (sortCriteria != null) return sortCriteria;

		if (sortField == null) return null;
		return new CObjectSet.SortCriteria(getField(sortField), sortReverse);
	}

	/**
	 * Add a CAction to the CClass. The CAction is added after all the already
	 * registered action.
	 * @param action
	 */
	public void addAction(CAction action){
		addAction(action, actions == null ? 0 : actions.size());
	}

	/**
	 * Add a CAction to the CClass at a given position.
	 * @param action
	 * @param index
	 */
	public void addAction(CAction action, int index){
		if (action == null) throw new NullPointerException("null action");
		if (actions == null) actions = new ArrayList<CAction>();
		// Action ids must be unique among local actions only. Superclass actions are not checked.
		for (int i = actions.size() - 1; i >= 0; i --) {
			if (actions.get(i).getId().equals(action.getId())) {
				throw new IllegalArgumentException("action with id " + action.getId() + " already present in cclass " + this);
			}
		}
		// ArrayList.add throws IndexOutOfBoundsException unless 0 <= index <= current local action
		// count.
		actions.add(index, action);
		action.setCClass(this);
	}
    
	/**
	 * Get the defined actions, the superclass ones first.
	 * @return a List of CAction
	 */
    public List<CAction> getActions() {
    	List<CAction> ret = new ArrayList<CAction>();
    	if (superclass != null) ret.addAll(getSuperClass().getActions());
    	if (actions != null) ret.addAll(actions);
    	return ret;
    }
    
	/**
	 * return the number of CAction.
	 * @return the number of CAction.
	 */
	public int getActionCount(){
		int count = actions == null ? 0 : actions.size();
		if (superclass != null) count += getSuperClass().getActionCount();
		return count;
	}

	/**
	 * return the CAction at the specified index.
	 * @param index
	 * @return the CAction at the specified index.
	 */
	public CAction getAction(int index){
		// Action indexes follow the same numbering as getActions: superclass actions first, then
		// local ones offset by the superclass count.
		int scount = superclass != null ? getSuperClass().getActionCount() : 0;
		if (scount > 0 && index < scount) return getSuperClass().getAction(index);
		return actions.get(index - scount);
	}

	/**
	 * return the CAction with the given id.
	 * @param id
	 * @return the CAction with the given id.
	 */
	public CAction getAction(String id){
		if (actions != null) {
			// Local actions are searched first, so a local action hides a superclass action with
			// the same id.
			for (int i = actions.size() - 1; i >= 0; i --) {
				if (actions.get(i).getId().equals(id)) {
					return actions.get(i);
				}
			}
		}
		if (superclass != null) return getSuperClass().getAction(id);
		return null;
	}

	/**
	 * remove the CAction with the given id.
	 * @param id
	 */
	public void removeAction(String id){
		if (actions != null) {
			// Removes every local action with the id, walking backwards so removals do not shift
			// unvisited entries. Superclass actions are untouched.
			for (int i = actions.size() - 1; i >= 0; i --) {
				if (actions.get(i).getId().equals(id)) {
					actions.remove(i);
				}
			}
		}
	}
	
	/**
	 * Get the tab with the given name, if a CTab with name 'null' is return, then the CClass fields do not belong to any tab.
	 * @param name
	 * @return the tab with the given name.
	 */
	public CTab getTab(String name){
		// Tabs are created on first request, so any non-null name always gets a CTab.
		if (name == null) return null;
		if (tabs == null) tabs = new Hashtable<String,CTab>();
		if (!tabs.containsKey(name)) {
			tabs.put(name, new CTab(name));
		}
		return tabs.get(name);
	}
	
	public int getGroupColumn(String group) {
		// Unknown or null groups map to column 0.
		if (groupColumns != null && group != null && groupColumns.containsKey(group)) {
			return groupColumns.get(group);
		}
		return 0;
	}
	
	public void setGroupColumn(String group, int column){
		if (groupColumns == null) {
			groupColumns = new Hashtable<String,Integer>(); 
		}
		groupColumns.put(group, column);
	}
    
    /**
     * Get the entire list of fields of the class; the list integrates all the super class fields.
     * @return the entire list of fields of the class.
     */
    public List<CField> getAllFields(){
        List<CClass> hierarchy = getHierarchy();
        List<CField> list = new ArrayList<CField>();
        int hierarchySize = hierarchy.size();
        for (int i = 0; i < hierarchySize; i++) {
            CClass cc = hierarchy.get(i);
            int count = cc.getLocalFieldCount();
            for (int j = 0; j < count; j++) {
                list.add(cc.getLocalField(j));
            }        
        }
        return list;
    }

    /**
     * Get the local fields of the CClass. This differs from getAllFields because it does not
     * include super class fields.
     * @return the local fields of the CClass.
     */
    public List<CField> getLocalFields(){
        return fields;
    }
    
    public List<CField> getAllFieldsRecurse() {
    	List<CField> list = new ArrayList<CField>();
    	if (getLocalFields() != null) list.addAll(getLocalFields());
    	getAllFieldsRecurse2(list);
    	return list;
    }
    
    protected void getAllFieldsRecurse2(List<CField> list) {
        List<CClass> subclasses = getSubClasses();
        for (CClass cclass : subclasses) list.addAll(cclass.getAllFieldsRecurse());
    }
    
    /**
     * Return all the tagged as key fields. It returns a zero length array if the CClass
     * does not define any key field, and null if it has no local field.
     * @return the key fields.
     */
    public CField[] getPrimaryFields(){
        // Returns the super class key fields if a ParametrizedSuperClass is defined.
        if (getSuperClass() != null && getSuperClassMapping() instanceof ParametrizedSuperClass) {
            return getSuperClass().getPrimaryFields();
        }
        List<CField> keyFields = new ArrayList<CField>();
        if (fields == null) return null;
        for (int i = 0, size = fields.size();i < size;i++){
            if (fields.get(i).hasTag(Tag.PRIMARY_KEY)) keyFields.add(fields.get(i));
        }
        return keyFields.toArray(new CField[0]);
    }

    /**
	 * Set the separator for multi part name for table row object. See {@link #DEFAULT_NAME_SEPARATOR}
	 */
	public void setNameSeparator(String nameSeparator) {
		this.nameSeparator = nameSeparator;
	}
    
    /**
	 * Get the separator for multi part name for table row object. See {@link #DEFAULT_NAME_SEPARATOR}
	 */
	public String getNameSeparator() {
		return nameSeparator;
	}
    
    
    public CField getPrimaryField() throws IllegalStateException {
        CField[] pfields = getPrimaryFields();
        if (pfields == null || pfields.length == 0) return null;
        if (pfields.length == 1) return pfields[0];
        throw new IllegalStateException("cclass " + this + " has more than 1 primary field");
    }
    
    /**
     * Checks only the tag, not whether the field belongs to this class.
     */
    public boolean isPrimaryField(CField field){
        return field.hasTag(Tag.PRIMARY_KEY);
    }

    /**
     * Return the filter that correspond to the CObject id.
     * This builds a CFilterElement from the key fields and their associated subid.
     * <br/>id = "value1|value2|value3" with each element associated to a key field.
     * @param id the CObject id.
     * @return the CFilter
     * @see getPrimaryField, getPrimaryFields
     */
    public CFilter buildFilterForId(Object id) {
        CField[] keys = getPrimaryFields();
        if (keys == null) return null;
        
        // A single key converts the id directly. Several keys need a String id of the form
        // "v1|v2|..." in primary key order, which yields an AND filter with one element per key.
        if (keys.length == 1) {
            return new CFilter(keys[0], keys[0].convert(id));
        } else {
            // The cast throws ClassCastException for a non-String id on a multi-key class.
            // StringTokenizer skips empty parts, so "1||2" counts as two sub-keys.
            StringTokenizer tokens = new StringTokenizer((String) id, "|");
            // The number of sub-keys must match the number of primary fields exactly, otherwise a
            // CException is thrown.
            if (tokens.countTokens() != keys.length) {
                throw new CException("cannot build filter for " + id + ", id contains " +  tokens.countTokens() + " subkeys but class " + this + " contains  " +  keys.length  +" primary fields");
            }
            CFilter filter = new CFilter(CFilter.CFilterType.AND_FILTER);
            for (int i = 0; i < keys.length; i ++) {
                filter.add(new CFilterElement(keys[i], keys[i].convert(tokens.nextToken())));
            }
            return filter;
        }      
    }

	/**
	 * Return the CField at the given index.
	 * @param index the index (position).
	 * @return the field.
	 * @throws IndexOutOfBoundsException if (index < 0 || index >= getFieldCount()).
	 */
	public CField getField(int index) {
		if (index < 0 || index >= getFieldCount()) throw new IndexOutOfBoundsException(index + " is not a valid index");

		// Field indexes cover superclass fields first and local fields after them. With 3
		// superclass fields and 2 local ones, index 4 is local field 1.
		int fcount = superclass != null ? getSuperClass().getFieldCount() : 0;
		if (fcount > 0 && index < fcount) return getSuperClass().getField(index);

		return fields.get(index - fcount);
	}

	public CField getLocalField(int index) {
		return fields.get(index);
	}

	/**
	 * Does the CClass contains a field with an id equal to the given String ?
	 * @param fieldId the field id.
	 * @return <code>true</code> if a field with the given id exists, <code>false</code> otherwise.
	 * @see containsField
	 */
	public boolean containsField(String fieldId){
		if (getField(fieldId) != null) return true;
		return false;
	}

	public boolean containsField(CField field){
		// Matches by id, so a different CField instance with the same id counts as contained.
		if (getField(field.getId()) != null) return true;
		return false;
	}

	/**
	 * return the number of fields.
	 * @return the number of fields.
	 */
	public int getFieldCount(){
		int count = fields == null ? 0 : fields.size();
		if (superclass != null) count += getSuperClass().getFieldCount();
		return count;
	}

	/**
	 * return the number of fields defined (locally) in the CClass. The method
	 * does not take care of the superclass.
	 * @return the number of fields.
	 */
	public int getLocalFieldCount(){
		return fields == null ? 0 : fields.size();
	}

    public CField getFieldByColumnName(String cname){
        // Searches from the last index backwards, so local fields win over superclass fields with
        // the same column.
        for (int i = getFieldCount() - 1; i >= 0; i--) {
            if (cname.equals(getField(i).getColumn())) return getField(i);
        }
        return null;
    }

	/**
	 * Get the relation field with the given target.
	 * @param cclass the target class of the relationfield.
	 * @return the CRelationField with the given target.
	 */
        public CRelationField getRelationField(CClass cclass){
            // Returns null when no field targets the class. When several do, a warning is logged
            // and the first in field order is returned.
            List<CRelationField> rels = getRelationFields(cclass);
            if (rels == null) return null;
            if (rels.size() > 1) Log.warning("getRelationField on " + cclass + " has more than one target, returns first");
            return rels.get(0);
	}

        /**
         * Get the relation fields that points to the given CClass.
         * @param cclass the target class of the relationfield.
         * @return the list of CRelationField.
         */
        public List<CRelationField> getRelationFields(CClass cclass){
        	List<CRelationField> rels = new ArrayList<CRelationField>();

        	for (int i = 0, count = getFieldCount(); i < count; i ++) {
        		CField f = getField(i);
                if (f instanceof CRelationField && ((CRelationField) f).getTargetClass().equals(cclass)) {
                    rels.add((CRelationField) f);
                }
            }
        	// An empty result is returned as null, not as an empty list.
        	return (rels.size() == 0) ? null : rels;
        }

        public List<CRelationField> getRelationFields(boolean onlyCompositions){
        	List<CRelationField> rels = new ArrayList<CRelationField>();

        	for (int i = 0, count = getFieldCount(); i < count; i ++) {
        		CField f = getField(i);
                if (f instanceof CRelationField && (!onlyCompositions || ((CRelationField) f).getRelationType() == CRelationField.RelationType.COMPOSITION)) {
                    rels.add((CRelationField) f);
                }
            }
        	return (rels.size() == 0) ? null : rels;
        }

        public List<CRelationField> getCompositionFields(){
        	return getRelationFields(true);
        }

        public CRelationField getRelationFieldWithField(CField f){
    		List<CRelationField> rels = getRelationFields(true);
    		if (rels == null) return null;
    		for (CRelationField rel : rels) {
    			// Returns the first composition whose target class has a field with the same id as
    			// f.
    			if (rel.getTargetClass().containsField(f)) return rel;
    		}
        	return null;
		}

	/**
	 * Add a listener notified of the data provider events of this CClass.
	 * @param listener
	 */
	public void addCClassListener(CDataProviderListener l){
		// Null listeners are ignored.
		if (l == null) return;
		if (listeners == null) listeners = new ArrayList<CDataProviderListener>();
		listeners.add(l);
	}

	/**
	 * Remove a listener added with addCClassListener.
	 * @param listener
	 */
	public void removeCClassListener(CDataProviderListener l){
		if (l == null || listeners == null) return;
		listeners.remove(l);
		// The list is dropped when empty, so the fire methods skip this class entirely.
		if (listeners.size() == 0) listeners = null;
	}

	void fireCreate(final CObject c){
		// Superclass listeners are notified first and receive the superclass as the class
		// argument. Within a class, listeners run last-registered first.
		if (getSuperClass() != null) getSuperClass().fireCreate(c);
		if (listeners != null) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				final CDataProviderListener l = listeners.get(i);
				l.create(this, c);
			}
		}
	}

	public void firePreCreate(final CObject o){
		if (getSuperClass() != null) getSuperClass().firePreCreate(o);
		if (listeners != null) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
                // Only CClassListener instances receive the pre/post events. Plain
                // CDataProviderListener instances are skipped.
                if (listeners.get(i) instanceof CClassListener) ((CClassListener) listeners.get(i)).preCreate(this, o);
			}
		}
	}

	void firePostCreate(final CObject o){
		if (getSuperClass() != null) getSuperClass().firePostCreate(o);
		if (listeners != null) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i) instanceof CClassListener) ((CClassListener) listeners.get(i)).postCreate(this, o);
			}
		}
	}
    
    void firePostUpdate(final CObject o){
        if (getSuperClass() != null) getSuperClass().firePostUpdate(o);
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i) instanceof CClassListener) ((CClassListener) listeners.get(i)).postUpdate(this, o);
            }
        }
    }
    
    void firePostDelete(final CObject o){
        if (getSuperClass() != null) getSuperClass().firePostDelete(o);
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i) instanceof CClassListener) ((CClassListener) listeners.get(i)).postDelete(this, o);
            }
        }
    }
    
    public void firePostLoad(final CObject o){
        if (getSuperClass() != null) getSuperClass().firePostLoad(o);
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i) instanceof CClassListener) ((CClassListener) listeners.get(i)).postLoad(this, o);
            }
        }
    }
    
    void fireObjectUpdated(final CObject o, final int type){
        if (getSuperClass() != null) getSuperClass().fireObjectUpdated(o, type);
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i) instanceof CClassListener) ((CClassListener) listeners.get(i)).objectUpdated(o, type);
            }
        }
    }

    public void checkValues(final CObject object, final CErrorContext error){
        if (getSuperClass() != null) getSuperClass().checkValues(object, error);
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i) instanceof CClassListener) ((CClassListener) listeners.get(i)).checkValues(object, error);
            }
        }
    }
    
    /**
     * Only this class's listeners are notified. Superclass listeners are not called for update.
     */
    void fireUpdate(final CObject c){
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                final CDataProviderListener l = listeners.get(i);
                l.update(this, c);
            }
        }
    }

    /**
     * Only this class's listeners are notified. Superclass listeners are not called for delete.
     */
    void fireDelete(final CObject o){
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                final CDataProviderListener l = listeners.get(i);
                l.delete(this, o);
            }
        }
    }

    void fireValueChanged(final CObject obj, final CField field){
		if (getSuperClass() != null) getSuperClass().fireValueChanged(obj, field);
        // While firing is true, this class's own listeners are skipped, but the superclass is
        // still notified above.
        if (listeners != null && !firing) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
            	if (listeners.get(i) instanceof CClassListener) {
            		((CClassListener) listeners.get(i)).valueChanged(obj, field);
                }
            }
        }
    }
 

	/**
	 * Define the CClass as a subclass of another one. The 2 classes are link by the 2 provided string. They denote CFields
	 * of the super class and of the current class. This construction function should be used when a real OO approach is needed.
	 * @param superclass
	 * @param string1 a field name of the superclass.
	 * @param string2 a field name of the current class.
	 */
	public void setSuperClass(CClass superclass, String field1, String field2){
		// field1 must exist on the superclass and field2 on this class. A missing one is reported
		// as a NullPointerException with the field name.
		if (superclass == null || field1 == null || field2 == null) throw new NullPointerException();
		if (superclass.getField(field1) == null) throw new NullPointerException("field " + field1 + " not defined for class " + superclass);
		if (getField(field2) == null) throw new NullPointerException("field " + field2 + " not defined for class " + this);
		this.superclass = new RealSuperClass(superclass, field1, field2);
		// The linking field becomes a primary key of this class.
		getField(field2).addTag(Tag.PRIMARY_KEY);
	}
    
	/**
	 * Define the CClass as a subclass of another one.
	 * @param superclass
	 */
    public void setSuperClass(CClass superclass, CField field, Object value){
        if (superclass == null) throw new NullPointerException();
        // Neither field nor value is checked here.
        this.superclass = new ParametrizedSuperClass(superclass, field, value);
    }
	
	/**
	 * Return the superclass of the CClass if any, null otherwise.
	 * @return the superclass of the CClass if any, null otherwise.
	 * @see setSuperClass
	 */
	public CClass getSuperClass(){
		if (superclass == null) return null;
		return superclass.getCClass();
	}
    
	/**
	 * Goes up one level only: the direct superclass, or this class when there is none.
	 */
	public CClass getBaseClass(){
		return getSuperClass() != null ? getSuperClass() : this;
	}
    
    /**
     * Return the superclass mapping of the CClass if any, null otherwise.
     * @return the superclass mapping of the CClass if any, null otherwise.
     * @see setSuperClass
     */
    public CSuperClass getSuperClassMapping(){
        return superclass;
    }
	
	/**
	 * Return the hierarchy (the class and all its ancestors) in an ArrayList.
	 * @return the hierarchy
	 */
	public List<CClass> getHierarchy(){
        List<CClass> list = new ArrayList<CClass>();
		getHierarchy(list);
        return list;
	}
	
	/**
	 * Insert the class and all its ancestors at the head of the given list, the top ancestor first.
	 */
	private void getHierarchy(List<CClass> list){
		list.add(0, this);
		if (getSuperClass() != null) getSuperClass().getHierarchy(list);
	}

    /**
	 * Return the sub classes of this CClass in a List.
	 * @return the sub classes.
	 */
	public List<CClass> getSubClasses(){
        List<CClass> list = new ArrayList<CClass>();
        // Finds direct subclasses only, and only among registered classes. Classes built with
        // register false are never found.
        if (allClasses == null) return list;
        Collection<CClass> classes = allClasses.values();
        for (CClass c : classes) {
            CClass sc = c.getSuperClass(); 
            if (sc != null && sc == this) list.add(c);
        }
        return list;
	}
	
	/**
	 * return true if the CClass has a relation on the given class.
	 * @param cclass the target class.
	 * @return true if the CClass has a relation on the given class.
	 */
	public boolean hasRelationOn(CClass cclass){
		List<CRelationField> rels = getRelationFields(cclass);
		if (rels != null && rels.size() > 0) return true;
		return false;   
	}
	
	/**
	 * return true if the CClass has a single composition relation on the given class.
	 * @param cclass the target class.
	 * @return true if the CClass has a single composition relation on the given class.
	 */
	public boolean hasSingleCompositionOn(CClass cclass){
		if (getSingleCompositionOn(cclass) != null) return true;
        return false;
	}
	
        /**
         * return the single (non multiple) composition relation field on the given class.
         * @param cclass the target class.
         * @return the composition relation field, null if absent.
         */
        public CRelationField getSingleCompositionOn(CClass cclass){
            for (int i = getFieldCount() - 1; i >= 0; i --) {
                CField field = getField(i);
                // Matches the target by identity, and only single (non-multiple) compositions.
                if (field instanceof CRelationField && ((CRelationField)field).getTargetClass() == cclass && ((CRelationField)field).getRelationType() == CRelationField.RelationType.COMPOSITION && !((CRelationField)field).isMultiple()) {
                    return (CRelationField) field;
                }
            }
            return null;
    	}
    
    public String toString(){
    	return "CClass<" + getId() +">";
    }
 
    /**
     * Set the provider that gives/stores data for this CClass. You should not modify this value
     * when instances of the class have been created.
     * @param dataProvider a CDataProvider.
     * @see CDataProvider
     */
    public void setDataProvider(CDataProvider dataProvider){
    	this.dataProvider = dataProvider;
    }
    
    /**
     * Get the provider that gives/stores data for this CClass. If the value have not been provided the session
     * of the model is asked, or the default CSession if the model has no session.
     * @return a CDataProvider.
     */
    public CDataProvider getDataProvider(){
    	if (dataProvider != null) return dataProvider;
        // Provider lookup order: the one set on this class, then the model's session, then the
        // global CSession.
        if (model != null && model.getSession() != null) return model.getSession().getDataProvider(this);
        return CSession.getInstance().getDataProvider(this);
    }
    
    /**
     * Return a detail name for the CObject. The name is based on the values of the fields tagged as detail name.
     * See {@link com.dormetor.kit.model.CClass#DEFAULT_NAME_SEPARATOR}.
     * @see com.dormetor.kit.model.CClass#setNameSeparator(String)
     * @param obj a CObject instance.
     * @return the name of the CObject.
     */
    public String getObjectDetailName(CObject obj, boolean current){
    	// A pattern set on the class overrides the tag-based detail name.
    	if (detailNamePattern != null) return obj.format(detailNamePattern, null);
         return getName(obj, Tag.DETAIL_NAME, true, current);
    }

    public String getObjectName(CObject obj){
    	return getObjectName(obj, false);
    }

    /**
     * Return a name for the CObject. The name is based on the values of the fields tagged as name.
     * See {@link com.dormetor.kit.model.CClass#DEFAULT_NAME_SEPARATOR}.
     * @see com.dormetor.kit.model.CClass#setNameSeparator(String)
     * @param obj a CObject instance.
     * @return the name of the CObject.
     */
    public String getObjectName(CObject obj, boolean current){
        // A pattern set on the class overrides the tag-based name.
        if (namePattern != null) return obj.format(namePattern, null);

        return getName(obj, Tag.NAME, false, current);
	}

    /**
     * Builds the name from every field carrying the tag, superclass fields first, joining non-null
     * values with nameSeparator. With the default " - " and values "Smith" and "John", the result
     * is "Smith - John".
     */
    private String getName(CObject obj, Tag tag, boolean withNames, boolean current){
       StringBuffer name = new StringBuffer();
        for (int i = 0, num = getFieldCount(); i < num; i++) {
            CField f = getField(i);
            if (f.hasTag(tag)) {
                // With current true the value comes from getCurrentValue, otherwise from getValue.
                Object val = current ? obj.getCurrentValue(f) : obj.getValue(f);
                if (val != null) {
                	// Detail names prefix each value with "FieldName : " unless the field is
                	// tagged NO_DETAIL_NAME_LABEL.
                	if (withNames && !f.hasTag(Tag.NO_DETAIL_NAME_LABEL)) {
                		name.append(f.getName() + " : ");
                	}
                    // A single relation value is a CObject and shows that object's own name.
                    // Multiple relations go through the field's display value.
                    if (f instanceof CRelationField && ! ((CRelationField) f).isMultiple()) {
                        if (val != null) name.append(((CObject) val).getName());
                    } else {
                        name.append(f.getDisplayValue(val));
                    }
                    // A separator follows every value that was written, and the trailing one is
                    // cut off below.
                    name.append(nameSeparator);
                }
            }
        }
        int sepLength = nameSeparator.length();
        // Drops the trailing separator. With " - " (length 3), "Smith - John - " (length 15)
        // becomes "Smith - John" (length 12).
        if (name.length() > sepLength) return name.substring(0, name.length() - sepLength);
        return name.toString();
	}

	/**
	 * Holds the link from a subclass to its superclass. The subclass exposes all superclass fields
	 * and actions ahead of its own.
	 */
	public static abstract class CSuperClass {

		private CClass cclass;

		public CSuperClass(CClass cclass) {
			this.cclass = cclass;
		}

		public CClass getCClass() {
			return cclass;
		}
	}

	/**
	 * Links the two classes through a superclass field (field1) and a subclass field (field2)
	 * given by id.
	 */
	public static class RealSuperClass extends CSuperClass {

		private String field1;
		private String field2;

		public RealSuperClass(CClass cclass, String field1, String field2)  {
			super(cclass);
			this.field1 = field1;
			this.field2 = field2;
		}

		public String getField1() {return field1;}
		public String getField2() {return field2;}
	}

	/**
	 * Links the two classes through a field and a value. With no local fields, the subclass shares
	 * the superclass table and primary keys.
	 */
	public static class ParametrizedSuperClass extends CSuperClass {

		private CField field;
		private Object value;

		public ParametrizedSuperClass(CClass cclass, CField field, Object value)  {
			super(cclass);
			this.field = field;
			this.value = value;
		}

		public CField getField() {return field;}
		public Object getValue() {return value;}
	}

    private static HashMap<String, CClass> allClasses;
    
    public CCompositeFormat getCompositeFormat(){
    	if (format != null) return format;
        if (getSuperClass() != null) return getSuperClass().getCompositeFormat();
        return null;
    }
    
    public void setCompositeFormat(CCompositeFormat format){
    	this.format = format;
    }

    public boolean hasCompositeFormat(){
    	// True when a composite format exists on this class or a superclass, or when a "composite"
    	// template exists.
    	if (getCompositeFormat() == null && getTemplate("composite") == null) return false;
    	return true;
    }
    
    public void addTemplate(String templateId, String xml){
   		if (templates == null) templates = new LinkedHashMap<String, String>();
   		templates.put(templateId, xml);
    }
    
    public String getTemplate(String templateId){
    	// Lookup is local first, then the superclass. A local id mapped to null falls through to
    	// the superclass.
    	if (templates != null && templates.get(templateId) != null) return templates.get(templateId);
        if (getSuperClass() != null) return getSuperClass().getTemplate(templateId);
    	return null;
     }
    
   public List<String> getTemplateIds(){
    	List<String> ids = new ArrayList<String>();
    	if (templates != null) ids.addAll(templates.keySet());
        // Local ids come first and superclass ids after them, so an id defined in both appears
        // twice.
        if (getSuperClass() != null) ids.addAll(getSuperClass().getTemplateIds());
    	return ids;
    }

    public String getNamePattern() {
   		return namePattern;
   	}
    
    public void setNamePattern(String pattern) {
   		this.namePattern = pattern;
   	}
    
    public String getDetailNamePattern() {
   		return detailNamePattern;
   	}
    
    public void setDetailNamePattern(String detailNamePattern) {
   		this.detailNamePattern = detailNamePattern;
   	}

    public void addIndex(String indexName, String... fields) {
   		if (indexes == null) indexes = new LinkedHashMap<String, String[]>();
   		// Reusing a name replaces the earlier index. The field array is kept as passed.
   		indexes.put(indexName, fields);
   	}

     public LinkedHashMap<String, String[]> getIndexes() {
    		return indexes;
    	}

    public int compareTo(CClass o){
        // Classes sort by the String order of their ids.
        return getId().compareTo(o != null ? o.getId() : null);
    }
    
    public void setNameVariation(CEntityNameVariation type, String value){
    	if (nameVariations == null) nameVariations = new HashMap<CEntityNameVariation, String>();
    	nameVariations.put(type, value);
    }
    
    public String getNameVariation(CEntityNameVariation type){
    	// An explicit variation wins. Otherwise Plural and LowerCase are derived from the name.
    	if (nameVariations != null && nameVariations.containsKey(type)) return nameVariations.get(type);
    	if (type == CEntityNameVariation.Plural) return Utilities.plurial(getName());
    	if (type == CEntityNameVariation.LowerCase) return getName().toLowerCase();
    	throw new IllegalArgumentException("unmanaged CClassStringType");
    }

}
