/*
 * List/detail screen over all Client objects in the session, with search, multiple-row selection,
 * a quick filter and a list pane about 300 pixels wide.
 */
package com.dormetor.compta.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.view.CListDetailView;

@SuppressWarnings("serial")
public class ClientsView extends CListDetailView
{
	public ClientsView()
	{
		super(CClass.get("Client"), 0, false, true);
		setSearchEnabled(true, false);
		getListView().setMultipleSelectionEnabled(true);
		setModel(CSession.getInstance().query("Client"));
		setQuickFilterView(getQuickFilterView(), false);
		getSplitPane().setDividerLocation(300);
	}
}
