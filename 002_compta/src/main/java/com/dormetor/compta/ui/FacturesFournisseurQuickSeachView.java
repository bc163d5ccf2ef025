/*
 * Filter bar for supplier invoices on supplier, date and state, plus a toggle that also lets
 * archived invoices through; while the toggle is off, archived ones are filtered out.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.QuickFilterView;

import java.awt.Component;

import javax.swing.JCheckBox;

public class FacturesFournisseurQuickSeachView extends QuickFilterView {

	public FacturesFournisseurQuickSeachView() {
		super(CClass.get("FactureFournisseur"));
		addField(getCClass().getField("fournisseurId"));
		addField(getCClass().getField("date"));
		addFiller();
		addField(getCClass().getField("etat"));
		addToggle("Avec archives", new QuickFilterViewFieldHandler() {

			@Override
			public void reset(Component view) {
				((JCheckBox) view).setSelected(false);
			}

			@Override
			public void updateFilter(Component view, CFilter filter) {
				JCheckBox toggle = (JCheckBox) view;
				// Unchecked, the toggle adds archive = M.ENUM_NON to the filter; checked, it adds
				// nothing, so archived and current invoices both match.
				if (!toggle.isSelected()) {
					filter.add(getCClass().getField("archive"), M.ENUM_NON);
				}
			}
		});
	}
}
