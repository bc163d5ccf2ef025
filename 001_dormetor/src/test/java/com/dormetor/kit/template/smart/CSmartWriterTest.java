/*
 * Checks how CSmartWriter lays out texts written into a horizontal box of the view it builds. The
 * "calm" resource file is loaded once before the tests. The first test writes two texts after
 * opening the box with 1 as its fifth argument. The second checks that a label whose style has no
 * font size gets a smaller adapted font when it is narrower than its text.
 */
package com.dormetor.kit.template.smart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.kit.template.style.CStyle;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.util.Resources;

import java.awt.Container;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Swing views that the screens' templates are written into.
 */
class CSmartWriterTest {

	@BeforeAll
	static void resources() {
		Resources.addResourceFile("calm");
	}

	@Test
	void anHBoxTakesMoreChildrenThanItHasCells() throws Exception {
		CSmartWriter writer = new CSmartWriter();
		writer.openHBox(null, null, null, null, 1, null);
		writer.writeText("Client", null, null);
		writer.writeText("Montant", null, null);
		writer.closeHBox();

		// The box is the first component of the view, and it must hold both labels.
		assertEquals(2, ((Container) writer.getView().getComponent(0)).getComponentCount());
	}

	@Test
	void aTextWithoutFontSizeShrinksToItsWidth() throws Exception {
		CSmartWriter writer = new CSmartWriter();
		writer.openHBox(null, null, null, null, 1, null);
		// a style of the theme that gives no font size
		CStyle style = new CStyle(writer.getTheme(), writer.getTheme().getDefaultStyle());
		// Without a font size the label is expected to adapt its font to its width.
		style.put("fontSize", null);
		writer.writeText("Règlement du fournisseur", null, style);
		writer.closeHBox();
		CLabel label = (CLabel) ((Container) writer.getView().getComponent(0)).getComponent(0);
		// A 40 by 20 label is far narrower than the 24-character text, so the adapted font should
		// be smaller than the label's own font.
		label.setSize(40, 20);

		assertTrue(label.getAdaptedFont().getSize() < label.getFont().getSize());
	}
}
