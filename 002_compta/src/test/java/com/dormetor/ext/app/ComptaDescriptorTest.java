/*
 * Parses the compta.xml descriptor into a fresh DormeTor, then checks the model name, each of the
 * five named sections of the group tree, the first item of the general section and two misc
 * actions. Every section must hold at least one item, and every item must have a view.
 */
package com.dormetor.ext.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.kit.model.CGroup;
import com.dormetor.ui.grouppane.CItem;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * OmniCompta's descriptor compta.xml, read by DormeTorParser as DormeTor.init reads it, gives the
 * menu that OmniCompta.postInit and updateMenu look up.
 */
class ComptaDescriptorTest {

	@Test
	void descriptorBuildsTheMenuTheProgramNames() throws Exception {
		// The resource file is added before the descriptor is parsed, so it is in place while
		// parsing.
		Resources.addResourceFile("calm");
		DormeTor app = new DormeTor();
		Utilities.parseXml("compta.xml", new DormeTorParser(app));

		assertEquals("compta-model.xml", app.modelName);
		CGroup root = app.getGroupPane().getRootGroup();
		// A LinkedHashMap iterates in insertion order, so sections are checked in the order
		// listed.
		Map<String, List<String>> named = new LinkedHashMap<>();
		named.put("COMPTA GÉNÉRALE", List.of("Saisie", "Comptes", "Journaux", "Traitements", "Etats"));
		named.put("COMPTA ANALYTIQUE", List.of("Comptes", "Etats"));
		named.put("GESTION CLIENTS", List.of());
		named.put("GESTION FOURNISSEURS", List.of());
		named.put("AUTRES", List.of("Immobilisations", "Paramètres"));
		for (Map.Entry<String, List<String>> section : named.entrySet()) {
			CGroup group = root.getGroup(section.getKey());
			assertNotNull(group, section.getKey());
			assertTrue(group.getGroupCount() > 0, section.getKey() + " has items");
			// Items are only looked up by name, so a section may hold more items than listed.
			for (String item : section.getValue())
				assertNotNull(group.getGroup(item), section.getKey() + " > " + item);
			// an item whose view class cannot be found is left out by the parser
			for (int i = 0; i < group.getGroupCount(); i++)
				assertTrue(((CItem) group.getGroup(i)).hasView(), group.getGroup(i).getName());
		}
		// Position matters here: Saisie must come first among the general items.
		assertEquals("Saisie", root.getGroup("COMPTA GÉNÉRALE").getGroup(0).getName());
		assertNotNull(app.getMiscAction(DormeTor.PREFS_ACTION));
		assertNotNull(app.getMiscAction("about"));
	}
}
