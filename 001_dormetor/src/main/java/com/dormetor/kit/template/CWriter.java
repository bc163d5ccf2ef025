/*
 * Abstract base for output writers that render a parsed CTemplate and a list of objects.
 * writeTemplate stores the template, registers the listener, calls the prepareTemplate hook, lets
 * the template write itself through this writer, and then calls close. Subclasses supply the box,
 * field, text and table primitives. As elements are rendered, attach records which output object
 * belongs to which template element, so later lookups by element or id can find it. Property
 * lookup checks the template first and then this writer's own map, and dotted keys are resolved
 * through an object property.
 */
package com.dormetor.kit.template;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CPropertyHelper;
import com.dormetor.kit.template.element.CTemplate;
import com.dormetor.kit.template.element.CTemplateParser;
import com.dormetor.kit.template.element.PAction;
import com.dormetor.kit.template.element.PElement;
import com.dormetor.kit.template.element.PImage;
import com.dormetor.kit.template.element.table.CClassTableProvider;
import com.dormetor.kit.template.element.table.CCompositeTableProvider;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.style.CInsets;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.kit.template.style.CTheme;
import com.dormetor.util.Log;

import java.util.HashMap;
import java.util.List;

public abstract class CWriter implements CPropertyHelper {

	public static enum CTemplateOrientation {
		PORTRAIT, PAYSAGE
	}

	/**
	 * Created on the first attach; every lookup returns null before that.
	 */
	protected HashMap<PElement, Object> templateMapping;

	/**
	 * On by default; subclasses and templates read it through isConditionsEnabled.
	 */
	private boolean conditionsEnabled = true;

	protected CTemplate template;

	private HashMap<String, Object> properties;

	protected CTheme theme;
	private static final String THEME = "pdf/pdf-default.xml";

	protected static CTheme defaultTheme;
	/**
	 * Parsed once on first use and then shared through the static field. Any parse failure is
	 * wrapped in a CException.
	 */
	public static CTheme getDefaultTheme() {
		if (defaultTheme == null) {
			try {
				defaultTheme = CTheme.parseTheme(THEME);
			} catch (Exception e) {
				throw new CException("error parsing pdf theme", e);
			}			
		}
		return defaultTheme;
	}

	
	/**
	 * Each writer parses its own copy of the theme instead of reusing the shared default.
	 */
	protected CWriter() {
		this.properties = new HashMap<>();
		this.theme = CTheme.parseTheme(THEME);
	}

	// attach an newly created object to the mapping
	public void attach(PElement e, Object view) {
		// Null views are not recorded, so the element keeps any earlier mapping or stays unmapped.
		if (templateMapping == null) {
			templateMapping = new HashMap<PElement, Object>();
		}
		if (view != null) {
			templateMapping.put(e, view);
		}
	}

	/**
	 * @param e
	 *          the PElement to query mapping for
	 * @return the element's rendering object
	 */
	public Object getViewByElement(PElement e) {
		return templateMapping == null ? null : templateMapping.get(e);
	}

