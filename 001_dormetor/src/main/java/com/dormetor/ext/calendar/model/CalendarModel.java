/*
 * Keeps a date window of a provider's events as per-day EventPart slices, and notifies listeners
 * about those slices. setDate copies the window bounds, clears all state and rebuilds it from
 * provider.getEventsFrom, passing each event through computeEventParts. The mapping from each base
 * event to its slices lets the provider callbacks (this model registers itself in the constructor)
 * remove exactly those slices and fire DELETE or CREATE once per slice. addEvent, deleteEvent and
 * updateEvent only forward to the provider; the slice list itself changes only through setDate or
 * those callbacks.
 */
package com.dormetor.ext.calendar.model;

import com.dormetor.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CalendarModel extends CalendarListenerHandler implements
		CalendarEventListener {

	private Calendar startDate;
	private Calendar endDate;
	private List<EventPart> events;
	/**
	 * Links each base event to the slices it produced; events holds the same slices flattened, and
	 * removeEventImpl keeps both in step.
	 */
	private HashMap<CalendarEvent, List<EventPart>> mapping;
	private CalendarProvider provider;
	public static enum  SortType {
		DAY,NATURAL
	};
	
	private SortType sortType;
	
	/**
	 * Compares base events, so all slices of one event sort alike: full-day events come first,
	 * longer spans before shorter (3-day vs 1-day gives 1-3 = -2, so the 3-day one first), then
	 * timed events by start minute.
	 */
	private static Comparator<CalendarEvent> dayComparator = new Comparator<CalendarEvent>() {
		@Override
		public int compare(CalendarEvent e1, CalendarEvent e2) {
			e1 = e1.getBaseEvent();
			e2 = e2.getBaseEvent();
			if (e1.isFullDay() && e2.isFullDay()) {
				return e2.getNumOfDays() - e1.getNumOfDays();
			} else if (e1.isFullDay()) {
				return -1;
			} else if (e2.isFullDay()) {
				return 1;
			} else {
				return e1.getStartMinuts() - e2.getStartMinuts();
			}
		}
	};
	
	/**
	 * Orders by start time in whole seconds.
	 */
	private static Comparator<CalendarEvent> naturalComparator = new Comparator<CalendarEvent>() {
		@Override
		public int compare(CalendarEvent e1, CalendarEvent e2) {
			System.out.println("compare "+e1.getStartCalendar().getTime()+" and "+e2.getStartCalendar().getTime());
			long t1 = e1.getStartCalendar().getTimeInMillis()/1000;
			long t2 = e2.getStartCalendar().getTimeInMillis()/1000;
			return (int) (t1-t2);
		}
	};
	
	/**
	 * Until setDate is called both bounds are null, and Calendar.after/before return false for
	 * null, so intersect rejects every event and eventCreated adds nothing.
	 */
	public CalendarModel(CalendarProvider provider) {
		this.sortType = SortType.DAY;
		this.provider = provider;
		provider.addCalendarListener(this);
		events = new ArrayList<>();
		mapping = new HashMap<>();
	
	}

	/**
	 * Sorts the internal list in place and returns it, so the caller sees later additions and
	 * removals too.
	 */
	public List<EventPart> getEvents() {
		Collections.sort(events, sortType == SortType.DAY?dayComparator:naturalComparator);
		return events;
	}


	/**
	 * The end is numDays later at 23:59, e.g. start Mar 1 10:00 with numDays 1 gives Mar 2 23:59,
	 * a window spanning two calendar days.
	 */
	public void setDate(Calendar startDate, int numDays) {
		Calendar end = (Calendar) startDate.clone();
		end.add(Calendar.DAY_OF_YEAR, numDays);
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		setDate(startDate, end);
	}	

	public Calendar getStartDate() {
		return startDate;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	
	/**
	 * Keeps clones so later changes to the caller's objects don't move the window; the provider
	 * still receives the caller's own instances.
	 */
	public void setDate(Calendar startDate, Calendar endDate) {
		this.startDate = startDate!=null?(Calendar) startDate.clone():null;
		this.endDate = endDate!=null?(Calendar) endDate.clone():null;
		events.clear();
		mapping.clear();
		List<CalendarEvent> realEvents = provider.getEventsFrom(startDate, endDate);
		for (CalendarEvent e : realEvents) {
			addEventImpl(e, false);
		}
	}

	public void setSortType(SortType sortType) {
		this.sortType = sortType;
	}
	
	/**
	 * With notify false, as during setDate, parts are stored without any CREATE events.
	 */
	private void addEventImpl(CalendarEvent e, boolean notify) {
		List<EventPart> parts = computeEventParts(e);
		mapping.put(e, parts);
		events.addAll(parts);
		if (notify) {
			fireEvent(parts, CalendarListenerHandler.EventType.CREATE);
		}
	}

	private void fireEvent(List<EventPart> parts,
			com.dormetor.ext.calendar.model.CalendarListenerHandler.EventType type) {
		for (EventPart p : parts) {
			fireEvent(p, type);
		}
	}

	/**
	 * Clamps the event to the window, then makes one slice per calendar day. Event Mon 22:00 to
	 * Wed 02:00 with three days counted yields Mon 22:00-23:59, Tue 00:00-23:59 and Wed
	 * 00:00-02:00, linked to each other in order.
	 */
	public List<EventPart> computeEventParts(CalendarEvent e) {
		List<EventPart> list = new ArrayList<EventPart>();
		Calendar start = e.getStartCalendar();
		Calendar end = e.getEndCalendar();
		if (startDate != null && Utilities.compare(startDate, start)>0) {
			start = (Calendar) startDate.clone();
		}
		if (endDate != null && Utilities.compare(endDate, end)<0) {
			end = (Calendar) endDate.clone();
		}
		int startDay = start.get(Calendar.DAY_OF_YEAR);
		int endDay = end.get(Calendar.DAY_OF_YEAR);
		if (startDay != endDay) {
			// split the event into one part per day
			Calendar current = (Calendar) start.clone();
			// Count calendar days from the start day to the end day, across year boundaries.
			int count = Utilities.daysBetween(start, end) + 1;
			for (int i = 0; i < count; i++) {
				Calendar eend = null;
				Calendar estart = (Calendar) current.clone();
				// Every day but the last ends at 23:59; the last day ends at the clamped end time.
				if (current.get(Calendar.DAY_OF_YEAR) != endDay) {
					eend = (Calendar) current.clone();
					eend.set(Calendar.HOUR_OF_DAY, 23);
					eend.set(Calendar.MINUTE, 59);
				} else {
					eend = (Calendar) end.clone();
				}
				EventPart part = new EventPart(e, estart, eend);
				if (list.size() >0) {
					EventPart prev = list.get(list.size()-1);
					prev.nextPart = part;
					part.previousPart = prev;
				}
				list.add(part);
				// Each following day starts at midnight.
				current.add(Calendar.DAY_OF_YEAR, 1);
				current.set(Calendar.HOUR_OF_DAY, 0);
				current.set(Calendar.MINUTE, 0);
			}
			return list;
		} else {
			// A same-day event keeps its own unclamped start and end.
			EventPart part = new EventPart(e, e.getStartCalendar(), e
					.getEndCalendar());
			list.add(part);
			return list;
		}
	}

	/**
	 * Lookup relies on CalendarEvent equality and hash; an unknown event is only logged, with no
	 * notification.
	 */
	private void removeEventImpl(CalendarEvent e, boolean notify) {
		List<EventPart> parts = mapping.get(e);
		if (parts != null) {
			events.removeAll(parts);
			mapping.remove(e);
			if (notify) {
				fireEvent(parts, CalendarListenerHandler.EventType.DELETE);
			}			
		} else {
			if (e != null) {
				System.out.println("removeEventImpl, no part for event " + e
						+ "(hash=" + e.hashCode() + ")");
			} else {
				System.out.println("RHAAAA removeEventImpl, event null");
			}
		}
	}

	/**
	 * Listeners receive DELETE for the old slices, then CREATE for recomputed ones only if the
	 * event still meets the window.
	 */
	private void updateEventImpl(CalendarEvent event) {
		removeEventImpl(event, true);
		if (intersect(event)) {
			addEventImpl(event, true);
		}
	}

	@Override
	public void eventChanged(CalendarEvent event) {
		updateEventImpl(event);
	}

	@Override
	public void eventDeleted(CalendarEvent event) {
		removeEventImpl(event, true);
	}

	@Override
	public void eventCreated(CalendarEvent event) {
		if (intersect(event)) {
			addEventImpl(event, true);
		}
	}

	/**
	 * True when the start or the end falls strictly between the window bounds; an endpoint equal
	 * to a bound does not count.
	 */
	private boolean intersect(CalendarEvent e) {
		Calendar start = e.getStartCalendar();
		Calendar end = e.getEndCalendar();
		if (start.after(startDate) && start.before(endDate)
				|| end.after(startDate) && end.before(endDate))
			return true;
		return false;
	}

	public static String partsToString(List<EventPart> parts) {
		List<Object> l = new ArrayList<>();
		l.addAll(parts);
		return Utilities.toString(l.toArray());
	}

	public void addEvent(CalendarEvent event) {
		provider.createEvent(event);
	}

	/**
	 * A slice is unwrapped so the provider always receives the base event.
	 */
	public void deleteEvent(CalendarEvent event) {
		event = (event instanceof EventPart)?event.getBaseEvent():event;
		provider.deleteEvent(event);
	}

	public void updateEvent(CalendarEvent event) {
		provider.updateEvent((event instanceof EventPart)?event.getBaseEvent():event);	
	}

	public CalendarProvider getProvider() {
		return provider;
	}
}
