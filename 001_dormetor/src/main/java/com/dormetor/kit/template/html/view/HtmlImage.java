/*
 * Emits an img element whose src comes from getImagePath, adding an inline max-height in pixels
 * when the image size is positive.
 */
package com.dormetor.kit.template.html.view;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.element.PImage;
import com.dormetor.kit.template.html.CHtmlWriter;
import com.dormetor.util.XmlWriter;

public class HtmlImage extends HtmlView {
	
	private PImage image;
	private final CHtmlWriter cHtmlWriter;
	private CObject object;

	public HtmlImage(CHtmlWriter cHtmlWriter, PImage image, CObject object) {
		this.cHtmlWriter = cHtmlWriter;
		this.image = image;
		this.object = object;
		
	}
	
	/**
	 * A fixed src wins. Otherwise the field value decides: byte content is served through the
	 * services data URL with class, field, object id and type=image, and an enum value supplies
	 * its icon. A null value falls back to the default image. A null object, another value type,
	 * or a null value without a default returns null.
	 */
	private String getImagePath(CObject object) {
		if (image.getSrc() != null)
			return "resources/" + image.getSrc();

		if (object != null) {
			Object content = object.getValueAtPath(image.getFieldId());
			
			if (content != null) {
				if (content instanceof byte[])
					return "/" + this.cHtmlWriter.getServices() + "/data?cclass="
							+ object.getCClass().getId() + "&cfield="
							+ image.getFieldId() + "&id=" + object.getId() + "&type=image";
				else if (content instanceof CEnumValue) {
					String icon = ((CEnumValue) content).getIcon();
					return "resources/" + icon;					
				}
			} else if (image.getDefaultImage() != null) {
				return "resources/" + image.getDefaultImage();
			}
		}
		
		return null;
	}

	public void write(XmlWriter xml) {
		
		String path = getImagePath(object);
		if (image.getSize() > 0)
			addStyle("max-height:"+image.getSize()+"px");
		
		XmlWriter.Attributes atts = getAttributes();
		atts.add(new XmlWriter.Attribute("src", path));
		xml.add("img", null, atts.toArray());
		
		
	}
}
