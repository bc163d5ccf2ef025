/*
 * Represents a tree of filter conditions joined by AND or OR. The leaves are CFilterElement
 * objects and the inner nodes are nested CFilter objects, and each node can be negated as a whole.
 * The same tree is evaluated in memory against a CObject by match, rendered as a SQL where clause
 * by toSql or a full select by toFullSql, turned into readable text, and written to or read back
 * from XML. Reading works through SAX callbacks on the root filter: startElement and endElement
 * share a stack of open filters and the pending formula-values state, so each tag attaches to the
 * filter on top of the stack.
 */
package com.dormetor.kit.model.filter;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p>Cette classe représente un filtre SQL gère l'opérateur logique ET et OU
 * entre les filtres élémentaires et les filtres eux-mêmes</p>
 */
public class CFilter extends XmlSyncer implements CFilterInterface
{

	/**
	 * Tag name used when writing a filter and when recognizing filter tags, root or nested, during
	 * parsing; getElementName returns it as well.
	 */
	public static final String FILTER = "filter";

	public enum CFilterType {
		AND_FILTER,
		OR_FILTER
	}

	/**
	 * The copy gets new element, join-condition and formula-value containers, so adding to the
	 * copy's lists leaves this filter unchanged. The elements, join conditions and value arrays
	 * inside them are shared, not duplicated, and the parse stack is not copied.
	 */
	@Override
	public CFilter clone() {
		CFilter f = new CFilter(type);
		f.joinField = joinField;
		f.name = name;
		f.cclass = cclass;
		f.inverted = inverted;
		// A null list stays null in the copy, so the copy keeps reporting zero elements and still
		// matches everything.
		if (elements != null) {
			f.elements = new ArrayList<CFilterInterface>();
			f.elements.addAll(elements);
		}
		if (joinConditions != null) {
			f.joinConditions = new ArrayList<CJoinCondition>();
			f.joinConditions.addAll(joinConditions);
		}
		if (formulaValues != null) {
			f.formulaValues = new HashMap<String, String[]>();
			for (String fv : formulaValues.keySet()) {
				f.formulaValues.put(fv, formulaValues.get(fv));
			}
		}
		return f;
	}
	private CFilterType type;
	/**
	 * Created lazily by add and set back to null by clear; getElementCount, match, toSql and the
	 * other loops treat null as having no conditions.
	 */
	private List<CFilterInterface> elements;
	private String name;
	/**
	 * Class this filter is scoped to. In toSql a nested filter with a cclass is rendered against
	 * it instead of the parent's target, getRelationFilters moves out elements on other classes,
	 * and equals compares it by reference.
	 */
	protected CClass cclass;
	/**
	 * Negates the combined result in match and wraps the generated SQL in NOT (...).
	 */
	private boolean inverted = false;
	private String joinField;
	List<CJoinCondition> joinConditions;
	/**
	 * Maps a field id to the strings that replace that field's formula placeholders {0}, {1} and
	 * so on when the column list is built.
	 */
	HashMap<String, String[]> formulaValues;

	public CFilter() {
		this(CFilterType.AND_FILTER);
	}

	public CFilter(CFilterType type) {
		this.type = type;
	}

	public CFilter(CField field, Object value) {
		this(field, CFilterCondition.EQUALS, value);
	}

	/**
	 * For example, new CFilter(a, b, OR_FILTER) matches when either a or b matches.
	 */
	public CFilter(CFilterInterface filter1, CFilterInterface filter2, CFilterType type) {
		this(type);
		add(filter1);
		add(filter2);
	}

	/**
	 * Constructeur de filtre à un seul élément
	 * 
	 * @param field
	 * @param cond
	 * @param value
	 */
	public CFilter(CField field, CFilterCondition cond, Object value) {
		this();
		add(new CFilterElement(field, cond, value));
	}

