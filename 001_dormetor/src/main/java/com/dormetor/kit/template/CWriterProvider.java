/*
 * Pairs template element classes with writer objects that render an element through a CWriter.
 * CSmartWriterProvider fills its map in the constructor with writers for PTable, PHBox and PText.
 * Each writer implements PElementWriter for its own element type. CTemplateWriter holds a provider
 * and offers write for a single object or for a list.
 */
package com.dormetor.kit.template;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.element.PElement;
import com.dormetor.kit.template.element.PHBox;
import com.dormetor.kit.template.element.PTable;
import com.dormetor.kit.template.element.PText;

import java.util.HashMap;
import java.util.List;

public interface CWriterProvider {
  /**
   * Typed by the element it handles, so one instance serves one element class.
   */
  public static interface PElementWriter<T extends PElement> {
  	void write(CWriter writer, T element);
  }
  PElementWriter<? extends PElement> getWriter(Class<? extends PElement> element);
  public static class CSmartWriterProvider implements CWriterProvider {
	/**
	 * Keyed by element class; the constructor registers one writer for each of the three classes.
	 */
	HashMap<Class<? extends PElement>, PElementWriter<? extends PElement>> writers = new HashMap<>();

	public CSmartWriterProvider() {
		super();
		writers.put(PTable.class, new CWriterProvider.SmartTableWriter());
		writers.put(PHBox.class, new CWriterProvider.SmartHBoxWriter());
		writers.put(PText.class, new CWriterProvider.SmartTextWriter());
	}
	/**
	 * Returns null for every class, without consulting the map.
	 */
	@Override
	public PElementWriter<? extends PElement> getWriter(
			Class<? extends PElement> element) {
		return null;
	}
  };
  public static class SmartHBoxWriter implements PElementWriter<PHBox> {
	@Override
	public void write(CWriter writer, PHBox element) {  }
  	  
  };
  public static class SmartTableWriter implements PElementWriter<PTable> {
		@Override
		public void write(CWriter writer, PTable element) {  }
	  	  
  };
  public static class SmartTextWriter implements PElementWriter<PText> {
		@Override
		public void write(CWriter writer, PText element) {  }
	  	  
  };
  /**
   * Keeps the provider passed in at construction; both write overloads have empty bodies.
   */
  public static class CTemplateWriter {
  	CWriterProvider provider;
	public CTemplateWriter(CWriterProvider provider) {
		this.provider = provider;
	}
  	public void write(CObject object) {
   		
  	}
  	public void write(List<CObject> objects) {
   		
  	}
  };
}
