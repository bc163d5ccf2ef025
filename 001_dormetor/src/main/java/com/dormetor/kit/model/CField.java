package com.dormetor.kit.model;

import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.util.Log;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a CClass. Subclasses give the value class, the SQL type and the conversions from
 * and to the stored text; this class holds what every field shares: column mapping, display
 * settings, default value, filter, formatter and constraints.
 */
public abstract class CField extends CEntity {

	public enum CFieldAlign {
		LEFT,
		CENTER,
		RIGHT
	}

	/**
	 * NORMAL fields are read from their column, LOCAL fields are not stored, FORMULA fields are
	 * read from an SQL expression aliased to their column.
	 */
	public enum CFieldType {
		NORMAL,
		LOCAL,
		FORMULA
	}

	private static CFilterCondition[] conditions = {
		CFilterCondition.EQUALS,
		CFilterCondition.DIFFERENT,
		CFilterCondition.IS_NULL
	};

	private CClass cclass;
	private String column;
	protected String shortName;
	private String displayName;
	private String placeHolder;
	private String tab;
	private String group;
	private boolean local = false;
	private int columns = 10;
	private CFieldAlign align = CFieldAlign.LEFT;
	private CFieldAlign columnAlign;
	private String viewClass;
	private String editorArgs;
	private String formula;
	private List<CConstraint> constraints;
	/**
	 * A value of the field class, a CIdGenerator, or one of the "__SEQUENCE" and
	 * "__AUTO_INCREMENT" markers, which are compared by value.
	 */
	protected Object defaultValue;
	protected CFieldFormatter fieldFormatter;
	protected CFieldFilter fieldFilter;

	public CField(String id) {
		super(id);
	}

	/**
	 * The model XML element name of the field ("text", "number"...).
	 */
	public abstract String getFieldName();

	public abstract void write(XmlWriter xml);

	/**
	 * The class of the values held by the field, or null when any value is accepted.
	 */
	public abstract Class getFieldClass();

	public abstract int getLength();

	public abstract String getSqlType();

	/**
	 * The text form stored in the database and in XML, null for a null value.
	 */
	public abstract String getValueAsString(Object value);

	public CClass getCClass() {
		return cclass;
	}

	void setClass(CClass cclass) {
		this.cclass = cclass;
	}

	/**
	 * A field reaches its model through its class.
	 */
	public CModel getModel() {
		return cclass != null ? cclass.getModel() : null;
	}

