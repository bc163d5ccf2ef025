/*
 * Builds a TabPanel with a plain tab and two tabs under the parent Coordonnées, then removes one
 * child. On the event thread it checks that the parent's button remains and that its segment group
 * now holds only Banque.
 */
package com.dormetor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dormetor.util.Resources;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The tabs of a form, the ones of a same parent sharing its button and showing as segments.
 */
class TabPanelTest {

	@Test
	void aChildTabRemovedLeavesItsParentToTheOthers() throws Exception {
		Resources.addResourceFile("calm");
		SwingUtilities.invokeAndWait(() -> {
			TabPanel panel = new TabPanel();
			panel.addTab("Fiche", null, null, new JPanel());
			panel.addTab("Adresse", null, "Coordonnées", new JPanel());
			panel.addTab("Banque", null, "Coordonnées", new JPanel());

			panel.removeTab(panel.getTab("Adresse"));

			assertNotNull(panel.getTabButton("Coordonnées"));
			// The segment group is reached as the parent component of the remaining tab's segment
			// button.
			SegmentGroup segments = (SegmentGroup) panel.getTab("Banque").getSegmentButton().getParent();
			assertEquals(1, segments.getSegmentCount());
			assertEquals("Banque", segments.getSegmentText(0));
		});
	}
}
