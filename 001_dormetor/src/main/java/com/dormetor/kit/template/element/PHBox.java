/*
 * Lays out its children side by side in a fixed number of columns, inside a box the writer opens
 * and closes, with the title and subtitle formatted against the current object. The children run
 * once for a null or single-object source, or once per member when the source is a CObjectSet.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.util.Arrays;

public class PHBox extends PBox {
	private int cols;	
	private CStyle.Size[] sizes;
	
	public PHBox(int cols) {
		this(cols, null);
	}
	
	public PHBox(int cols, CStyle.Size[] sizes) {
		this(null, null, cols, sizes);
	}
	
	public PHBox(String title, String subtitle, int cols, CStyle.Size[] sizes) {
		this.title = title;
		this.subtitle = subtitle;
		this.cols = cols;
		this.sizes = sizes;
		
		if(sizes == null && cols > 0)
			createSizes();
	}
	
	/**
	 * Splits 100 evenly, so 4 columns get 25 each and 3 get about 33.33; one Size instance fills
	 * every slot.
	 */
	private void createSizes() {
		sizes = new CStyle.Size[cols];
		float val = 100F/cols;
		CStyle.Size size = new CStyle.Size(val);
		Arrays.fill(sizes, size);
	}

	@Override
	public void write(CWriter writer, CObject object) throws CException {
		if(!shouldPrint(writer, object)) return;
		
		// A cols value of -1 means the column count is taken from the children at the first write,
		// and it is stored, so later writes keep it.
		if(cols == -1) {
			cols = size();
			if(sizes == null) {
				createSizes();				
			}
		}
		
		// The declared column count must match the child count, or nothing is opened.
		if(cols != size()) throw new IllegalStateException("invalid column count, declared="+cols+", found="+size());		
		
		String rtitle = title != null ? format(writer, title, object) : title;
		String rsubtitle = subtitle != null ? format(writer, subtitle, object) : subtitle;
		
		Object view = writer.openHBox(rtitle, rsubtitle, style, titleStyle, cols, sizes);
		writer.attach(this, view);
		
		Object realSource = getRealSource(writer, object);
		
		if(realSource == null) {
			for(PElement e : getElements())
				e.write(writer, (CObject) null);			
		} else if(realSource instanceof CObject) {			
			for(PElement e : getElements())
				e.write(writer, (CObject) realSource);		
		} else for(CObject o : (CObjectSet) realSource) {		
			for(PElement e : getElements())
				e.write(writer, o);
		}
		
		writer.closeHBox();
	}
	
	@Override
	public String getName() {
		return "box";
	}
	
	XmlWriter.Attributes getXmlAttributes() {
		XmlWriter.Attributes atts = super.getXmlAttributes();
		atts.add("cols", 		String.valueOf(cols));
		if(sizes != null) 
			atts.add("widths", 	Utilities.toString(sizes));
		return atts;
	}
}
