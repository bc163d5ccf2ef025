package com.dormetor.kit.model;

import com.dormetor.kit.model.field.CDataField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * <p>Static helpers on model objects: XML writing and reading of objects, transactions and error
 * contexts (as exchanged by the web services and CServicesDataProvider), date comparisons, sorts,
 * sums and copies of a class's rows between two data providers.</p>
 * <p>An object is written as an element named after its class id, with a "state" attribute and,
 * unless the object is new, an "id" attribute. Each field is a child element named after the
 * field id holding field.getValueAsString(value) (an empty element is a null value). A single
 * relation holds the key of the related object, and a composition holds the composed objects as
 * nested object elements. A list of objects is wrapped in an "objects" element carrying the class
 * id and the object count.</p>
 * <pre>
 * &lt;objects cclass="Ecriture" count="1"&gt;
 *   &lt;Ecriture state="SYNC" id="12"&gt;
 *     &lt;ecritureId&gt;12&lt;/ecritureId&gt;
 *     &lt;journalId&gt;3&lt;/journalId&gt;
 *     &lt;lignes&gt;
 *       &lt;LigneEcriture state="SYNC" id="40"&gt;...&lt;/LigneEcriture&gt;
 *     &lt;/lignes&gt;
 *   &lt;/Ecriture&gt;
 * &lt;/objects&gt;
 * </pre>
 */
public class CUtilities
{
	private static final String OBJECTS = "objects";

	// -------------------------------------------------------------------------
	// XML writing
	// -------------------------------------------------------------------------

	/**
	 * <p>Writes the object with its current values, data fields included.</p>
	 * @param depth the number of composition levels written, -1 for all of them
	 */
	public static void write(CObject object, XmlWriter xml, int depth)
	{
		write(object, xml, depth, true);
	}

	/**
	 * <p>Writes the objects of the given class inside an "objects" element.</p>
	 * @param withData if false, the embedded data fields (blobs) are left out
	 */
	public static void write(List<CObject> objects, CClass cclass, XmlWriter xml, int depth, boolean withData)
	{
		xml.open(OBJECTS, new XmlWriter.Attribute("cclass", cclass.getId()), new XmlWriter.Attribute("count", String.valueOf(objects.size())));
		for(CObject object : objects)
			write(object, xml, depth, withData);
		xml.close(OBJECTS);
	}

	private static void write(CObject object, XmlWriter xml, int depth, boolean withData)
	{
		CClass cclass = object.getCClass();
		XmlWriter.Attributes atts = new XmlWriter.Attributes();
		atts.add("state", object.getState().name());
		// a new object has only a temporary id, if any
		if(!object.isNew())
			atts.add("id", object.getId());
		xml.open(cclass.getId(), atts);

		for(CField field : cclass.getAllFields())
		{
			if(field instanceof CVirtualField)
				continue;
			if(isComposition(field))
			{
				// depth -1 never reaches 0, so every level is written
				Object value = depth != 0 ? object.getCurrentValue(field) : null;
				if(value == null || value == object.getParent())
					continue;
				// through open(String, Attribute...) so that a JSonWriter writes it too
				xml.open(field.getId(), new XmlWriter.Attribute[0]);
				if(value instanceof CObject)
					write((CObject)value, xml, depth - 1, withData);
				else
				{
					CObjectSet set = (CObjectSet)value;
					for(int i=0; i<set.size(); i++)
						write(set.get(i), xml, depth - 1, withData);
				}
				xml.close(field.getId());
			}
			// reverse relations are local, multiple associations are not stored on the object
			else if(field instanceof CRelationField && (field.isLocal() || ((CRelationField)field).isMultiple()))
				continue;
			else if(!withData && field instanceof CDataField && !((CDataField)field).isFileType())
				continue;
			else
				xml.add(field.getId(), field.getValueAsString(object.getCurrentValue(field)));
		}
		xml.close(cclass.getId());
	}

	/**
	 * <p>Returns the transaction as written by CTransaction.write, with the XML header.</p>
	 */
	public static String writeTransaction(CTransaction transaction)
	{
		StringWriter out = new StringWriter();
		XmlWriter xml = new XmlWriter(new PrintWriter(out));
		transaction.write(xml);
		xml.close();
		return out.toString();
	}

	// -------------------------------------------------------------------------
	// XML reading
	// -------------------------------------------------------------------------

