/*
 * Maps template element classes to writer objects and walks a CTemplate's elements through them.
 * The constructor registers one writer, for PVBox. CTemplateWriter looks up a writer for each
 * element of the template and calls it in element order.
 */
package com.dormetor.kit.model.template;

import com.dormetor.kit.template.element.CTemplate;
import com.dormetor.kit.template.element.PElement;
import com.dormetor.kit.template.element.PVBox;

import java.util.HashMap;

public class TWriter {
	
	/**
	 * Keyed by the exact runtime class of an element, so a subclass of PVBox gets no writer unless
	 * it is registered itself.
	 */
	private HashMap<Class<? extends PElement>, TElementWriter> writers = new HashMap<>();
	
	public class PVBoxWriter implements TElementWriter<PVBox> {
		@Override
		public Object writeElement(PVBox element) {
			return null;
		}
	};
	
	public TWriter() {
		// Registered as an anonymous subclass of the inner class; PVBoxWriter is an inner class,
		// so each instance is bound to this TWriter.
		writers.put(PVBox.class, new PVBoxWriter() {});
	}
	/**
	 * Returns null when the element's exact class has no registered writer.
	 */
	public TElementWriter getElementWriter(PElement e) {
		return writers.get(e.getClass());
	}
	
	public interface TElementWriter<T extends PElement> {
		public Object writeElement(T element);
	}
	
	/**
	 * Does all its work in the constructor: each element's writer is looked up in the given
	 * TWriter, not the enclosing one, and writeElement is called on it.
	 */
	public class CTemplateWriter {
		public CTemplateWriter(TWriter writer, CTemplate template) {
			for (PElement e : template.getElements()) {
				TElementWriter ew = writer.getElementWriter(e);
				ew.writeElement(e);
			}
		}
	}
}
