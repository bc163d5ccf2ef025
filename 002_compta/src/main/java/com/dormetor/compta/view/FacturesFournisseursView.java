/*
 * Shows supplier invoices as a list beside a detail editor, loaded from a session query on the
 * FactureFournisseur class. The constructor configures the list, editor templates and layout. It
 * then installs a quick filter whose changes are written straight into the list model's filter. A
 * totals footer is attached below the list.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.ui.FacturesFooter;
import com.dormetor.compta.ui.FacturesFournisseurQuickSeachView;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.QuickFilterView;

public class FacturesFournisseursView extends CListDetailView
{
    public FacturesFournisseursView()
    {
        super(CClass.get("FactureFournisseur"), 0, false, true);

        // Search is switched off first and switched back on with a second argument of false once
        // the list and editor are set up.
        setSearchEnabled(false);
        getListView().setMultipleSelectionEnabled(true);
        getEditView().getObjectView().setScrollable(true);
        setSearchEnabled(true, false);
        setModel(CSession.getInstance().query("FactureFournisseur"));

        // The divider is set at 340 pixels, and a resize weight of 0 sends all extra width to the
        // right-hand side.
        getSplitPane().setDividerLocation(340);
        getSplitPane().setResizeWeight(0.0);

        getListView().setTemplate("templates/ui/facture-fournisseur-cell.xml");
        getEditView().setTemplate("templates/ui/facture-fournisseur.xml");

        setFlat();
        setToggleEnabled(false);

        QuickFilterView qsv = new FacturesFournisseurQuickSeachView()
        {
            // Each time the quick filter changes, its filter replaces the model's filter. Nothing
            // is written while the inherited resetting flag is set.
            protected void updateModel()
            {
                if (resetting)
                    return;

                CFilter f = getFilter();
                FacturesFournisseursView.this.getModel().setFilter(f);
            }
        };
        setQuickFilterView(qsv, true);
        // This runs after the quick filter view is installed, so the model filter is refreshed
        // with that view already in place.
        getSearchFieldHandler().updateModelFilter();

        FacturesFooter facturesFooter = new FacturesFooter();
        getListView().setFooter(facturesFooter);
    }
}
