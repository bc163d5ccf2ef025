package com.dormetor.kit.model;

import com.dormetor.kit.model.field.CDataField;
import com.dormetor.kit.model.field.CDateField;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

/** 
 * A model container. 
 */
public class CModel 
{

	private String id;

	private CSession session;

	LinkedHashMap<String, CClass> classes;

	private HashMap<String, Properties> locales;

	private String locale = null;

	private HashMap<String, CEnumValue> enums;

	public CModel (String id)
	{
		this.id = id;

		this.classes = new LinkedHashMap<String, CClass>();
	}

	public String getId ()
	{
		return id;
	}

	public void addLocale (String locale) throws CException
	{
		if (this.locales == null)
			this.locales = new HashMap<String, Properties>();

		String file = this.id+ "-" + locale +".localized";
		try
		{
			Properties props = new Properties();
			java.io.InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(file);
			try
			{
				props.load(is);
			}
			finally
			{
				if (is != null)
					is.close();
			}

			this.locales.put(locale, props);

			Log.trace("locale '" + locale + "' added, using file " + file);
		}
		catch (Exception e)
		{
			throw new CException("Error reading locale " + locale + ", file " + file + " cannot be found");
		}	
	}

	public void addEnum (CEnumValue en)
	{
		if (this.enums == null)
			this.enums = new HashMap<String, CEnumValue>();
		this.enums.put(en.getId(), en);
	}

	public CEnumValue getEnum (String id) throws CException
	{
		try
		{
			return enums.get(id);
		}
		catch (NullPointerException e)
		{
			// no enums registered yet
			return null;
		}
	}

	public void setLocale (String locale)
	{
		this.locale = locale;
	}

	public void addAll (Collection<CClass> classes)
	{
		for (CClass c : classes)
			add(c);
	}

	public CClass add (CClass cclass)
	{
		if (classes.get(cclass.getId()) != null)
			throw new IllegalArgumentException("a class with id '" + cclass.getId() + "' already exists");
		classes.put(cclass.getId(), cclass);
		cclass.setModel(this);
		return cclass;
	}

	public String getLocalizedString (String key)
	{
		Properties props = (this.locales == null) ? null : this.locales.get(this.locale);
		return (props == null) ? null : props.getProperty(key);
	}

	public String getLocalizedString (CEntity entity, String property, String defaultValue)
	{
		if (this.locale == null)
			return defaultValue;

		String key = getEntityBaseKey(entity) + "." + property;
		String prop = getLocalizedString(key);
		return (prop == null) ? defaultValue : prop; 		
	}

	public String getEntityBaseKey (CEntity entity)
	{
		String key = null;

		if (entity instanceof CClass)
		{
			key = entity.getId();
		}
		else
		{
			key = ((CField)entity).getCClass().getId() + "[" + entity.getId() + "]";
		}
		return key;
	}

	// ... session ...................................

	public CSession getSession ()
	{
		return this.session;
	}
	void setSession (CSession session)
	{
		this.session = session;
	}

	// ... class access ..................................

	public CClass getCClass (String id)
	{
		return classes.get(id);
	}

	public Object[] getClasses ()
	{
		return classes.values().toArray(); 
	}

	public Collection<CClass> getAllClasses ()
	{
		return classes.values();
	}

	public void writeXml (XmlWriter xml)
	{
		XmlWriter.Attributes atts  = new XmlWriter.Attributes();
		atts.add("id", getId());
		if (this.locale != null)
			atts.add("locale", this.locale);
		xml.open("cmodel", atts);
		for (CClass cclass : this.classes.values())
		{
			cclass.write(xml);
		}
		xml.close("cmodel");
	}



	// ... JavaScript model ....................................

