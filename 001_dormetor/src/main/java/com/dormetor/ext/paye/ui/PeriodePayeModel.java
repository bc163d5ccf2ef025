/*
 * Lists, for a combo box, every month from the earliest start to the latest end of a set of payes.
 * Only months containing some paye's start or end date are kept, plus the final month. Index 0 is
 * reserved for a "Toutes" entry. The list is rebuilt from a copy of the set on each set event.
 * getFilter turns a chosen month into a CFilter over the same date fields.
 */
package com.dormetor.ext.paye.ui;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class PeriodePayeModel extends DefaultComboBoxModel
{
    /**
     * Holds one Calendar per listed month, in ascending order; getElementAt shifts indexes by one
     * to make room for the first entry.
     */
    private List<Calendar> periodes;
    private CObjectSet payes;
    private String dateDebutField;
    private String dateFinField;

    public PeriodePayeModel(CObjectSet allPayes,String dateDebutField,String dateFinField)
    {
        // The listener below is registered on this copy, not on the set passed in.
        this.payes = new CObjectSet(allPayes);
        this.dateDebutField = dateDebutField;
        this.dateFinField = dateFinField;
        // Runs before the listener is added so that periodes is non-null before getSize can be
        // called.
        updateModel();
        payes.addListener(new CObjectSetListener()
            {
                @Override
                public void objectAdded(CObjectSetEvent e)
                {
                    updateModel();
                }
                @Override
                public void objectRemoved(CObjectSetEvent e)
                {
                    updateModel();
                }
                @Override
                public void objectChanged(CObjectSetEvent e)
                {
                    updateModel();
                }
                @Override
                public void setChanged(CObjectSetEvent e)
                {
                    updateModel();
                }
            });
    }

    private void updateModel()
    {
        // Finds the earliest start date and the latest end date; the first paye seeds both
        // Calendars, and each later one can only widen the range.
        Calendar min = null;
        Calendar max = null;
        for(CObject paye:payes)
        {
            Date debut = paye.getDate(dateDebutField);
            Date fin = paye.getDate(dateFinField);
            if(min==null)
            {
                min = new GregorianCalendar();    
                min.setTime(debut);
                max = new GregorianCalendar();    
                max.setTime(fin);
                continue;
            }
            if(debut.before(min.getTime()))
                min.setTime(debut);
            if(fin.after(max.getTime()))
                max.setTime(fin);
        }
        periodes = new ArrayList<>();
        // With no payes, min is still null, so returning here keeps the loop below from using it;
        // the model then holds only the first entry.
        if(payes.size() == 0)
        {
            fireContentsChanged(this,-1,-1);
            return;
        }
        // Every month between the first start and the last end that has a paye; the last month is always kept
        for(;min.get(Calendar.MONTH) != max.get(Calendar.MONTH) || min.get(Calendar.YEAR) != max.get(Calendar.YEAR);)
        {
            // The loop compares only month and year. Example: if min is in January and max is in
            // April, January, February and March are checked here, and April is added after the
            // loop.
            if(hasPayeOn(min.get(Calendar.MONTH),min.get(Calendar.YEAR)))
                periodes.add((Calendar) min.clone());
            // Adding a month clamps the day, so the 31st of January becomes the 28th or 29th of
            // February; the day drifts, but month and year stay correct.
            min.add(Calendar.MONTH,1);
        }
        periodes.add((Calendar) min.clone());
        // Indexes -1,-1 signal that the whole list may have changed.
        fireContentsChanged(this,-1,-1);
    }

    @SuppressWarnings("deprecation")
	private boolean hasPayeOn(int month,int year)
    {
        for(CObject paye:payes)
        {
            Date debut = paye.getDate(dateDebutField);
            Date fin = paye.getDate(dateFinField);
            if(debut.getMonth() == month && debut.getYear()+1900 == year)
                return true; 
            if(fin.getMonth() == month && fin.getYear()+1900 == year)
                return true; 
        }
        return false;
    }

    @Override
    public int getSize()
    {
        // One more than the number of months, for the "Toutes" entry at index 0.
        return periodes.size()+1;
    }

    @Override
    public Object getElementAt(int index)
    {
        if(index == 0)
            return "Toutes";
        return periodes.get(index-1);
    }

	/**
	 * period must be a Calendar taken from the list; the string at index 0 cannot be passed. Both
	 * bounds are clones, so they keep period's time of day.
	 */
	public CFilter getFilter(Calendar period)
    {
        Calendar cdebut = (Calendar) period.clone();
        cdebut.set(Calendar.DAY_OF_MONTH,cdebut.getActualMinimum(Calendar.DAY_OF_MONTH));
        Calendar cfin = (Calendar) period.clone();
        // cdebut and cfin are in the same month, so cdebut's maximum day is also the last day of
        // cfin's month.
        cfin.set(Calendar.DAY_OF_MONTH,cdebut.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date debut = cdebut.getTime();
        Date fin = cfin.getTime();
        CClass pclass = payes.getCClass();
        // The OR filter keeps payes whose start date or end date falls within the month.
        CFilter f = new CFilter(CFilter.CFilterType.OR_FILTER);
        f.add(pclass.getField(dateDebutField),CFilterCondition.COMPRISE_IN,debut,fin);
        f.add(pclass.getField(dateFinField),CFilterCondition.COMPRISE_IN,debut,fin);
        CFilter filter = new CFilter();
        filter.add(f);
        // The set's own filter, when present, is added beside the month filter so that its
        // restrictions still apply.
        CFilter baseFilter = payes.getFilter();
        if(baseFilter!=null)
            filter.add(baseFilter);
        return filter;
    }
}
