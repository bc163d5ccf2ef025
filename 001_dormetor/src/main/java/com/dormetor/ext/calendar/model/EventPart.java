/*
 * One calendar-day slice of a base event, with its own start and end stored in the inherited
 * fields; title, colour, full-day flag and calendar are read from the base event. CalendarModel
 * links neighbouring slices through the package-private previous and next references.
 */
package com.dormetor.ext.calendar.model;

public class EventPart extends CalendarEvent {

	private CalendarEvent e;
	/**
	 * Null on the first slice, and nextPart is null on the last.
	 */
	EventPart previousPart;
	EventPart nextPart;

	public EventPart(CalendarEvent event, java.util.Calendar startDate, java.util.Calendar endDate) {
		this.e = event;
		this.start = startDate;
		this.end = endDate;
	}

	@Override
	public CalendarEvent getBaseEvent() {
		return e;
	}

	@Override
	public String getTitle() {
		return e.getTitle();
	}

	@Override
	public String getColor() {
		return e.getColor();
	}

	@Override
	public boolean isFullDay() {
		return e.isFullDay();
	}

	@Override
	public Calendar getCalendar() {
		return e.getCalendar();
	}
	

	public EventPart getPreviousPart() {
		return previousPart;
	}

	public EventPart getNextPart() {
		return nextPart;
	}

	

}
