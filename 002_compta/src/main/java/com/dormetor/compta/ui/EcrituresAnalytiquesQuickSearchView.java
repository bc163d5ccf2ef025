/*
 * Quick filter over analytic entries by account, date period and type, and it cannot be reset. The
 * period starts from the start and end dates stored in ComptaPrefs, and every change made in the
 * chooser is written back there.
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

public class EcrituresAnalytiquesQuickSearchView extends QuickFilterView
{
    private PeriodChooser periodChooser ;
     
    public EcrituresAnalytiquesQuickSearchView() {
        super(CClass.get("EcritureAnalytique"));
        setResettable(false);
        addField(getCClass().getField("compteId"));
        periodChooser = addDateField((CDateField)getCClass().getField("dateEcriture"));
        addFiller();
        addField(getCClass().getField("type"));
        periodChooser.setDates(
            ((ComptaPrefs)OmniCompta.getInstance().getPrefs()).getDateDebut(),
            ((ComptaPrefs)OmniCompta.getInstance().getPrefs()).getDateFin()
        );
        // Both ends of the period are stored on every chooser action, so the preferences always
        // hold the last period chosen here.
        periodChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((ComptaPrefs)OmniCompta.getInstance().getPrefs()).setDateDebut(periodChooser.getStartDate());
                ((ComptaPrefs)OmniCompta.getInstance().getPrefs()).setDateFin(periodChooser.getEndDate());
            }
        });
    }
    /**
     * Reads the chooser's current start date, which may differ from the stored preference only
     * until the next chooser action.
     */
    public Date getDateDebut() {
        return periodChooser.getStartDate();
    }
    public Date getDateFin() {
        return periodChooser.getEndDate();
    }

}