	/**
	 * Constructeur de filtre contenant l'élément donné
	 * 
	 * @param elem
	 */
	public CFilter(CFilterInterface elem) {
		this();
		add(elem);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object f) {
		// Equality needs the same type, negation flag, the identical cclass reference and pairwise
		// equal elements in the same order; name, join field, join conditions and formula values
		// are not compared.
		if (f == null || !(f instanceof CFilter))
			return false;
		if (((CFilter) f).getElementCount() != getElementCount())
			return false;
		if (((CFilter) f).getType() != getType())
			return false;
		if (((CFilter) f).isInverted() != isInverted())
			return false;
		if (cclass != ((CFilter) f).getCClass())
			return false;
		for (int i = getElementCount() - 1; i >= 0; i--)
			if (!getElement(i).equals(((CFilter) f).getElement(i)))
				return false;
		return true;
	}

	/**
	 * retourne le nombre d'éléments dans le filtre General
	 */
	public int getElementCount() {
		if (elements == null)
			return 0;
		return elements.size();
	}

	/**
	 * retourne l'élément en position donnée
	 * 
	 * @param index
	 */
	public CFilterInterface getElement(int index) {
		// Callers must keep the index below getElementCount; on a filter with no elements the list
		// is null and this call throws.
		return elements.get(index);
	}

	/**
	 * configure le type de ce filtre
	 * 
	 * @param type
	 *            le nouveau type, ne doit pas etre null
	 */
	public void setType(CFilterType type) {
		if (type == null)
			throw new NullPointerException("bad type");
		this.type = type;
	}

	/**
	 * retourne le type de ce filtre
	 * 
	 * @return le type
	 */
	public CFilterType getType() {
		return type;
	}

	/**
	 * Ajout a ce filtre d'un filtre General
	 * 
	 * @param element
	 *            le filtre (ou filtre elementaire) a ajouter, ne doit pas etre
	 *            null
	 * @exception IllegalArgumentException
	 *                si on ajoute un filtre a lui meme
	 */
	public void add(CFilterInterface element) {
		// A filter containing itself would make match, toSql and listTargetClasses recurse without
		// end.
		if (element == this)
			throw new IllegalArgumentException("cannot add self filter to a filter");
		if (this.elements == null)
			this.elements = new ArrayList<CFilterInterface>();
		this.elements.add(element);
	}

	/**
	 * vide tout les filtres et éléments de ce filtre
	 */
	public void clear() {
		// Setting the list to null gives the same result as a new filter: match returns true and
		// toSql returns null.
		elements = null;
	}

	/**
	 * Ajout le filtre General correspondant a un CChamp dont la hiérarchie de
	 * classe est spécifiée dans la clef
	 * 
	 * @param fieldWithCClass
	 * @param value
	 */
	public void add(String fieldWithCClass, Object value) {
		// The key is split at its first dot, so "player.age" looks up class "player" and then its
		// field "age"; a key without a dot makes indexOf return -1 and substring throws.
		int dotIndex = fieldWithCClass.indexOf(".");
		String cclassId = fieldWithCClass.substring(0, dotIndex);
		CField field = CClass.get(cclassId).getField(fieldWithCClass.substring(dotIndex + 1));
		add(field, value);
	}

	/**
	 * Ajout un filtre ELEMENTAIRE associé a un CChamp avec une relation
	 * d'équivalence qui sera une {@link CFilterElement}
	 * 
	 * @param field
	 * @param value
	 */
	public void add(CField field, Object value) {
		add(new CFilterElement(field, value));
	}

	/**
	 * Ajout un filtre ELEMENTAIRE a partir d'un CChamp et d'un tableau de
	 * valeur
	 * 
	 * @param field
	 * @param condition
	 * @param values
	 */
	public void add(CField field, CFilterCondition condition, Object... values) {
		add(new CFilterElement(field, condition, values));
	}