	/**
	 * The column of the field in the class table, the field id unless set.
	 */
	public String getColumn() {
		return column != null ? column : getId();
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getShortName() {
		return shortName != null ? shortName : getName();
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getDisplayName() {
		return displayName != null ? displayName : getName();
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}

	public void setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
	}

	/**
	 * Name of the tab showing the field in the edit view, null for the main panel.
	 */
	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * A local field is not stored by the data provider.
	 */
	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public CFieldType getFieldType() {
		if (isLocal()) {
			return CFieldType.LOCAL;
		}
		return formula != null ? CFieldType.FORMULA : CFieldType.NORMAL;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	/**
	 * Width of the field in characters, in forms and tables.
	 */
	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public CFieldAlign getAlign() {
		return align;
	}

	public void setAlign(CFieldAlign align) {
		this.align = align;
	}

	/**
	 * Alignment in table columns, the field alignment unless set.
	 */
	public CFieldAlign getColumnAlign() {
		return columnAlign != null ? columnAlign : getAlign();
	}

	public void setColumnAlign(CFieldAlign columnAlign) {
		this.columnAlign = columnAlign;
	}

	/**
	 * Takes a class name, optionally followed by arguments in parentheses, e.g.
	 * "com.x.MyEditor(rows=3)"; the arguments are applied to the view once built.
	 */
	public void setViewClass(String viewClass) {
		if (viewClass != null && viewClass.indexOf("(") > 0) {
			editorArgs = viewClass.substring(viewClass.indexOf("(") + 1, viewClass.length() - 1);
			viewClass = viewClass.substring(0, viewClass.indexOf("("));
		} else {
			editorArgs = null;
		}
		this.viewClass = viewClass;
	}

	/**
	 * The view class is loaded on use, so a model can be parsed without its views. A class that
	 * cannot be loaded gives null (the default view) after a warning.
	 */
	public Class getViewClass() {
		if (viewClass == null) {
			return null;
		}
		try {
			return Class.forName(viewClass);
		} catch (ClassNotFoundException e) {
			Log.warning("view class " + viewClass + " of field " + this + " not found", e);
			return null;
		}
	}

	public String getEditorArgs() {
		return editorArgs;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public CFieldFormatter getFieldFormatter() {
		return fieldFormatter;
	}

	public void setFieldFormatter(CFieldFormatter fieldFormatter) {
		this.fieldFormatter = fieldFormatter;
	}

	public CFieldFilter getFieldFilter() {
		return fieldFilter;
	}

	public void setFieldFilter(CFieldFilter fieldFilter) {
		this.fieldFilter = fieldFilter;
	}

	public void addConstraint(CConstraint constraint) {
		if (constraints == null) {
			constraints = new ArrayList<CConstraint>();
		}
		constraints.add(constraint);
	}

	/**
	 * Null when the field has no constraint.
	 */
	public List<CConstraint> getConstraints() {
		return constraints;
	}

	/**
	 * True for values too big to be inlined in SQL requests (text, blobs): they are bound as
	 * statement parameters.
	 */
	public boolean isLarge() {
		return false;
	}

	/**
	 * Converts a value (a String read from the database or XML, or a value of another class) to
	 * the field class. The base field keeps the value as is.
	 */
	public Object convert(Object value) throws CException {
		return value;
	}

	/**
	 * Called before a value is stored on an object: a non-null value must be of the field class.
	 */
	protected void checkValue(Object value) throws IllegalArgumentException {
		if (value != null && getFieldClass() != null && !getFieldClass().isInstance(value)) {
			throw new IllegalArgumentException("cannot setValue on field " + this + ", '" + value + "' of class "
					+ value.getClass().getName() + " is not a " + getFieldClass().getName());
		}
	}

	/**
	 * The text shown to the user: the formatter result when a formatter is set, "" for null.
	 */
	public String getDisplayValue(Object value) {
		if (fieldFormatter != null) {
			return fieldFormatter.format(this, value);
		}
		return value == null ? "" : value.toString();
	}

	public CFilterCondition[] getFilterConditions() {
		return conditions;
	}

	public boolean hasCondition(CFilterCondition condition) {
		for (CFilterCondition c : getFilterConditions()) {
			if (c == condition) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles EQUALS, DIFFERENT and IS_NULL; subclasses handle their other conditions first.
	 * Two nulls are equal.
	 */
	public boolean compare(CFilterCondition condition, Object val1, Object val2) {
		if (condition == CFilterCondition.IS_NULL) {
			return val1 == null;
		}
		boolean equals = val1 == null ? val2 == null : val1.equals(val2);
		if (condition == CFilterCondition.EQUALS) {
			return equals;
		}
		if (condition == CFilterCondition.DIFFERENT) {
			return !equals;
		}
		throw new CException("condition " + condition + " not handled by field " + this);
	}

	/**
	 * Sort order of two values: nulls first, then Comparable order, else the text order.
	 */
	public int compare(Object o1, Object o2) {
		if (o1 == null || o2 == null) {
			return o1 == null ? (o2 == null ? 0 : -1) : 1;
		}
		if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
			return ((Comparable) o1).compareTo(o2);
		}
		return o1.toString().compareTo(o2.toString());
	}

	/**
	 * Attributes shared by every field element, named as CModelParser reads them.
	 */
	protected XmlWriter.Attributes getXmlAttributes() {
		XmlWriter.Attributes atts = super.getXmlAttributes();
		atts.add("shortName", shortName);
		atts.add("displayName", displayName);
		atts.add("placeHolder", placeHolder);
		atts.add("column", column);
		atts.add("tab", tab);
		atts.add("group", group);
		if (local) {
			atts.add("local", "true");
		}
		if (defaultValue instanceof CIdGenerator) {
			atts.add("generator", defaultValue.getClass().getName());
		} else if (defaultValue != null) {
			atts.add("defaultValue", defaultValue instanceof String ? (String) defaultValue : getValueAsString(defaultValue));
		}
		atts.add("columns", String.valueOf(columns));
		if (align != CFieldAlign.LEFT) {
			atts.add("align", align.toString());
		}
		if (columnAlign != null) {
			atts.add("columnAlign", columnAlign.toString());
		}
		if (viewClass != null) {
			atts.add("viewClass", editorArgs != null ? viewClass + "(" + editorArgs + ")" : viewClass);
		}
		if (constraints != null) {
			StringBuilder sb = new StringBuilder();
			for (CConstraint c : constraints) {
				// constraints of the kit package are found by their short name
				Class cc = c.getClass();
				String cname = cc.getPackage().getName().equals("com.dormetor.kit.constraint") ? cc.getSimpleName() : cc.getName();
				sb.append(sb.length() > 0 ? " " : "").append(cname);
			}
			atts.add("constraints", sb.toString());
		}
		if (fieldFormatter != null) {
			atts.add("formatter", fieldFormatter.getClass().getName());
		}
		return atts;
	}

	public String toString() {
		return getClass().getSimpleName() + "<" + (cclass != null ? cclass.getId() + "." : "") + getId() + ">";
	}
}
