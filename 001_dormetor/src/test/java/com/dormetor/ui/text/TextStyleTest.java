package com.dormetor.ui.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A saved text reads back as the same text.
 */
class TextStyleTest {

	@Test
	void aLinkWithAQueryAddressSurvivesSaveAndReload() {
		String xml = "Voir <a href=\"http://exemple.fr/doc?id=3&amp;page=2\">la notice</a>";

		String saved = new Text(xml).getXmlText();

		assertEquals(xml, saved);
		assertEquals(xml, new Text(saved).getXmlText());
	}
}