	/**
	 * Ajoute tous les éléments du filtre pris en paramètre a ce filtre
	 * 
	 * @param filter
	 */
	public void addAll(CFilter filter) {
		// Only filters with the same operator can be merged, because moving an OR filter's
		// elements into an AND filter, or the reverse, would change their meaning. The source's
		// inverted flag is not carried over, and its elements are shared, not copied.
		if (filter.getType() != this.getType())
			throw new IllegalArgumentException("cannot merge elements, filter type differs");
		for (int i = 0; i < filter.getElementCount(); i++)
			add(filter.getElement(i));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean match(final CObject obj) {
		// An empty filter matches every object, even when inverted.
		if (elements == null) {
			return true;
		}
		final int size = elements.size();
		boolean result;
		// The loop stops early: OR stops at the first element that matches and AND at the first
		// that fails. For example, an inverted AND filter whose second element fails returns true
		// without evaluating the rest.
		for (int i = 0; i < size; i++) {
			result = elements.get(i).match(obj);
			if ((type == CFilterType.OR_FILTER) && result) {
				return !inverted;
			}
			if ((type == CFilterType.AND_FILTER) && !result) {
				return inverted;
			}
		}
		// Reaching this line means an OR filter found no match (false) or an AND filter saw every
		// element match (true); negation is applied last.
		result = (type == CFilterType.OR_FILTER ? false : true);
		return inverted ? !result : result;
	}

	/**
	 * Gathers the direct CFilterElement children whose field belongs to a class other than cclass
	 * into one new filter per class, each using this filter's operator. Nested CFilter children
	 * and elements on cclass are left out, and the moved elements stay in this filter as well.
	 * Returns null when no cclass is set.
	 */
	public Hashtable<CClass, CFilter> getRelationFilters() {
		if (cclass == null) {
			return null;
		}
		Hashtable<CClass, CFilter> subfilters = new Hashtable<CClass, CFilter>();
		// Because the scan runs from last to first, each per-class filter holds its elements in
		// the reverse of their order here.
		for (int i = getElementCount() - 1; i >= 0; i--) {
			if (getElement(i) instanceof CFilterElement) {
				CFilterElement el = (CFilterElement) getElement(i);
				CClass subclass = el.getField().getCClass();
				if (subclass != cclass) {
					if (!subfilters.containsKey(subclass)) {
						subfilters.put(subclass, new CFilter(getType()));
					}
					subfilters.get(subclass).add(el);
				}
			}
		}
		return subfilters;
	}

	/**
	 * Construit une clef primaire à partir des contraintes "equals"
	 * 
	 * @param cclass
	 */
	public String convertToPrimaryKey(CClass cclass) {
		// Joins the primary field values in field order with ID_SEPARATOR, each formatted by
		// getValueAsString. For example, two primary fields with values 1 and 2 give "1", the
		// separator, then "2". Values come from getConditionValue, which ignores each element's
		// condition.
		List<CField> keys = Arrays.asList(cclass.getPrimaryFields());
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			if (key.length() > 0)
				key.append(CObject.ID_SEPARATOR);
			Object value = getConditionValue(keys.get(i));
			// When any primary field has no value the method returns null, never a partial key.
			if (value == null)
				return null;
			key.append(keys.get(i).getValueAsString(value));
		}
		return key.toString();
	}

	private Object getConditionValue(CField field) {
		// Only direct elements are searched, fields are compared by reference, and when a field
		// appears twice the later element wins because the scan runs backwards.
		for (int i = getElementCount() - 1; i >= 0; i--) {
			if (getElement(i) instanceof CFilterElement) {
				CFilterElement e = (CFilterElement) getElement(i);
				if (e.getField() == field) {
					return e.getValue();
				}
			}
		}
		return null;
	}

	public void setCClass(CClass cclass) {
		this.cclass = cclass;
	}