	/**
	 * <p>Reads a transaction written by CTransaction.write ("create", "update" and "delete"
	 * units). Updated and deleted objects, and the existing parts of compositions, are those of the
	 * session, the values read are set on them as new values. Without a session every object is
	 * rebuilt from the XML as a new object.</p>
	 */
	public static CTransaction parseTransaction(CSession session, String xml) throws Exception
	{
		CTransaction transaction = new CTransaction();
		for(Element unit : children(parseXml(xml)))
		{
			String type = unit.getTagName();
			if(type.equals("delete"))
			{
				transaction.addDelete(find(session, CClass.get(unit.getAttribute("cclass")), unit.getAttribute("id")));
				continue;
			}
			CObject object = readObject(session, children(unit).get(0));
			if(type.equals("create"))
				transaction.addCreate(object);
			else
			{
				if(session != null && object.isNew())
					throw new CException("objet "+unit.getAttribute("cclass")+" "+unit.getAttribute("id")+" introuvable");
				transaction.addUpdate(object);
			}
		}
		return transaction;
	}

	/**
	 * <p>Reads objects written by write(List, ...) or write(CObject, ...), such as a /query
	 * answer. The objects are built as a data provider builds them: their values are new values
	 * and relations hold the keys of the related objects.</p>
	 * @param register if true, the objects are loaded into the session as SYNC objects (the
	 * cached instances are returned)
	 * @param recursive if true, the composed objects are read too, otherwise the session finds
	 * them later
	 */
	public static CObjectSet parseObjects(CSession session, String xml, boolean register, boolean recursive) throws Exception
	{
		Element root = parseXml(xml);
		List<Element> elements = root.getTagName().equals(OBJECTS) ? children(root) : Collections.singletonList(root);
		CSimpleObjectSet set = new CSimpleObjectSet(CClass.get(root.getTagName().equals(OBJECTS) ? root.getAttribute("cclass") : root.getTagName()));
		for(Element element : elements)
			set.addObject(readRaw(session, element, register, recursive));
		return set;
	}

	/**
	 * <p>Reads a single object of the given class (a configuration object sent to a report),
	 * written by write(CObject, ...), into a new object. Relations are resolved through the
	 * session.</p>
	 */
	public static CObject parseCustomObject(CClass cclass, String xml) throws Exception
	{
		CObject object = new CObject(cclass);
		readValues(CSession.getInstance(), object, parseXml(xml));
		return object;
	}

	/**
	 * <p>Reads the "errors" element written by CErrorContext.writeXml: "error" elements, with
	 * "cclass" and "field" attributes for an error on a field, and "warning" elements.</p>
	 */
	public static CErrorContext parseErrorContext(String xml) throws Exception
	{
		CErrorContext error = new CErrorContext();
		for(Element element : children(parseXml(xml)))
		{
			String message = element.getTextContent();
			if(element.getTagName().equals("warning"))
				error.addWarning(message);
			else if(element.hasAttribute("field"))
				error.addError(CClass.get(element.getAttribute("cclass")).getField(element.getAttribute("field")), message);
			else
				error.addError(message);
		}
		return error;
	}

	/**
	 * <p>Builds an object as a data provider does (see parseObjects).</p>
	 */
	private static CObject readRaw(CSession session, Element element, boolean register, boolean recursive)
	{
		CClass cclass = CClass.get(element.getTagName());
		CObject object = new CObject(cclass, false);
		for(Element child : children(element))
		{
			CField field = cclass.getField(child.getTagName());
			if(!isComposition(field))
			{
				object.setValueImpl(cclass, field, text(child));
				continue;
			}
			CRelationField rel = (CRelationField)field;
			List<Element> parts = children(child);
			if(recursive)
			{
				CSimpleObjectSet set = new CSimpleObjectSet(rel.getTargetClass());
				for(Element part : parts)
					set.addObject(readRaw(session, part, register, true));
				set.setParent(object);
				object.setValueImpl(cclass, field, rel.isMultiple() ? set : set.size() > 0 ? set.get(0) : null);
			}
			// an owned single composition is stored as the key of the composed object
			else if(!rel.isMultiple() && !rel.isReverse() && parts.size() > 0 && parts.get(0).hasAttribute("id"))
				object.setValueImpl(cclass, field, parts.get(0).getAttribute("id"));
		}
		if(register)
		{
			// same sequence as a load through the session
			object.updateObjectFromValuesNoCheck();
			object = session.getCache().add(object);
			cclass.firePostLoad(object);
			object.updateObjectFromValues(true);
			object.setState(CObject.CObjectState.SYNC);
		}
		return object;
	}

