package com.dormetor.ext.calendar.ui;

import com.dormetor.ext.calendar.model.CalendarEvent;

import java.util.List;

/**
 * This interface must be implemented by objects which want to be notified of
 * {@link com.dormetor.ext.calendar.model.CalendarEvent} selection changes.
 * 
 * @see com.dormetor.ext.calendar.model.CalendarEvent
 */
public interface CalendarSelectionListener {

	/**
	 * This method is called whenever one or more event is selected/deselected
	 * 
	 * @param selection
	 *            The current list of CalendarEvent selected
	 */
	public void selectionChanged(List<CalendarEvent> selection);

}