	public CClass getCClass() {
		return cclass;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isInverted() {
		return inverted;
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	/**
	 * Returns true for an empty filter, or when the set of classes used by every leaf, nested
	 * filters included, is exactly targetClass; leaves on two classes give a set of size two and
	 * false.
	 */
	public boolean isOnlyOn(CClass targetClass) {
		if (elements == null) {
			return true;
		}
		LinkedHashSet<CClass> classes = listTargetClasses(targetClass);
		if (classes.size() != 1 || !classes.contains(targetClass)) {
			return false;
		}
		return true;
	}

	/**
	 * retourne la requete SQL complete pour ce filtre
	 * 
	 * @param targetClass
	 *            la classe cible pour ce filtre
	 * @return la chaine de caracteres correspondant a la requete SQL effectuant
	 *         la selection des objets cibles filtres
	 */
	public String toFullSql(CClass targetClass, CSqlDataProvider provider) {
		// Produces "select <columns> from <table> where <conditions>". The where part is left out
		// when there are no elements or when toSql returns null. The from clause uses
		// targetClass's own table, while toSql may use its superclass instead.
		String req = "select " + buildSqlColumnList(targetClass, provider) + " from " + targetClass.getTable();

		String where = getElementCount() > 0 ? toSql(targetClass, provider) : null;
		if (where != null) {
			req += " where " + where;
		}
		return req;
	}

	/**
	 * Local fields and lazy-loaded normal fields are skipped. Normal fields become table.column,
	 * and when the provider uses aliases, table name plus column are appended as an alias, so
	 * table PLAYER and column AGE give "PLAYER.AGE as PLAYERAGE". Other field types contribute
	 * their formula under their column name.
	 */
	public String buildSqlColumnList(CClass targetClass, CSqlDataProvider provider) {
		StringBuffer sb = new StringBuffer();
		int count = targetClass.getFieldCount();
		for (int i = 0; i < count; i++) {
			CField field = targetClass.getField(i);
			if (field.isLocal()) {
				continue;
			}
			if (field.getFieldType() == CField.CFieldType.NORMAL) {
				if (field.hasTag(CEntity.Tag.LAZY_LOAD)) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(targetClass.getTable())
						.append('.')
						.append(field.getColumn());
				if (provider.useAliases()) {
					sb.append(" as " + targetClass.getTable())
							.append(field.getColumn());
				}
			} else {
				// A formula containing "{" needs placeholder values and is emitted only when
				// setFormulaValues supplied them for that field id; otherwise the field is left
				// out of the list. For example, formula "count({0})" with values ["x"] gives
				// "count(x) as COL". Formulas without braces are always emitted as written.
				boolean hasValues = field.getFormula() != null && field.getFormula().contains("{");
				if (hasValues && formulaValues != null && formulaValues.containsKey(field.getId())) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(buildFormula(field)).append(" as ").append(field.getColumn());
				} else if (!hasValues) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(field.getFormula())
							.append(" as ")
							.append(field.getColumn());
				}
			}
			if (field.getColumn() == null) {
				System.out.println("ca chie !");
			}
		}
		return sb.toString();
	}

	/**
	 * Each {i} is replaced for every index of the supplied array. Placeholders with no value stay
	 * in the text and extra values are unused, so "{0}+{1}" with ["a"] gives "a+{1}".
	 */
	private String buildFormula(CField field) {
		String formula = field.getFormula();
		if (formula == null)
			throw new NullPointerException("Field " + field + " has no fornmula");
		if (formulaValues != null && formulaValues.containsKey(field.getId())) {
			String[] values = formulaValues.get(field.getId());
			for (int i = 0; i < values.length; i++)
				formula = formula.replace("{" + i + "}", values[i]);
			return formula;
		}
		return field.getFormula();
	}