	/**
	 * <p>Returns the session object with the id of the element, or a new object, and sets the
	 * values read on it.</p>
	 */
	private static CObject readObject(CSession session, Element element)
	{
		CClass cclass = CClass.get(element.getTagName());
		CObject object = session != null && element.hasAttribute("id") ? session.get(cclass, element.getAttribute("id")) : null;
		if(object == null)
			object = new CObject(cclass);
		readValues(session, object, element);
		return object;
	}

	private static void readValues(CSession session, CObject object, Element element)
	{
		CClass cclass = object.getCClass();
		for(Element child : children(element))
		{
			CField field = cclass.getField(child.getTagName());
			if(!isComposition(field))
			{
				String text = text(child);
				// relations are resolved to the related objects when a session is given
				if(text != null && field instanceof CRelationField && session != null)
					object.setValue(field, session.getRelationBinder().get((CRelationField)field, text));
				else
					object.setValue(field, text == null ? null : field.convert(text));
				continue;
			}
			List<Element> parts = children(child);
			if(((CRelationField)field).isMultiple())
			{
				// the new set replaces the current one: missing parts are deleted on update
				CSimpleObjectSet set = new CSimpleObjectSet(((CRelationField)field).getTargetClass());
				for(Element part : parts)
				{
					CObject o = readObject(session, part);
					o.setParent(object);
					set.addObject(o);
				}
				object.setValue(field, set);
			}
			else if(parts.size() > 0)
			{
				CObject part = (CObject)object.getCurrentValue(field);
				if(part != null)
					readValues(session, part, parts.get(0));
				else
				{
					part = readObject(session, parts.get(0));
					part.setParent(object);
					object.setValue(field, part);
				}
			}
		}
	}

	/**
	 * <p>Returns the session object with the given id. Without a session, a new object holding the
	 * key values of the id is returned.</p>
	 */
	private static CObject find(CSession session, CClass cclass, String id)
	{
		if(session != null)
			return session.get(cclass, id);
		CObject object = new CObject(cclass);
		CField[] keys = cclass.getPrimaryFields();
		String[] values = id.split("\\"+CObject.ID_SEPARATOR);
		for(int i=0; i<keys.length; i++)
			object.setValue(keys[i], keys[i].convert(values[i]));
		return object;
	}

	private static boolean isComposition(CField field)
	{
		return field instanceof CRelationField && ((CRelationField)field).getRelationType() == CRelationField.RelationType.COMPOSITION;
	}

	/**
	 * <p>Text of a value element, null when empty.</p>
	 */
	private static String text(Element element)
	{
		String text = element.getTextContent();
		return text.length() == 0 ? null : text;
	}

