/*
 * Shows customer invoices as a list beside a detail editor, loaded from a session query on the
 * Facture class. Layout and templates match the supplier invoice screen. Edits to the quick filter
 * replace the model's filter, and a totals footer sits under the list.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.ui.FacturesFooter;
import com.dormetor.compta.ui.FacturesQuickSeachView;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.QuickFilterView;

public class FacturesView extends CListDetailView
{
    public FacturesView()
    {
        super(CClass.get("Facture"), 0, false, true);

        setSearchEnabled(false);
        getListView().setMultipleSelectionEnabled(true);
        getEditView().getObjectView().setScrollable(true);
        setSearchEnabled(true, false);
        setModel(CSession.getInstance().query("Facture"));

        getSplitPane().setDividerLocation(340);
        getSplitPane().setResizeWeight(0.0);

        getListView().setTemplate("templates/ui/facture-list.xml");
        getEditView().setTemplate("templates/ui/facture.xml");

        setFlat();
        setToggleEnabled(false);

        QuickFilterView qsv = new FacturesQuickSeachView()
        {
            // Pushes the quick filter's current filter into the list model, except while the
            // inherited resetting flag is set.
            protected void updateModel()
            {
                if (resetting)
                    return;

                CFilter f = getFilter();
                FacturesView.this.getModel().setFilter(f);
            }
        };
        setQuickFilterView(qsv, true);

        FacturesFooter facturesFooter = new FacturesFooter();
        getListView().setFooter(facturesFooter);

        // The initial filter is applied directly from the quick filter view. Until this runs, the
        // model shows the unfiltered query result.
        getModel().setFilter(qsv.getFilter());
    }
}