	public void writeJavaScriptModel (String packageName, PrintWriter writer)
	{
		writer.println("/** model for " + getId() + " auto-generated on " + new Date() + " - DO NOT EDIT */");

		writer.println("var M = {");

		// enum
		if (this.enums != null)
		{
			writer.println();
			for (CEnumValue en : this.enums.values())
				writeJSEnumValue (writer, en, false);
			writer.println();
		}

		// classes
		for (CClass cclass : this.classes.values())
		{
			writer.println("  " + cclass.getId() + ": {");
			writer.println("    "+ camelToUnderscore(cclass.getId()) + "_CLASS : \"" + cclass.getId() + "\",");

			// fields enums
			for (CField field : cclass.getAllFields())
			{
				if (field instanceof CEnumField)
				{
					List<CEnumValue> values = ((CEnumField) field).getValues();
					for (CEnumValue v : values)
					{
						// check if global enum exists
						if (this.getEnum(v.getId()) == null)
							writeJSEnumValue (writer, v, true);
					}
				}
			}

			// fields
			for (CField field : cclass.getAllFields())
			{
				writer.println("    "+ camelToUnderscore(field.getId()) + "_FIELD : \"" + field.getId() + "\",");
			}

			writer.println("  },");
			writer.println();
		}

		writer.println("}");
	}

	private void writeJSEnumValue (PrintWriter writer, CEnumValue v, boolean indent)
	{
		writer.println((indent ? "  " : "") + "  ENUM_"+ v.getId().toUpperCase() + 
				" : new CEnumValue(\"" + v.getId() + "\"" +
				(v.hasValue() ?  ", \"" + v.getValue() + "\"" : ", null") + 
				", \"" + v.getName() + "\"" +
				((v.getIcon() != null) ?  ", \"" + v.getIcon() + "\"" : ", null") +
				"),");
	}


	// ... Java model ....................................

	public void writeJavaModel (String packageName, PrintWriter writer)
	{
		writer.println("package " + packageName + ";");

		writer.println("import com.dormetor.kit.model.field.CEnumValue;");
		writer.println();

		writer.println("/** model for " + getId() + " auto-generated on " + new Date() + " - DO NOT EDIT */");

		writer.println("public class M {");

		// enum
		if (this.enums != null)
		{
			writer.println();
			for (CEnumValue en : this.enums.values())
				writeEnumValue (writer, en);
			writer.println();
		}

		// classes
		for (CClass cclass : this.classes.values())
		{
			writer.println("  public static class " + cclass.getId() + " {");
			writer.println("    public static final String " + camelToUnderscore(cclass.getId()) + "_CLASS = \"" + cclass.getId() + "\";");

			// fields
			for (CField field : cclass.getAllFields())
			{
				writer.println("    public static final String "+ camelToUnderscore(field.getId()) + "_FIELD = \"" + field.getId() + "\";");
			}

			// fields enums
			for (CField field : cclass.getAllFields())
			{
				if (field instanceof CEnumField)
				{
					List<CEnumValue> values = ((CEnumField) field).getValues();
					for (CEnumValue v : values)
					{
						// check if global enum exists
						if (this.getEnum(v.getId()) == null)
							writeEnumValue(writer, v);
					}
				}
			}

			writer.println("  }");
			writer.println();
		}	

		writer.println("}");
	}

	private void writeEnumValue (PrintWriter writer, CEnumValue v)
	{
		writer.println("    public static final CEnumValue ENUM_"+ v.getId().toUpperCase() + 
				" = new CEnumValue(\"" + v.getId() + "\"" +
				(v.hasValue() ?  ", \"" + v.getValue() + "\"" : ", null") + 
				", \"" + v.getName() + "\"" +
				((v.getIcon() != null) ?  ", \"" + v.getIcon() + "\"" : ", null") +
				");");
	}