	/**
	 * Linear scan over the mapped elements; with duplicate ids, whichever the hash map yields
	 * first is returned. id must be non-null.
	 */
	public PElement getElement(String id) {
		if (templateMapping == null) {
			return null;
		}
		for (PElement e : templateMapping.keySet()) {
			if (id.equals(e.getId())) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Same scan as getElement, but it returns the view and logs a warning when nothing matches.
	 */
	public Object getViewByElementId(String id) {
		if (templateMapping == null) {
			return null;
		}

		for (PElement e : templateMapping.keySet()) {
			if (id.equals(e.getId())) {
				return templateMapping.get(e);
			}
		}

		Log.warning("no view with id '" + id + "' found");
		return null;
	}

	/**
	 * With a null object, the static CObject.format is used, still with this writer as property
	 * helper. Any exception is logged and turned into an empty string, so a failed pattern never
	 * stops output.
	 */
	public String format(String pattern, CObject obj) {
		try {
			return obj == null ? CObject.format(null, pattern, this) : obj.format(pattern, this);
		} catch (Exception e) {
			Log.error("error formating '" + pattern + "' using object "+ obj, e);
			return "";
		}
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	@Override
	public Object getProperty(String key) {
		// The key is split at its first dot. For "order.customer.name", the property "order" is
		// fetched and must be a CObject, and "{customer.name}" is then formatted against it. A
		// missing object gives null.
		if (key.contains(".")) {
			int index = key.indexOf(".");
			CObject object = (CObject) getProperty(key.substring(0, index));
			return object == null ? null : object.format("{" + key.substring(index + 1) + "}", null);
		} else {
			// A non-null template property wins over a property set on this writer; a null from
			// the template falls through to the writer's own map.
			Object value = template != null ? template.getProperty(key) : null;
			if (value != null) {
				return value;
			}
		}
		return properties.get(key);
	}
	
	public CTheme getTheme() {
		return theme;
	}

	public void setMargin(CInsets margins) {
	}

	public void writeTemplate(String templateFile, List<CObject> objects) throws Exception {
		writeTemplate(templateFile, null, objects);
	}

	/**
	 * Parses the file with the writer's theme before rendering.
	 */
	public void writeTemplate(String templateFile, CTemplateListener helper, List<CObject> objects) throws CException {
		final CTemplateParser parser = new CTemplateParser();
		final CTemplate template = parser.parse(templateFile, theme);
		writeTemplate(template, helper, objects);
	}

	/**
	 * Order matters: the template and helper must be in place before prepareTemplate and write,
	 * because the fire methods read the helpers from this.template. close runs after the template
	 * has written everything.
	 */
	public void writeTemplate(final CTemplate template, final CTemplateListener helper, final List<CObject> objects) {
		this.template = template;
		template.addHelper(helper);
		prepareTemplate(template);
		template.write(this, objects);
		close();
	}

	protected void setTemplate(CTemplate template) {
		this.template = template;
	}

	protected void prepareTemplate(CTemplate template) {
	}

	public void writeActions(List<PAction> actions, List<CObject> objects) {
	}

	public abstract void close();

	public abstract Object openHBox(String title, String subtitle, CStyle style, CStyle titleStyle, int numCells, CStyle.Size widths[]) throws CException;

	public abstract void closeHBox();

	public abstract Object openVBox(String title, String subtitle, CStyle style, CStyle titleStyle, boolean keepTogether) throws CException;

	public abstract void closeVBox();

	public abstract Object writeField(String label, CObject object, String path, CStyle style, CStyle labelStyle, boolean skippable, int labelProportion) throws CException;

	public abstract Object writeField(String label, String value, CStyle style, CStyle labelStyle, int labelProportion) throws CException;

	public Object writeImage(byte[] image, CStyle style, int size) {
		return null;
	}

	public Object writeImage(PImage image, CObject object) {
		return image.writeImageAsBytes(this, object);
	}

	public abstract void writeTable(CTableProvider provider, CStyle style, CStyle headerStyle, boolean noHeader) throws CException;

	public abstract Object writeText(String text, CObject object, CStyle style) throws CException;

	public void newPage() {
	}

	/**
	 * Throws IllegalArgumentException for null or empty input. The class is read from the first
	 * object, so all objects should share it.
	 */
	public void write(List<CObject> objects, CStyle style, CStyle headerStyle, boolean noHeader) throws CException {
		if (objects == null || objects.size() == 0) {
			throw new IllegalArgumentException("write : empty input");
		} else {
			final CClass cclass = objects.get(0).getCClass();
			// A class with a composite format is written through a composite table provider; any
			// other class gets a table of the class's fields.
			if (cclass.getCompositeFormat() != null) {
				CTableProvider provider = new CCompositeTableProvider(cclass, objects);
				writeTable(provider, style, headerStyle, noHeader);
			} else {
				write(cclass, objects, style, headerStyle, noHeader);
			}
		}
	}

	public void write(CClass cclass, List<CObject> objects, CStyle style, CStyle headerStyle, boolean noHeader) throws CException {
		CClassTableProvider provider = new CClassTableProvider(cclass, objects);
		writeTable(provider, style, headerStyle, noHeader);
	}

	/**
	 * Null body and header styles, with the header shown.
	 */
	public void writeTable(CTableProvider tableProvider) throws CException {
		writeTable(tableProvider, null, null, false);
	}

	public Object writeAction(PAction action) {
		return null;
	}

	public void openPager(CStyle style) {
	}

	public void closePager() {
	}

	public void openPage(String title, String icon, String parentPage, CStyle style) {
	}

	public void closePage() {
	}

	/**
	 * Does nothing when no template is set or it has no helpers; otherwise each helper is called
	 * in list order. The three fire methods below follow the same pattern.
	 */
	public void firePrepareObject(CObject value) {
		if (template != null) {
			List<CTemplateListener> helpers = template.getHelpers();
			if (helpers != null) {
				for (CTemplateListener helper : helpers) {
					helper.prepareObject(this, value);
				}
			}
		}
	}

	public void fireStartPage() {
		if (template != null) {
			List<CTemplateListener> helpers = template.getHelpers();
			if (helpers != null) {
				for (CTemplateListener helper : helpers) {
					helper.startPage(this);
				}
			}
		}
	}

	public void fireStartGroup(CPdfGrouper grouper, Object key) {
		if (template != null) {
			List<CTemplateListener> helpers = template.getHelpers();
			if (helpers != null) {
				for (CTemplateListener helper : helpers) {
					helper.startGroup(this, grouper, key);
				}
			}
		}
	}

	public void firePrepareTableCell(Object table, CTableProvider provider, int row, int col, CStyle style, CStyle headerStyle) {
		if (template != null) {
			List<CTemplateListener> helpers = template.getHelpers();
			if (helpers != null) {
				for (CTemplateListener helper : helpers) {
					helper.prepareTableCell(this, table, provider, row, col, style, headerStyle);
				}
			}
		}
	}

	public boolean isConditionsEnabled() {
		return conditionsEnabled;
	}

	public void setConditionsEnabled(boolean conditionsEnabled) {
		this.conditionsEnabled = conditionsEnabled;
	}
}
