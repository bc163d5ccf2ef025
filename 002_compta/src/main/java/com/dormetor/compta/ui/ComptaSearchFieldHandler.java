/*
 * Connects a search field to a detailed list view. When a search ends, the first result is
 * selected. Pressing Enter in the text field selects the current item, and the field's previous
 * and next controls move the list's selection.
 */
package com.dormetor.compta.ui;

import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.view.CDetailedListView;
import com.dormetor.kit.view.CSearchFieldHandler;
import com.dormetor.ui.SearchField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ComptaSearchFieldHandler extends CSearchFieldHandler implements SearchField.SearchFieldPrevNextListener, ActionListener {
	private CDetailedListView listView;
	
	public ComptaSearchFieldHandler(SearchField searchField, CDetailedListView listView) {
		super(searchField);
		this.listView = listView;
		searchField.addPrevNextListener(this);
		searchField.getTextField().addActionListener(this);
	}
	
	@Override
	public void handleEndSearch(CObjectSet m) {
		// An empty result leaves the current selection unchanged.
		if (m.size() > 0) {
			listView.setSelectedIndex(0);
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		listView.selectCurrent();
	}

	@Override
	public void selectPrev(SearchField searchField) {
		listView.selectPrev();
	}

	@Override
	public void selectNext(SearchField searchField) {
		listView.selectNext();
	}
}
