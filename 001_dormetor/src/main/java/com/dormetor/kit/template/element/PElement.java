/*
 * Base node of a template tree: each element carries an optional condition, style, data source and
 * child list, renders through a CWriter and serializes through an XmlWriter. The shown write
 * methods first ask shouldPrint whether the condition holds for the writer's properties or the
 * current object, then pass the object down to the children depth-first. The base getName throws,
 * so only subclasses that name a tag can be written as XML.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class PElement {
	private String uid;
	protected String condition;
	protected CStyle style;
	/**
	 * Null until the first insert; size and getElements treat null as no children.
	 */
	protected List<PElement> elements;
	protected String source;
	
	public String getName() {
		throw new IllegalAccessError("getName() on PElement has no meaning");
	}
	
	void setCondition(String condition) {
		this.condition = condition;
	}
	
	/**
	 * Checks the condition with no object, so object-field conditions pass here, then fires
	 * firePrepareObject before writing each object in turn; a null list writes nothing.
	 */
	public void write(CWriter writer, List<CObject> objects) throws CException {
		if(!shouldPrint(writer, null)) return;
		
		if(objects != null)
			for(CObject obj : objects) {
				writer.firePrepareObject(obj);
				write(writer, obj);
			}
	}
	
	public void write(CWriter writer, CObject object) throws CException {
		if(!shouldPrint(writer, object)) return;
		
		for(PElement e : getElements())
			e.write(writer, object);
	}
	
	public CStyle getStyle() {
		return style;
	}
	
	public void add(PElement elem) {
		insert(elem, size());
	}
	
	public void insert(PElement elem, int index) {
		if(elements == null) elements = new ArrayList<>();
		elements.add(index, elem);
	}
	
	public PElement remove(int index) {
		if(elements == null) throw new NullPointerException("cannot remove, no children");
		return elements.remove(index);
	}
	
	public PElement get(int index) {
		return elements.get(index);
	}
	
	/**
	 * With no children this returns a new empty list, so adding to the result attaches nothing;
	 * use add or insert.
	 */
	public List<PElement> getElements() {
		return elements != null ? elements : new ArrayList<>();
	}
	
	public int size() {
		return elements == null ? 0 : elements.size();
	}
	
	public PElement last() {
		return elements == null ? null : elements.get(elements.size()-1);
	}
	
	public String toString() {
		return new StringBuilder("<").append(getClass().getSimpleName())
			.append(">").toString();
	}
	
	public boolean shouldPrint(CWriter writer, CObject object) {
		return shouldPrint(writer, object, condition);
	}
	
	/**
	 * Four forms are tested in order: '[name]' is true for a true Boolean property or any other
	 * non-null property; '[name]=v' compares the property with the string v; '{path}' is true for
	 * an object value that is non-null, not an empty string and, for a CObjectSet, non-empty;
	 * '{path}=v' compares through the field. A leading '!' inverts each form, and unknown text, a
	 * null condition or disabled conditions give true.
	 */
	public static boolean shouldPrint(CWriter writer, CObject object, String cond) {
		if(cond == null) return true;
		if(!writer.isConditionsEnabled()) return true;
		
		String[] p;
		Object val, v2;
		boolean equ, result, reverse;
		//String if
		if((cond.startsWith("[") || cond.startsWith("![")) && cond.endsWith("]")) {
			reverse = cond.startsWith("!");			
			
			String constant = cond.substring(reverse ? 2 : 1, cond.length()-1);
			val = writer.getProperty(constant);
			
			if(val instanceof Boolean) {
				result = val != null && (Boolean) val;
			} else  {
				result = (val != null) ? true : false;
			}
			
			return reverse ? !result : result;
		}
		//String if=value
		if((cond.startsWith("[") || cond.startsWith("![")) && cond.indexOf("]") > 0) {
			reverse = cond.startsWith("!");
			
			p = Utilities.splitString(cond, "=");
			//extract constant
			String constant = p[0].substring(reverse ? 2 : 1, p[0].length()-1);
			val = writer.getProperty(constant);
			
			if(p[1].startsWith("'") && p[1].endsWith("'")) p[1] = p[1].substring(1, p[1].length()-1);
			
			equ = val == null ? p[1].equals("null") : val.equals(p[1]);
			return reverse ? !equ : equ;
		}
		
		//Object if field
		if((cond.startsWith("{") || cond.startsWith("!{")) && cond.endsWith("}")) { 
			// A field condition cannot be judged without an object, so it passes.
			if(object == null) return true;
			
			reverse = cond.startsWith("!");
			
			val = object.getValueAtPath(cond.substring(reverse ? 2 : 1, cond.length()-1));
			
			if(val != null && val instanceof CObjectSet) {
				result = ((CObjectSet) val).size() > 0;
				return reverse ? !result : result;
			}
			
			if(val != null && val instanceof String && ((String) val).length() == 0) val = null;
			
			result = (val != null) ? true : false;
			return reverse ? !result : result;
		}
		
		//Object if field=value
		if((cond.startsWith("{") || cond.startsWith("!{")) && cond.indexOf("}") > 0) {
			if(object == null) return true;
			
			reverse = cond.startsWith("!");
			p = Utilities.splitString(cond, "=");

			String path = p[0].substring(reverse ? 2 : 1, p[0].length()-1);
			CField field = object.getFieldAtPath(path);
			
			// An unknown path counts as not equal, so '{x}=1' is false and '!{x}=1' is true;
			// otherwise the text is converted to the field's type before comparing.
			if(field == null) return reverse;		
			val = object.getValueAtPath(path);			
			
			if(p.length == 2 && p[1].startsWith("'") && p[1].endsWith("'")) p[1] = p[1].substring(1, p[1].length()-1);
			v2 = p.length == 2 ? field.convert(p[1]) : null;
			
			equ = field.compare(val, v2) == 0;
			return reverse ? !equ : equ;
		}
		
		return true;
	}
	
	protected String format(CWriter writer, String text, CObject obj) {
		return writer.format(text, obj);
	}
	
	public void putStyleProperty(String key, Object value) {
		if(style == null) createStyle();		
		style.put(key, value);
	}
	
	protected void createStyle() {
		style = new CStyle(CWriter.getDefaultTheme(), CWriter.getDefaultTheme().getStyle("default"));
	}
	
	/**
	 * Chains this element's style under the parent's and returns it, or hands the parent style
	 * down unchanged when this element has none.
	 */
	protected CStyle link(CStyle parentStyle) {		
		if(style == null) return parentStyle;
		style.setParent(parentStyle);
		return style;
	}
	
	XmlWriter.Attributes getXmlAttributes() {
		XmlWriter.Attributes atts = new XmlWriter.Attributes();
		if(condition != null) atts.add("if", condition);
		if(style != null) atts.addAll(style.getXmlAttributes());
		atts.setInsertIndex(0);
		return atts;
	}
	
	/**
	 * A null child list gives a self-closing tag, while an allocated but empty list still gives an
	 * open and close pair.
	 */
	public void write(XmlWriter xml) {
		XmlWriter.Attributes atts = getXmlAttributes();
		
		if(elements == null) 
			xml.open(getName(), true, atts);
		else {
			xml.open(getName(), false, atts);
			writeChildren(xml);		
			xml.close(getName());
		}
	}
	protected void writeChildren(XmlWriter xml) {
		for(PElement elem : elements) elem.write(xml);
	}
	
	public void setId(String uid) {
		this.uid = uid;
	}
	
	public final String getId() {
		return uid;
	}
	
	/**
	 * Searches depth-first, checking this node before its children, and returns the first match; a
	 * null argument throws NullPointerException.
	 */
	public PElement getElementById(String uid) {
		if(uid.equals(this.uid)) return this;
		
		PElement e;
		if(elements != null)
			for(PElement elem : elements) {
				e = elem.getElementById(uid);
				if(e != null) return e;
			}
		return null;
	}
	
	public void setBaseStyle(CStyle baseStyle) {
		if(style == null) style = new CStyle();
		style.setParent(baseStyle);
	}
	
	public CStyle getBaseStyle() {
		if(style == null) return null;
		return style.getParent();
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * A null source means the current object; '[name]' reads a writer property, and '{path}' or a
	 * bare path reads from the object, so source '{lines}' returns object.getValueAtPath("lines").
	 */
	protected Object getRealSource(CWriter writer, CObject object) {		
		Object realSource = object;
		if(source != null) {
			if(source.startsWith("[")) 
				realSource = writer.getProperty(source.substring(1, source.length()-1));		
			else if(source.startsWith("{"))
				realSource = object.getValueAtPath(source.substring(1, source.length()-1));
			else
				realSource = object.getValueAtPath(source);							
		}
		return realSource;
	}
}
