/*
 * Lists quotes in a list/detail view with multiple selection, a scrollable editor, a list pane 340
 * pixels wide that gains no space on resize, and the invoice quick filter and footer.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.ui.FacturesFooter;
import com.dormetor.compta.ui.FacturesQuickSeachView;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.QuickFilterView;

public class DevisView extends CListDetailView
{
	private FacturesFooter facturesFooter;
	
	public DevisView() 
	{
		super(CClass.get("Devis"), 0, false, true);
		
		setSearchEnabled(false);
		getListView().setMultipleSelectionEnabled(true);
		getEditView().getObjectView().setScrollable(true);
		setSearchEnabled(true, false);
		setModel(CSession.getInstance().query("Devis"));
		getSplitPane().setDividerLocation(340);
		getSplitPane().setResizeWeight(0.0);
		getListView().setTemplate("templates/ui/devis.xml");
		setToggleEnabled(false);
		setFlat();
		
		// Each filter change replaces the model with a fresh query of quotes restricted by the
		// filter.
		QuickFilterView qsv = new FacturesQuickSeachView() {
			protected void updateModel()
			{
				CFilter f = getFilter();
				DevisView.this.setModel(CSession.getInstance().query(CClass.get("Devis"), f));
			}
		};
		setQuickFilterView(qsv, true);
		facturesFooter = new FacturesFooter();
		getListView().setFooter(facturesFooter);
		// The first model, queried without a filter, is given the filter's criteria as well.
		getModel().setFilter(qsv.getFilter());
	}
}
