/*
 * Filter bar for écritures whose period on the date field is kept in step with the application
 * preferences: the chooser starts from the stored start and end dates, and each action on it
 * writes the chosen dates back, so views built later start from the same period. Reset is turned
 * off for this bar.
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
import java.util.Date;

public class EcrituresQuickFilterView extends QuickFilterView {

	private PeriodChooser periodChooser;

	public EcrituresQuickFilterView() {
		super(CClass.get("Ecriture"));
		setResettable(false);
		this.periodChooser = addDateField((CDateField) CClass.get("Ecriture").getField("date"));
		periodChooser.setDates(((ComptaPrefs) OmniCompta.getInstance().getPrefs()).getDateDebut(),
				((ComptaPrefs) OmniCompta.getInstance().getPrefs()).getDateFin());
		periodChooser.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				((ComptaPrefs) OmniCompta.getInstance().getPrefs()).setDateDebut(periodChooser.getStartDate());
				((ComptaPrefs) OmniCompta.getInstance().getPrefs()).setDateFin(periodChooser.getEndDate());
			}

		});
	}

	/**
	 * Start of the period currently shown in the chooser, not the stored preference.
	 */
	public Date getDateDebut() {
		return periodChooser.getStartDate();
	}

	public Date getDateFin() {
		return periodChooser.getEndDate();
	}
}
