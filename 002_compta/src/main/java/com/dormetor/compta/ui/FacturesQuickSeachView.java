/*
 * Filter bar for customer invoices on client, date period and state. The period is read from and
 * saved to the same start and end date preferences as the écriture filter, so a period chosen in
 * one view is where the other starts when built. Reset is turned off.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.misc.ComptaPrefs;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.field.CDateField;
import com.dormetor.kit.view.PeriodChooser;
import com.dormetor.kit.view.QuickFilterView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FacturesQuickSeachView extends QuickFilterView {
	private PeriodChooser periodChooser;

	public FacturesQuickSeachView() {
		super(CClass.get("Facture"));
		setResettable(false);
		addField(getCClass().getField("client"));
		this.periodChooser = addDateField((CDateField) getCClass().getField("date"));
		addFiller();
		addField(getCClass().getField("etat"));
		periodChooser.setDates(((ComptaPrefs) OmniCompta.getInstance().getPrefs()).getDateDebut(),
				((ComptaPrefs) OmniCompta.getInstance().getPrefs()).getDateFin());
		// Each change of period is saved at once to the preferences.
		periodChooser.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				((ComptaPrefs) OmniCompta.getInstance().getPrefs()).setDateDebut(periodChooser.getStartDate());
				((ComptaPrefs) OmniCompta.getInstance().getPrefs()).setDateFin(periodChooser.getEndDate());
			}

		});
	}
}
