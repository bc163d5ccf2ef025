/*
 * Leaf that writes its string as the content of a text XML element.
 */
package com.dormetor.kit.model.template;

import com.dormetor.util.XmlWriter;

public class TText extends TElement {
   private String text;
   public TText(String text) {
	   this.text = text;
   }
	@Override
	public void write(XmlWriter xml) {
		xml.add("text", text);
	}
}