	private static Element parseXml(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// never resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	private static List<Element> children(Element element)
	{
		List<Element> list = new ArrayList<Element>();
		for(Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
			if(node.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element)node);
		return list;
	}

	// -------------------------------------------------------------------------
	// Dates, compared by day (the time of day is ignored)
	// -------------------------------------------------------------------------

	public static boolean after(Date date, Date reference)
	{
		return day(date) > day(reference);
	}

	public static boolean afterOrEquals(Date date, Date reference)
	{
		return day(date) >= day(reference);
	}

	public static boolean before(Date date, Date reference)
	{
		return day(date) < day(reference);
	}

	public static boolean beforeOrEquals(Date date, Date reference)
	{
		return day(date) <= day(reference);
	}

	/**
	 * <p>Both bounds are included.</p>
	 */
	public static boolean between(Date date, Date start, Date end)
	{
		return afterOrEquals(date, start) && beforeOrEquals(date, end);
	}

	private static int day(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
	}

	// -------------------------------------------------------------------------
	// Lists of objects
	// -------------------------------------------------------------------------

	/**
	 * <p>Sorts on the values of the field, in ascending order when ascending is true.</p>
	 */
	public static void sort(List<CObject> objects, CField field, boolean ascending)
	{
		sort(objects, new CObjectSet.SortCriteria(field, !ascending));
	}

	public static void sort(List<CObject> objects, Comparator<CObject> comparator)
	{
		Collections.sort(objects, comparator);
	}

	/**
	 * <p>Criteria apply in order, a tie moves on to the next one.</p>
	 */
	public static void sort(List<CObject> objects, final CObjectSet.SortCriteria... criterias)
	{
		Collections.sort(objects, new Comparator<CObject>()
		{
			public int compare(CObject o1, CObject o2)
			{
				for(CObjectSet.SortCriteria criteria : criterias)
				{
					int compare = criteria.compare(o1, o2);
					if(compare != 0)
						return compare;
				}
				return 0;
			}
		});
	}

	/**
	 * <p>Sums the numeric values found at the given path (a field id or a path such as
	 * "compte.solde"); null and non numeric values count as 0. A null list (CListFooter before any
	 * set or selection) sums to 0.</p>
	 */
	public static double sum(List<CObject> objects, String path)
	{
		double sum = 0;
		if(objects == null)
			return sum;
		for(CObject object : objects)
		{
			Object value = object.getValueAtPath(path);
			if(value instanceof Number)
				sum += ((Number)value).doubleValue();
		}
		return sum;
	}

	public static List<String> toFieldIds(List<CField> fields)
	{
		List<String> ids = new ArrayList<String>();
		for(CField field : fields)
			ids.add(field.getId());
		return ids;
	}

	// -------------------------------------------------------------------------
	// Misc
	// -------------------------------------------------------------------------

	/**
	 * <p>Returns the lower case class name after its definite article, for the start of a
	 * sentence: "La facture", "Le client", "L'écriture".</p>
	 */
	public static String cclassNameWithArticle(CClass cclass)
	{
		String name = cclass.getStringVariant(CBase.CStringVariant.CStringVariantLowerCase);
		if(Utilities.startsWithVoyel(name) || name.charAt(0) == 'h')
			return "L'"+name;
		return (cclass.getGender() == CEntity.Gender.FEMININE ? "La " : "Le ")+name;
	}

	/**
	 * <p>Returns if a value can be imported into the field: fields not tagged NO_IMPORT, hidden
	 * stored ones, local ones (links, debit and credit) and single associations included. Formula
	 * fields, hidden local ones and compositions are left out (their own fields are imported), and
	 * so are embedded data fields, primary keys and fields without a name.</p>
	 */
	public static boolean isImportField(CField field)
	{
		if(field.getFieldType() == CField.CFieldType.FORMULA || field.hasTag(CEntity.Tag.NO_IMPORT)
			|| (field.isLocal() && field.hasTag(CEntity.Tag.HIDDEN)) || field.hasTag(CEntity.Tag.PRIMARY_KEY)
			|| field.name == null || field.name.trim().isEmpty())
			return false;
		if(field instanceof CRelationField)
			return !((CRelationField)field).isMultiple() && !isComposition(field);
		return !(field instanceof CDataField) || ((CDataField)field).isFileType();
	}

	/**
	 * <p>Copies the rows of a class from a data provider to another one, values as the providers
	 * read and write them (e.g. from a SQLite file into a MySQL base). A class stored in the table
	 * of its parametrized superclass is copied with it.</p>
	 * @param createTable creates the table in the target when it does not exist
	 * @param filter the rows to copy, null for all of them
	 */
	public static void duplicate(CClass cclass, CSqlDataProvider from, CSqlDataProvider to, boolean createTable, CFilter filter) throws CException
	{
		if(cclass.getSuperClassMapping() instanceof CClass.ParametrizedSuperClass)
			return;
		if(createTable && !to.tableExists(cclass))
			to.createTable(cclass);

		List<CObject> objects = from.query(new CQuery(cclass, filter));
		to.setAutoCommit(false);
		try
		{
			for(CObject object : objects)
			{
				for(CField field : cclass.getAllFields())
				{
					// lazy loaded fields are not read by the query
					if(object.getNewValue(field) == CObject.NOT_LOADED)
					{
						CFilter key = new CFilter();
						for(CField keyField : cclass.getPrimaryFields())
							key.add(keyField, object.getNewValue(keyField));
						object.setValueImpl(cclass, field, from.loadField(cclass, field, key));
					}
					// compositions are rows of their own classes, keep the provider from reading them
					else if(field instanceof CRelationField && ((CRelationField)field).isReverseComposition())
						object.setValueImpl(cclass, field, null);
				}
				to.create(cclass, object);
			}
			to.commit();
		}
		catch(RuntimeException e)
		{
			// a row that fails leaves none of the copied rows in the target
			to.rollback();
			throw e;
		}
		finally
		{
			to.setAutoCommit(true);
		}
	}
}
