package com.dormetor.ui.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A text shown in the styled editor and read back keeps its styles.
 */
class TextDocumentTest {

	@Test
	void plainAndEmphasisedRunsSurviveTheEditor() {
		String xml = "Réunion <em>lundi</em> à 9h";
		TextDocument doc = new TextDocument();

		doc.setText(new Text(xml));

		assertEquals(xml, doc.getText().getXmlText());
	}
}