	/**
	 * Replaces any earlier values for the same field; the array is stored as given.
	 */
	public void setFormulaValues(String fieldId, String... values) {
		if (formulaValues == null) {
			formulaValues = new HashMap<String, String[]>();
		}
		formulaValues.put(fieldId, values);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toSql(CClass targetClass, CSqlDataProvider provider) {
		// Only one level of superclass is climbed.
		if (targetClass != null && targetClass.getSuperClass() != null) {
			targetClass = targetClass.getSuperClass();
		}
		if (elements == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < elements.size(); i++) {
			CFilterInterface e = elements.get(i);
			// A nested filter with its own cclass renders against that class; every other child
			// gets the possibly replaced target of this filter.
			String req = e.toSql(
					(((e instanceof CFilter) && (((CFilter) e).getCClass() != null)) ? ((CFilter) e).getCClass() : targetClass)
					, provider);
			// Children that return null are skipped together with their operator, so the output
			// stays well formed. Nested filters are put in parentheses so their own operator binds
			// first, as in a AND (b OR c).
			if (req != null) {
				if (sb.length() > 0) {
					sb.append(type == CFilterType.OR_FILTER ? " OR " : " AND ");
				}
				if (e instanceof CFilter) {
					sb.append("(" + req + ")");
				} else {
					sb.append(req);
				}
			}
		}
		// Returning null rather than an empty string lets toFullSql drop the where clause; an
		// inverted filter with no output also returns null, never NOT ().
		if (sb.length() == 0) {
			return null;
		}
		if (!inverted) {
			return sb.toString();
		}
		return "NOT (" + sb.toString() + ")";
	}

	/**
	 * liste les classes cibles référencées dans les filtres élémentaires qui
	 * composent cet objet
	 * 
	 * @param targetClass
	 *            la classe de référence, transmise aux sous-filtres
	 */
	protected LinkedHashSet<CClass> listTargetClasses(CClass targetClass) {
		// targetClass is only passed down to nested filters. The classes come from each leaf's
		// field in first-seen order, and every child that is not a CFilter is cast to
		// CFilterElement.
		LinkedHashSet<CClass> classes = new LinkedHashSet<CClass>();
		if (elements == null) {
			return classes;
		}
		for (int i = 0; i < elements.size(); i++) {
			CFilterInterface e = elements.get(i);
			if (e instanceof CFilter) {
				classes.addAll(((CFilter) e).listTargetClasses(targetClass));
			} else {
				classes.add(((CFilterElement) e).getField().getCClass());
			}
		}
		return classes;
	}

	/**
	 * retourne ce filtre sous forme xml
	 * 
	 * @return la representation xml de ce filtre, ex. lorsqu'il contient les conditions :
	 *         joueur.age > 16 et equipe.nom = xxx , et qu'il porte le nom "ma
	 *         selection", le xml ressemblera a : &lt;filter type="AND"
	 *         name="ma selection"&gt; &lt;filter-element cclass="joueur"
	 *         cfield="age" condition="GREATER_THAN" value1="16"/&gt;
	 *         &lt;filter-element cclass="equipe" cfield="nom"
	 *         condition="EQUALS" value1="xxx"/&gt; &lt;/filter&gt;
	 */
	public String toXml() {
		StringWriter w = new StringWriter();
		XmlWriter writer = new XmlWriter(new PrintWriter(w));
		writeXml(writer);
		writer.close();
		return w.toString();
	}

	@Override
	public void writeXml(XmlWriter xml) {
		writeXml(xml, new XmlWriter.Attribute[]{null});
	}

	/**
	 * Type is always written as AND or OR and name is always written, as an empty string when
	 * null; cclass and inverted appear only when set, followed by any extra attributes. Join
	 * field, join conditions and formula values are not part of the output.
	 */
	public void writeXml(XmlWriter xml, XmlWriter.Attribute... atts) {
		List<XmlWriter.Attribute> attributes = new ArrayList<XmlWriter.Attribute>();
		attributes.add(new XmlWriter.Attribute("type", getType() == CFilterType.AND_FILTER ? "AND" : "OR"));
		attributes.add(new XmlWriter.Attribute("name", name != null ? name : ""));
		if (cclass != null) {
			attributes.add(new XmlWriter.Attribute("cclass", cclass.getId()));
		}
		if (inverted) {
			attributes.add(new XmlWriter.Attribute("inverted", "true"));
		}
		if (atts != null) {
			for (XmlWriter.Attribute att : atts) {
				attributes.add(att);
			}
		}
		xml.open(FILTER, attributes.toArray(new XmlWriter.Attribute[attributes.size()]));
		if (elements != null) {
			// Each child writes itself, so nested filters produce nested filter tags.
			for (int i = 0; i < elements.size(); i++) {
				CFilterInterface f = elements.get(i);
				f.writeXml(xml);
			}
		}
		xml.close(FILTER);
	}

	/**
	 * crée et initialise une nouvelle instance de CFilter a partir du xml source
	 * 
	 * @param xml
	 *            la description de filtre au format xml
	 * @return la nouelle instance
	 */
	public static CFilter readXml(String xml) throws SAXException, ParserConfigurationException, IOException {
		// The new filter is both the result and the SAX content handler: the first filter tag
		// configures it and deeper filter tags become its children.
		CFilter filter = new CFilter();
		StringReader input = new StringReader(xml);
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		// les entités externes ne sont jamais chargées
		xmlReader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		xmlReader.setContentHandler(filter);
		xmlReader.parse(new InputSource(input));
		input.close();
		return filter;
	}

	@Override
	public String getElementName() {
		return FILTER;
	}
	/**
	 * Null until the first filter tag of a parse. The top of the stack is the filter that receives
	 * new elements, formula values and join conditions.
	 */
	protected Stack<CFilter> stack = null;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		if (qName.equals(FILTER)) {
			if (stack == null) {
				stack = new Stack<CFilter>();
				stack.push(this);
			} else {
				CFilter cf = new CFilter();
				stack.peek().add(cf);
				stack.push(cf);
			}
			// Attributes missing from the tag leave the current values, so an untyped filter stays
			// AND; any type value other than "AND" means OR.
			if (atts.getValue("name") != null) {
				stack.peek().setName(atts.getValue("name"));
			}
			if (atts.getValue("cclass") != null) {
				stack.peek().setCClass(CClass.get(atts.getValue("cclass")));
			}
			if (atts.getValue("inverted") != null) {
				stack.peek().inverted = Boolean.parseBoolean(atts.getValue("inverted"));
			}
			if (atts.getValue("join") != null) {
				stack.peek().setJoinField(atts.getValue("join"));
			}
			if (atts.getValue("type") != null) {
				stack.peek().setType(atts.getValue("type").equals("AND")
						? CFilterType.AND_FILTER
						: CFilterType.OR_FILTER);
			}
		} else if (qName.equals("filter-element")) {
			// An element with an unknown class, field or bad value is logged and skipped instead
			// of stopping the parse; it is added only after all its values have been converted.
			try {
				CFilterCondition cond = CFilterCondition.EQUALS;
				if (atts.getValue("condition") != null) {
					cond = CFilterCondition.getCondition(atts.getValue("condition"));
				}
				// Both "cclass" and "class" are accepted for the class, and both "cfield" and
				// "field" for the field.
				CClass cclass = CClass.get(atts.getValue("cclass") != null ? atts.getValue("cclass") : atts.getValue("class"));
				if (cclass == null) {
					throw new NullPointerException("filter element must declare cclass attribute");
				}
				CField field = cclass.getField(atts.getValue("cfield") != null ? atts.getValue("cfield") : atts.getValue("field"));
				CFilterElement elem = new CFilterElement(field);
				if (atts.getValue("inverted") != null) {
					elem.setInverted(Boolean.parseBoolean(atts.getValue("inverted")));
				}
				elem.setCondition(cond);
				// Reads valueN for each argument from the last to the first. The first argument
				// also falls back to "value", and empty strings count as null. For example, a
				// two-argument condition puts value2 in slot 1 and value1 in slot 0.
				for (int i = cond.getNumArgs(); i > 0; i--) {
					String vkey = "value" + i;
					String value = atts.getValue(vkey);
					if (value == null && i == 1) {
						value = atts.getValue("value");
					}
					if (value != null && value.length() == 0) {
						value = null;
					}
					if (value != null) {
						// Relation fields resolve their text through the session's relation
						// binder; all other fields convert it with field.convert.
						if (field instanceof CRelationField) {
							elem.setValue(i - 1, CSession.getInstance().getRelationBinder().get((CRelationField) field, value));
						} else {
							elem.setValue(i - 1, field.convert(value));
						}
					} else {
						elem.setValue(i - 1, null);
					}
				}
				stack.peek().add(elem);
			} catch (Exception e) {
				Log.warning("bad filter element found, skipped", e);
			}
		} else if (qName.equals("formula-values")) {
			// Opens a group: the formula-value tags that follow collect into the list until the
			// closing tag hands them to the filter on top of the stack.
			formulaField = atts.getValue("field");
			parsedFormulaValues = new ArrayList<String>();
		} else if (qName.equals("formula-value")) {
			String value = atts.getValue("value");
			parsedFormulaValues.add(value);
		} else if (qName.equals("join-condition")) {
			String fieldId = atts.getValue("field");
			String classes = atts.getValue("classes");
			CFilter f = stack.peek();
			// Each class name is looked up with CClass.get, and the join condition is attached to
			// the filter on top of the stack.
			String[] cnames = Utilities.splitString(classes, " ,/");
			List<CClass> list = new ArrayList<CClass>();
			for (String cname : cnames)
				list.add(CClass.get(cname));
			f.addJoinCondition(fieldId, list.toArray(new CClass[list.size()]));
		}
	}
	/**
	 * Parse state shared between the start and end of a formula-values group.
	 */
	private String formulaField;
	private List<String> parsedFormulaValues;

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (qName.equals(FILTER)) {
			// Closing a filter tag pops it, so later sibling tags attach to its parent.
			stack.pop();
		} else if (qName.equals("formula-values")) {
			String[] values = parsedFormulaValues.toArray(new String[parsedFormulaValues.size()]);
			stack.peek().setFormulaValues(formulaField, values);
			formulaField = null;
			parsedFormulaValues = null;
		}
		// End events reach the XmlSyncer superclass only after the root filter has been popped.
		if (stack.isEmpty()) {
			super.endElement(namespaceURI, localName, qName);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "filter cclass=" + cclass + (cclass != null ? " sql=" + toSql(cclass, null)
				: " readable=" + (cclass != null ? getReadableString() : ""));
	}

