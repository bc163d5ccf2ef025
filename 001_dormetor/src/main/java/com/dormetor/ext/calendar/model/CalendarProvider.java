/*
 * Source of calendars and events: CalendarModel reads events by date range, forwards create,
 * delete and update requests, and registers here as a listener.
 */
package com.dormetor.ext.calendar.model;

import java.util.List;

public interface CalendarProvider {
	
	/**
	 * Calendar here is this package's calendar type, not java.util.Calendar.
	 */
	public List<Calendar> getCalendars();
	public List<CalendarEvent> getEventsFrom(java.util.Calendar startDate, java.util.Calendar endDate);
	public CalendarEvent newEvent();
	public void createEvent(CalendarEvent event);
	public void deleteEvent(CalendarEvent event);
	public void updateEvent(CalendarEvent event);
	public void addCalendarListener(CalendarEventListener l);
	public void removeCalendarListener(CalendarEventListener l);
}
