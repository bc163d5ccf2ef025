package com.dormetor.kit.template.smart;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

		assertEquals(2, ((Container) writer.getView().getComponent(0)).getComponentCount());
	}
}