	public String camelToUnderscore (String str)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<str.length(); i++)
		{
			if (Character.isUpperCase(str.charAt(i)) && (i != 0))
				sb.append("_");
			sb.append(Character.toUpperCase(str.charAt(i)));
		}
		return sb.toString();
	}

	// ... archive model .........................................

	public boolean hasStorableClasses ()
	{
		for (CClass cclass : this.classes.values())
		{
			if (cclass.isStorable())
				return true;
		}
		return false;
	}


	public void archiveModel (OutputStream os) throws IOException
	{
		ZipOutputStream zos = new ZipOutputStream(os);

		// model.xml
		ZipEntry entry = new ZipEntry("model.xml");
		zos.putNextEntry(entry);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(zos, "UTF-8"));
		XmlWriter xml = new XmlWriter(pw);
		writeXml(xml);
		pw.flush();
		zos.closeEntry();


		HashSet<String> done = new HashSet<String>();


		// app xml
		String name = this.id + ".xml";
		System.out.println("app filename=" + name);

		InputStream ais = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		if (ais != null)
		{
			System.out.println(name + " app file found !");

			ZipEntry appEntry = new ZipEntry(name);
			zos.putNextEntry(appEntry);
			Utilities.copyStream(ais, zos);
			zos.closeEntry();
			ais.close();				

			// app icons
			List<String> appIcons = listAppIcons(name);
			for (String icon : appIcons)
				maybeAddIcon(zos, done, icon);
		}
		else
		{
			System.out.println(name + " app file not found");
		}

		// icons for classes
		for (CClass cclass : this.classes.values())
		{
			String path = cclass.getIcon();
			maybeAddIcon(zos, done, path);
		}

		// templates
		List<String> allTemplates = new ArrayList<String>();
		for (CClass cclass : this.classes.values())
		{
			List<String> templateIds = cclass.getTemplateIds();
			for (String tid : templateIds)
			{
				String templateFile = cclass.getTemplate(tid);
				if (allTemplates.contains(templateFile))
					continue;

				allTemplates.add(templateFile);

				InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(templateFile);

				ZipEntry templateEntry = new ZipEntry(templateFile);
				zos.putNextEntry(templateEntry);
				Utilities.copyStream(is, zos);
				zos.closeEntry();
				is.close();					
			}
		}

		// icons for enums
		for (CClass cclass : this.classes.values())
		{
			for (int i=0; i<cclass.getFieldCount(); i++)
			{
				if (cclass.getField(i) instanceof CEnumField)
				{
					CEnumField f = (CEnumField) cclass.getField(i);
					List<CEnumValue> values = f.getValues();
					for (CEnumValue value : values)
					{
						String path = value.getIcon();
						maybeAddIcon(zos, done, path);
					}					
				}
			}
		}

		// locales
		if (this.locales != null)
		{
			for (String l : this.locales.keySet())
			{
				String file = this.id+ "-" + l +".localized";
				InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(file);
	
				ZipEntry localeEntry = new ZipEntry(file);
				zos.putNextEntry(localeEntry);
				Utilities.copyStream(is, zos);
				zos.closeEntry();
				is.close();
			}
		}

		zos.finish();
	}

	private List<String> listAppIcons (String name) throws IOException
	{
		try
		{
			final List<String> icons = new ArrayList<String>();
			
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);

			Utilities.parseXml (is, new DefaultHandler() {
				
				@Override
				public void startElement (String uri, String localName,	String qName, Attributes attributes) throws SAXException
				{
					if (qName.equals("tab"))
					{
						String icon = attributes.getValue("icon");
						if (icon != null)
							icons.add(icon);
					}
				}
			});

			is.close();
			return icons;
		}
		catch (Exception e)
		{
			throw new IOException("error retrieving app " + name + " icons", e);
		}		
	}

	private void maybeAddIcon (ZipOutputStream zos, HashSet<String> done, String path) throws IOException
	{
		if ((path != null) && (path.length() > 0) && (!done.contains(path)))
		{
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
			if (is == null)
			{
				Log.warning("no image for " + path);
				return;
			}

			done.add(path);

			ZipEntry iconEntry = new ZipEntry(path);
			zos.putNextEntry(iconEntry);
			Utilities.copyStream(is, zos);
			zos.closeEntry();
			is.close();				

			if (path.endsWith(".png"))
			{
				// @2x
				path = path.replace(".png", "@2x.png");
			}
			else
				return;

			// add also @2x
			InputStream is2 = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
			if (is2 != null)
			{
				ZipEntry iconEntry2 = new ZipEntry(path);
				zos.putNextEntry(iconEntry2);
				Utilities.copyStream(is2, zos);
				zos.closeEntry();
				is2.close();				
			}
		}

	}

	
	// ... parsing .........................................

	public static CModel parse (File file) throws CException
	{
		return parse(file, false);
	}

	public static CModel parse (File file, boolean basic) throws CException
	{
		return readXml(file, basic);
	}

	public static CModel parse (InputStream input) throws CException
	{
		return parse(input, null);
	}

	public static CModel parse (InputStream input, CModel model) throws CException
	{
		CModelParser  handler = null;

		try
		{
			Locator locator = new LocatorImpl();
			SAXParser parser;
			
			parser = SAXParserFactory.newInstance().newSAXParser();
			XMLReader xmlReader = parser.getXMLReader () ;
			handler = new CModelParser (xmlReader, false);
			if (model != null)
				handler.setModel(model);
				
			handler.setDocumentLocator(locator);
			xmlReader.setContentHandler (handler) ;

			xmlReader.setEntityResolver (handler) ;

			xmlReader.parse (new InputSource(input));
			input.close();

			return (handler.getModel());
		}
		catch (Exception e)
		{
			Log.error("Error parsing model", e);
			throw new CException ("Error parsing model, line " + handler.getLocator().getLineNumber(), e);
		}
	}
	
	private static CModel readXml (File file, boolean basic) throws CException
	{
		Locator locator = new LocatorImpl();
		CModelParser  handler = null;

		try
		{
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();

			XMLReader xmlReader = parser.getXMLReader () ;
			handler = new CModelParser (xmlReader, basic);

			xmlReader.setEntityResolver (handler) ;
			handler.setDocumentLocator(locator);
			xmlReader.setContentHandler (handler) ;

			InputStream input = new FileInputStream(file);
			try
			{
				xmlReader.parse (new InputSource(input));
			}
			finally
			{
				input.close();
			}

			Log.log("read model from " + file);
			return (handler.getModel());
		}
		catch (FileNotFoundException e)
		{
			throw new CException ("cannot find file: " + file, e);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new CException ("Error parsing model from file " + file + ", line " + handler.getLocator().getLineNumber(), e);
		}
	}

	// ..............................................
	
	public void print ()
	{
		print (false);
	}

	public void print (boolean detailled)
	{
		if (! detailled)
		{
			System.out.println("CClass count "+ getAllClasses().size());
			List<CClass> list = new ArrayList<CClass>(getAllClasses());

			Collections.sort(list);
			for (CClass c : list)
			{
				System.out.println("cclass="+ c.getId());
			}
		}
		else
		{
			XmlWriter xml = new XmlWriter(System.out);
			writeXml(xml);
			xml.close();
		}
	}

	// ..............................................
	// build the model from a DB

	public static CModel createModel (CSqlDataProvider provider) throws CException
	{
		try 
		{
			Connection conn = provider.getConnection();
			CModel model = new CModel("model");

			DatabaseMetaData dmd = conn.getMetaData();

			ResultSet rs = dmd.getTables(conn.getCatalog(), null, "%", null);
			while (rs.next()) 
			{
				System.out.println("table : " + rs.getString(3));

				ResultSet rsc = dmd.getColumns(null, null, rs.getString(3), null);

				CClass cclass = new CClass(rs.getString(3));
				model.add(cclass);

				while (rsc.next()) 
				{
					cclass.addField(createField(rsc));
				}
				rsc.close();
			}
			rs.close();

			return model;
		}
		catch (SQLException e)
		{
			throw new CException ("error building model from db", e);
		}
	}


	private static CField createField (ResultSet rsc) throws SQLException
	{
		String name = rsc.getString("COLUMN_NAME");
		String type = rsc.getString("TYPE_NAME");
		
		String size = rsc.getString("COLUMN_SIZE");
		String autoIncrement = rsc.getString("IS_AUTOINCREMENT");
		String nullable = rsc.getString("NULLABLE"); // 0=false
		String decimalDigits = rsc.getString("DECIMAL_DIGITS");

		System.out.println("  column '" + name + "' type=" + type + " size="+ size + " autoIncrement=" + autoIncrement + " nullable=" + nullable + " decimalDigits=" + decimalDigits);

		for (int i=1; i<rsc.getMetaData().getColumnCount()+1; i++)
		{
			System.out.println("COL="+ rsc.getMetaData().getColumnLabel(i) + " val=" + rsc.getString(rsc.getMetaData().getColumnLabel(i)) );
		}

		CField f = null;
		if ( type.equals("INT") ||
				type.equals("INT UNSIGNED") ||
				type.equals("MEDIUMINT UNSIGNED") ||
				type.equals("SMALLINT") ||
				type.equals("TINYINT UNSIGNED"))
		{
			CNumberField field = new CNumberField(name);
			f = field;
			if (autoIncrement.equals("YES"))
				field.setDefaultValue("__AUTO_INCREMENT");

			int digits = Integer.parseInt(decimalDigits);

			field.setLength(Integer.parseInt(size) + 1 + digits);

			if (digits > 0)
			{
				field.setType(CNumberField.DOUBLE);
			}
		}
		else if (type.equals("BIGINT"))
		{
			// the column of a LONG field
			CNumberField field = new CNumberField(name, CNumberField.LONG);
			f = field;
			if (autoIncrement.equals("YES"))
				field.setDefaultValue("__AUTO_INCREMENT");
		}
		else if (type.equals("BIT"))
		{
			CNumberField field = new CNumberField(name);
			f = field;

			if (autoIncrement.equals("YES"))
				field.setDefaultValue("__AUTO_INCREMENT");

			field.setLength(1);
		}
		else if (type.equals("DECIMAL"))
		{
			CNumberField field = new CNumberField(name);
			f = field;

			int digits = Integer.parseInt(decimalDigits);

			field.setLength(Integer.parseInt(size) + digits);

			if (digits > 0)
			{
				field.setType(CNumberField.DOUBLE);
				field.setNumDecimal(digits);			
			}
		}
		else if (type.equals("FLOAT"))
		{
			CNumberField field = new CNumberField(name);
			f = field;

			field.setLength(9);		
			field.setNumDecimal(2);
		}

		else if (type.equals("VARCHAR") ||
				type.equals("CHAR"))
		{
			CTextField field = new CTextField(name);
			f = field;

			field.setLength(Integer.parseInt(size));		
		}
		else if (type.equals("MEDIUMTEXT") ||
				type.equals("TEXT"))
		{
			CTextField field = new CTextField(name);
			f = field;

			field.setType(CTextField.TEXT);		
			field.setRows(3);
		}
		else if (type.equals("MEDIUMBLOB"))
		{
			CDataField field = new CDataField(name);
			f = field;
		}
		else if (type.equals("DATETIME"))
		{
			CDateField field = new CDateField(name);
			f = field;
			field.setDateType(CDateField.DateType.DATE_TIME);
		}
		else if (type.equals("TIMESTAMP"))
		{
			CDateField field = new CDateField(name);
			f = field;
			field.setDateType(CDateField.DateType.DATE_TIME);
		}
		else if (type.equals("DATE"))
		{
			CDateField field = new CDateField(name);
			f = field;
			field.setDateType(CDateField.DateType.DATE);
		}
		else if (type.equals("TIME"))
		{
			CDateField field = new CDateField(name);
			f = field;
			field.setDateType(CDateField.DateType.TIME);
		}
		else if (type.equals("ENUM"))
		{
			CEnumField field = new CEnumField(name);
			f = field;
		}
		else if (type.equals("SET"))
		{
			CEnumField field = new CEnumField(name);
			field.setType(CEnumField.EnumType.MULTIPLE);
			f = field;
		}

		if (f == null)
			throw new IllegalArgumentException("column with type " + type + " unknown");

		if (nullable.equals("0"))
		{
			f.addTag(CEntity.Tag.NOT_NULL);
		}

		return f;
	}

}