	@Override
	public String getReadableString() {
		// An empty filter reads as "Tous". Otherwise the children's texts are joined by " et " or
		// " ou ", prefixed by the class name and "(s) dont " when cclass is set.
		if (getElementCount() == 0) {
			return "Tous";
		}
		StringBuffer sb = new StringBuffer(getCClass() != null ? getCClass().getName() + "(s) dont " : "");
		for (int i = 0; i < getElementCount(); i++) {
			sb.append(getElement(i).getReadableString());
			if (i < getElementCount() - 1) {
				sb.append(type == CFilterType.AND_FILTER ? " et " : " ou ");
			}
		}
		return sb.toString();
	}

	public String getJoinField() {
		return joinField;
	}

	public void setJoinField(String joinField) {
		this.joinField = joinField;
	}

	/**
	 * Each call appends a new condition, and duplicates are kept.
	 */
	public void addJoinCondition(String joinField, CClass... classes) {
		if (joinConditions == null) {
			joinConditions = new ArrayList<CJoinCondition>();
		}
		joinConditions.add(new CJoinCondition(joinField, classes));
	}

	/**
	 * The list is stored as given, not copied.
	 */
	public void setJoinConditions(List<CJoinCondition> joinConditions) {
		this.joinConditions = joinConditions;
	}

	public List<CJoinCondition> getJoinConditions() {
		return joinConditions;
	}

	/**
	 * Inner class, so each instance is tied to an enclosing CFilter.
	 */
	public class CJoinCondition {

		String joinField;
		List<CClass> classes;

		public CJoinCondition(String joinField, CClass... classes) {
			this.joinField = joinField;
			this.classes = Arrays.asList(classes);
		}

		/**
		 * Joins the first class to each of the others on the same field, each side using its own
		 * table and its own column for that field. Classes A, B and C give "A.col = B.col AND
		 * A.col = C.col"; fewer than two classes give an empty string.
		 */
		public String toSql() {
			String cond = "";
			for (int i = 1; i < classes.size(); i++) {
				CClass cclass = classes.get(i);
				cond = cond.length() > 0 ? cond + " AND " : cond;
				cond += classes.get(0).getTable() + "." + classes.get(0).getField(joinField).getColumn() + " = " +
						cclass.getTable() + "." + cclass.getField(joinField).getColumn();
			}
			return cond;
		}
	}
}
