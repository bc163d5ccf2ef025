package com.dormetor.ext.calendar.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps CalendarEventListeners and tells them of created, updated and deleted events.
 */
public class CalendarListenerHandler {

	public static enum EventType {
		CREATE, UPDATE, DELETE
	};

	private List<CalendarEventListener> listeners = new ArrayList<CalendarEventListener>();

	public void addCalendarListener(CalendarEventListener l) {
		listeners.add(l);
	}

	public void removeCalendarListener(CalendarEventListener l) {
		listeners.remove(l);
	}

	/**
	 * Listeners are called in the order they were added, on a copy of the list so that they may
	 * add or remove listeners.
	 */
	protected void fireEvent(CalendarEvent event, EventType type) {
		for (CalendarEventListener l : new ArrayList<CalendarEventListener>(listeners)) {
			switch (type) {
			case CREATE:
				l.eventCreated(event);
				break;
			case UPDATE:
				l.eventChanged(event);
				break;
			case DELETE:
				l.eventDeleted(event);
				break;
			}
		}
	}
}
