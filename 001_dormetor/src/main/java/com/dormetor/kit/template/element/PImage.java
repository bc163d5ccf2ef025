/*
 * Emits an image, or, for the BARCODE type, a barcode on PDF writers only. The bytes come from a
 * resource file named by src, or else from the current object's value at fieldId, which may be raw
 * bytes or an enum value's icon, with defaultImage as the fallback for an empty value. write hands
 * this element to the writer's writeImage and attaches the returned view.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PImage extends PElement {
	public enum PImageType {
		NORMAL, BARCODE		
	}
	
	private PImageType type = PImageType.NORMAL;
	private String src;
	private String defaultImage = null;
	private String fieldId;
	/**
	 * A value of -1 leaves the size unset and keeps it out of the XML attributes.
	 */
	int size = -1;
	
	public PImage(String fieldId, String src) {
		this.fieldId = fieldId;
		this.src = src;
	}
	
	public String getSrc() {
		return src;
	}
	
	public String getFieldId() {
		return fieldId;
	}
	
	public void setDefaultImage(String defaultImage) {
		this.defaultImage = defaultImage;
	}
	
	public String getDefaultImage() {
		return defaultImage;
	}

	public void setType(PImageType type) {
		this.type = type;
	}
	
	/**
	 * Overrides the inherited setSource to set src, so the inherited source field is not set
	 * through this method.
	 */
	public void setSource(String src) {
		this.src = src;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	public int getSize() {
		return size;
	}
	
	public String getName() {
		return "image";
	}
	
	/**
	 * src takes precedence over the field; defaultImage is used only with a non-null object whose
	 * value is null, and a value of any other type, or a null object, yields null.
	 */
	public byte[] getImage(CObject object) throws IOException {
		if(src != null)
			return getFileContent(src);
		
		if(object != null) {
			Object content = object.getValueAtPath(fieldId);
			if(content != null) {
				if(content instanceof byte[]) 
					return (byte[]) content;
				if(content instanceof CEnumValue) {
					String icon = ((CEnumValue) content).getIcon();
					Image img = Resources.getImage(icon);
					return UIUtilities.getImageContent(img);
				}
			} else if(defaultImage != null)
				return getFileContent(defaultImage);
		}
		
		return null;
	}
	
	/**
	 * Reads the whole resource into memory, closing the input stream even when the copy fails.
	 */
	private byte[] getFileContent(String file) throws IOException {
		InputStream is = Resources.getInputStream(file);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			Utilities.copyStream(is, os);
		} finally {
			is.close();
		}
		
		os.close();
		
		return os.toByteArray();
	}
	
	/**
	 * Wraps an IOException from loading in a CException that names src and id.
	 */
	public Object writeImageAsBytes(CWriter writer, CObject object) {
		try {
			byte[] img = getImage(object);
			return writer.writeImage(img, style, size);
		} catch(IOException e) {
			throw new CException("error writing image, src="+src+", id="+fieldId, e);
		}
	}
	
	@Override
	public void write(CWriter writer, CObject object) throws CException {
		if(!shouldPrint(writer, object, condition)) return;
		
		if(type == PImageType.BARCODE) {
			if(writer instanceof CPdfWriter)
				((CPdfWriter) writer).writeBarCode(src, style);
		} else {
			Object view = null;
			if(shouldPrint(writer, object))
				view = writer.writeImage(this, object);			
			writer.attach(this, view);
		}
	}
	
	XmlWriter.Attributes getXmlAttributes() {
		XmlWriter.Attributes atts = new XmlWriter.Attributes();
		if(fieldId != null) 	atts.add("id", fieldId);
		if(src != null) 		atts.add("src", src);
		if(size != -1) 			atts.add("size", String.valueOf(size));
		return atts;
	}
}
