/*
 * Lists suppliers from a session query in a list-detail view, with search and multiple selection
 * enabled.
 */
package com.dormetor.compta.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.view.CListDetailView;

public class FournisseursView extends CListDetailView
{
    public FournisseursView()
    {
        super(CClass.get("Fournisseur"), 0, false, true);

        setSearchEnabled(true, false);
        getListView().setMultipleSelectionEnabled(true);
        setModel(CSession.getInstance().query("Fournisseur"));
        // The quick filter view already held by the parent is re-installed, with false as the
        // flag.
        setQuickFilterView(getQuickFilterView(), false);
        getSplitPane().setDividerLocation(300);
    }
}
