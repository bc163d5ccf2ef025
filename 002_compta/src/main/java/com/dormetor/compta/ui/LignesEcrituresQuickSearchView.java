/*
 * Builds the quick filter bar for accounting entry lines: a journal field, a date period, a filler
 * and a pointage choice. It exposes the chosen period and pointage value to callers. The period
 * starts from the dates held in the Compta preferences, and each change the user makes is written
 * back to them, so the next view opens on the last period chosen.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.misc.ComptaPrefs;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.field.CDateField;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.view.PeriodChooser;
import com.dormetor.kit.view.QuickFilterView;
import com.dormetor.ui.SegmentGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

public class LignesEcrituresQuickSearchView extends QuickFilterView {
    private PeriodChooser periodChooser;
    private SegmentGroup pointage;

    public LignesEcrituresQuickSearchView() {
        super(CClass.get("LigneEcriture"));
        addField(CClass.get("LigneEcriture").getField("lienJournal"));
        // The date field is taken from the Ecriture class, not from LigneEcriture, while the other
        // fields come from the filter's own class.
        periodChooser = addDateField((CDateField) CClass.get("Ecriture").getField("date"));
        addFiller();
        pointage = addEnumField((CEnumField) getCClass().getField("pointage"));

        periodChooser.setDates(((ComptaPrefs) OmniCompta.getComptaInstance().getPrefs()).getDateDebut(), ((ComptaPrefs) OmniCompta.getComptaInstance().getPrefs()).getDateFin());
        periodChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((ComptaPrefs) OmniCompta.getComptaInstance().getPrefs()).setDateDebut(periodChooser.getStartDate());
                ((ComptaPrefs) OmniCompta.getComptaInstance().getPrefs()).setDateFin(periodChooser.getEndDate());
            }
        });
    }

    public Date getDateDebut() {
        return periodChooser.getStartDate();
    }

    public Date getDateFin() {
        return periodChooser.getEndDate();
    }

    public CEnumValue getPointage() {
        int index = pointage.getSelectedIndex();
        // Index 0 yields null; any other index is shifted down by one, so index 2 returns the enum
        // value at position 1.
        return index == 0 ? null : ((CEnumField) getCClass().getField("pointage")).getValue(index - 1);
    }

}
