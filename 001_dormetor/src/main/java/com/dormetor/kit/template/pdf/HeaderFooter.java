package com.dormetor.kit.template.pdf;

import com.itextpdf.text.Document;

/**
 * Element drawn as a page header or footer, with a measurable height.
 */
public interface HeaderFooter {
	/**
	 * Header or footer must know where they are printed
	 * 
	 * @param writer
	 * @param document
	 */
	void draw(CPdfWriter writer, Document document);

	/**
	 * Get the height of this element
	 */
	float getHeight();
}
