package com.dormetor.ext.calendar.ui;

import com.dormetor.ext.calendar.model.CalendarEvent;

import java.awt.Component;

/**
 * Supplies an editing component per view, binds it to an event view, cancels editing, and creates
 * events.
 */
public interface EventEditor {
	
	/**
	 * Returns the editor component for a calendar view.
	 * @param calendarView the calendar view which calls the editor
	 * @return an editor component
	 */
	public Component getEditorFor(CalendarView calendarView);
	
	public void setEditorEvent(Component editor, EventView eventView);

	public void cancelEdition(Component editor);
	
	public CalendarEvent createEvent();
}
