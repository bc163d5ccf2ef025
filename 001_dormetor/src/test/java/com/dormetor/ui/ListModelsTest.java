/*
 * Checks two models behind Swing lists. The first is a CListModel whose content is replaced while
 * its JTable is sorted. The second is a grouped list model whose section titles are rows of the
 * JList but are left out of a range selection.
 */
package com.dormetor.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormetor.ui.groupedlist.DefaultGroupedListModel;
import com.dormetor.ui.groupedlist.GroupedList;
import com.dormetor.util.Resources;

import java.util.List;

import javax.swing.JList;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The list and table models of the dashboard widgets and of the grouped menus, as their Swing
 * views use them.
 */
class ListModelsTest {

	@BeforeAll
	static void resources() {
		Resources.addResourceFile("calm");
	}

	@Test
	void aSortedTableShowsTheRowsThatReplaceTheOldOnes() {
		CListModel model = new CListModel();
		model.addColumn("Client", 15);
		model.setContent(new Object[] { "Dupont" });
		JTable table = new JTable(model);
		table.setAutoCreateRowSorter(true);
		// The first toggle on column 0 sorts it ascending, so the sorter is already active when
		// the content changes.
		table.getRowSorter().toggleSortOrder(0);

		// The new content must reach the sorter: the table reports three rows, and ascending order
		// puts Dupont before Durand and Martin.
		model.setContent(new Object[] { "Martin", "Durand", "Dupont" });

		assertEquals(3, table.getRowCount());
		assertEquals("Dupont", table.getValueAt(0, 0));
	}

	@Test
	void aRangeSelectionLeavesTheSectionTitlesOut() {
		DefaultGroupedListModel<String> model = new DefaultGroupedListModel<String>();
		model.addSection("Comptes", List.of("411", "401"));
		model.addSection("Journaux", List.of("VT", "AC"));
		GroupedList<String> groupedList = new GroupedList<String>();
		groupedList.setModel(model);
		JList<?> list = groupedList.getList();

		// rows: 0 Comptes, 1 411, 2 401, 3 Journaux, 4 VT, 5 AC; dragged down, then up
		list.setSelectionInterval(1, 5);
		// A selection from 1 to 5 keeps rows 1, 2, 4 and 5 and drops the Journaux title at row 3;
		// the reversed interval, as an upward drag makes it, must give the same indices.
		assertArrayEquals(new int[] { 1, 2, 4, 5 }, list.getSelectedIndices());
		list.setSelectionInterval(5, 1);
		assertArrayEquals(new int[] { 1, 2, 4, 5 }, list.getSelectedIndices());
	}
}
