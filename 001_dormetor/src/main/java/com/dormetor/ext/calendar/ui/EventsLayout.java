package com.dormetor.ext.calendar.ui;

import com.dormetor.util.Utilities;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventsLayout
{
	private Calendar calendar;
	private int numDays; // number of days

	/** index of each column of occupied day */
	private List<Integer> cols;

	/**
	 * Constructor of the class EventsLayout
	 * @param numDays
	 */
	public EventsLayout( int numDays )
	{
		this.numDays = numDays;
		cols = new ArrayList<Integer>();
		for( int d = 0; d < numDays; d++ )
		{
			cols.add(0);
		}
	}

	public void setCalendar( Calendar calendar )
	{
		this.calendar = calendar;
	}

	public void addEventView( EventView view )
	{
		// setCalendar must be called before adding views.
		int first = Utilities.daysBetween(calendar, view.getEvent().getStartCalendar());
		int last = Utilities.daysBetween(calendar, view.getEvent().getEndCalendar());
		last = Math.min(last, numDays - 1); // cannot be more thant last column
		boolean fit = false;
		int i = 0;
		// Stores i one past the first row above every covered column, so all-zero columns store 2.
		// The last day column is marked as well.
		while( !fit )
		{
			fit = true;
			for( int c = first; c <= last; c++ )
			{
				fit &= cols.get(c) < i;
			}
			i++;
		}
		for( int c = first; c <= last; c++ )
		{
			cols.set(c, i);
		}
	}

	public int getHeight()
	{
		return 0;
	}

	public void layout( Rectangle bounds )
	{
	}
}
