package com.dormetor.ext.calendar.model;

/**
 * To handle the change, deletion or creation of a calendar event.
 * 
 */

public interface CalendarEventListener
{
	/**
	 * CalendarEvent itself fires only eventChanged, from its start and end setters.
	 */
	public void eventChanged(CalendarEvent event);
	public void eventDeleted(CalendarEvent event);
	public void eventCreated(CalendarEvent event);
}
