package com.dormetor.compta.view;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.kit.misc.CGroupParser;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CGroup;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.CClassTableModel;
import com.dormetor.kit.view.CClassTableModel.CClassTableModelMode;
import com.dormetor.kit.view.CNavigableGroupView.CGroupGroupedListModel;
import com.dormetor.util.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The lists of the menu's screens and of Paramètres take their columns from the TABLE tags of
 * compta-model.xml (CClassTableModel refuses a class without any), and the Paramètres tree
 * (compta-prefs.xml in CNavigableGroupView) offers every group that names a class as a row.
 */
class ListsTest {

	/** Classes listed by the menu's screens (Saisie, Journaux, clients, fournisseurs, immobilisations, aide, traitements). */
	private static final String[] SCREENS = { "Ecriture", "Client", "Devis", "Facture", "Fournisseur", "FactureFournisseur",
			"Immobilisation", "ComptePCG", "CompteAnalytique", "ChequeARemettre", "SepaNotification" };

	private static CGroup parametres;

	@BeforeAll
	static void model() throws Exception {
		Resources.addResourceFile("calm");
		Resources.addResourceFile("compta");
		CModel.parse(new File("src/main/resources/compta-model.xml"));
		parametres = new CGroupParser("compta-prefs.xml").getRoot();
	}

	private static void groups(CGroup group, List<CGroup> all) {
		all.add(group);
		for (int i = 0; i < group.getGroupCount(); i++)
			groups(group.getGroup(i), all);
	}

	/** The rows the user can click, level by level as CNavigableGroupView pushes them. */
	private static void rows(CGroup level, List<CGroup> shown) {
		CGroupGroupedListModel model = new CGroupGroupedListModel(level);
		for (int section = 0; section < model.getSectionCount(); section++)
			for (int row = 0; row < model.getRowCount(section); row++) {
				CGroup group = model.getValueAt(section, row);
				shown.add(group);
				if (group.getGroupCount() > 0)
					rows(group, shown);
			}
	}

	@Test
	void everyListedClassHasColumns() {
		Set<CClass> listed = new LinkedHashSet<>();
		for (String id : SCREENS)
			listed.add(CClass.get(id));
		List<CGroup> all = new ArrayList<>();
		groups(parametres, all);
		for (CGroup group : all)
			if (group.getCClass() != null)
				listed.add(group.getCClass());
		// the forms of these classes show their multiple relations as tables
		for (CClass cclass : new ArrayList<>(listed))
			for (CField field : cclass.getAllFields())
				if (field instanceof CRelationField && ((CRelationField) field).isMultiple())
					listed.add(((CRelationField) field).getTargetClass());

		for (CClass cclass : listed)
			for (CClassTableModelMode mode : new CClassTableModelMode[] { CClassTableModelMode.NORMAL, CClassTableModelMode.FULL })
				assertDoesNotThrow(() -> new CClassTableModel(new CSimpleObjectSet(cclass), mode), cclass.getId());
	}

	@Test
	void parametresOffersEveryClassGroup() {
		List<CGroup> all = new ArrayList<>();
		groups(parametres, all);
		List<CGroup> withClass = new ArrayList<>();
		for (CGroup group : all)
			if (group.getCClass() != null)
				withClass.add(group);
		List<CGroup> shown = new ArrayList<>();
		rows(parametres, shown);
		assertTrue(shown.containsAll(withClass), "rows " + shown + " miss some of " + withClass);
	}
}
