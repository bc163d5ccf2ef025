/*
 * Holds a printable template: its elements, page orientation and size, margin, actions and
 * listener helpers. write pushes the margin and actions to a CWriter, then renders the elements,
 * once per object or once with the whole list. getXmlAttributes serializes the extra settings, and
 * getProperty asks the helpers for values. The helper and action lists are created on first add,
 * so their getters return null until then.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CPropertyHelper;
import com.dormetor.kit.template.CTemplateListener;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.CWriter.CTemplateOrientation;
import com.dormetor.kit.template.style.CInsets;
import com.dormetor.util.XmlWriter.Attributes;

import java.util.ArrayList;
import java.util.List;

public class CTemplate extends PElement implements CPropertyHelper {
	private String cclass;
	private CTemplateOrientation orientation = CTemplateOrientation.PORTRAIT;
	private String pageSize = "A4";
	
	public void setOrientation(CTemplateOrientation orientation) {
		this.orientation = orientation;
	}
	public CTemplateOrientation getOrientation() {
		return orientation;
	}
	
	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}
	public String getPageSize() {
		return pageSize;
	}
	private List<PAction> actions;

	public void addHelper(CTemplateListener helper) {
		// Null helpers are ignored, so the helper list never holds null.
		if (helper != null) {
			if (helpers == null) {
				helpers = new ArrayList();
			}
			helpers.add(helper);
		}
	}

	public List<CTemplateListener> getHelpers() {
		return helpers;
	}
	private PElement header;
	private PElement content;
	private PElement footer;
	public static final String COMPOSITE = "composite";
	public static final String OBJECT = "object";

	private CInsets margin;
	private String name = "ctemplate";
	private List<CTemplateListener> helpers;

	public PElement getHeader() {
		return header;
	}

	public void setHeader(PElement header) {
		this.header = header;
	}

	public PElement getContent() {
		return content;
	}

	public void setContent(PElement content) {
		this.content = content;
	}

	public PElement getFooter() {
		return footer;
	}

	public void setFooter(PElement footer) {
		this.footer = footer;
	}

	public void addAction(PAction action) {
		if (actions == null) {
			actions = new ArrayList();
		}
		actions.add(action);
	}

	public List<PAction> getActions() {
		return actions;
	}

	public void write(CWriter writer, CObject object) throws CException {
		// Wraps the single object so both overloads share one path; a null object becomes a
		// one-element list holding null, which takes the per-object branch.
		ArrayList<CObject> list = new ArrayList();
		list.add(object);
		write(writer, list);
	}

	public void write(CWriter writer, List<CObject> objects) throws CException {
		if (margin != null)
			writer.setMargin(margin);
		// A prepare event with no object is sent before the actions and elements are written.
		writer.firePrepareObject(null);
		if (actions != null) {
			writer.writeActions(actions, objects);
		}
		// A lone PHBox, PGroup or PTable receives the whole object list in one call, and this
		// branch fires no per-object prepare event.
		if (size() == 1
				&& (get(0) instanceof PHBox || get(0) instanceof PGroup || get(0) instanceof PTable)) {
			get(0).write(writer, objects);
		} else if (objects != null && objects.size() > 0) {
			// Each element is written once per object, after that object's prepare event; 3
			// objects and 2 elements give 6 writes.
			for (CObject obj : objects) {
				writer.firePrepareObject(obj);
				for (PElement e : getElements()) {
					e.write(writer, obj);
				}
			}
		} else {
			// For a null or empty list, each element is written once with a null object.
			for (PElement e : getElements()) {
				e.write(writer, (CObject) null);
			}
		}
	}

	public void setMargin(CInsets margin) {
		this.margin = margin;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCClass(String cclass) {
		this.cclass = cclass;
	}

	public String getCClass() {
		return cclass;
	}

	@Override
	Attributes getXmlAttributes() {
		Attributes atts = super.getXmlAttributes();
		if (cclass != null) {
			atts.add("cclass", cclass);
		}
		if (margin != null) {
			// The margin is written as "top,left,bottom,right", for example "20,20,20,20".
			atts.add("margin", margin.top + "," + margin.left + ","
					+ margin.bottom + "," + margin.right);
		}
		if (orientation != null) {
			// Any orientation other than PAYSAGE is written as "portrait".
			atts.add("orientation",orientation==CTemplateOrientation.PAYSAGE? "paysage":"portrait");
		}
		return atts;
	}

	/**
	 * Helpers are asked in the order they were added, and the first non-null answer from one
	 * implementing CPropertyHelper wins. Helpers that don't implement it are skipped, and null
	 * means no helper answered.
	 */
	public Object getProperty(String id) {
		Object p = null;
		if (helpers != null) {
			for (CTemplateListener helper : helpers) {
				if (helper instanceof CPropertyHelper) {
					p = ((CPropertyHelper) helper).getProperty(id);
					if (p != null)
						return p;
				}
			}
		}
		return null;
	}
}
