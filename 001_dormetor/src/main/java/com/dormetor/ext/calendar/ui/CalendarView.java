/*
 * Abstract Swing panel that shows the events of a calendar model and tracks which of them are
 * selected. setModel registers the panel as a listener on the model, so each eventCreated
 * notification goes to the subclass's addEvent and is followed by revalidate and repaint.
 * Selection is stored on the event views. setEventSelected marks the views, getSelection collects
 * their distinct base events, and fireSelectionChange hands that list to the registered listeners.
 * Event views are built by createEventView, and day columns are counted from getFirstDay through
 * computeDay.
 */
package com.dormetor.ext.calendar.ui;

import com.dormetor.ext.calendar.model.CalendarEvent;
import com.dormetor.ext.calendar.model.CalendarEventListener;
import com.dormetor.ext.calendar.model.CalendarModel;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

public abstract class CalendarView extends JPanel implements CalendarEventListener {
	
	protected CalendarModel model;
	/**
	 * Every event view shown by the panel must be in this list, because getEventView,
	 * setVisibleCalendars and the selection methods all scan it.
	 */
	protected List<EventView> eventViews = new ArrayList<EventView>();
	protected EventEditor eventEditor;
	protected Color todayColor = Color.blue;
	
	protected CalendarView() {
	}
	
	public List<EventView> getEventViews() {
		return eventViews;
	}
	
	/**
	 * Matches by reference rather than equals and returns the first hit, or null when the event
	 * has no view here.
	 */
	protected EventView getEventView(CalendarEvent e) {
		for (EventView ev : eventViews) {
			if (ev.getEvent() == e) {
				return ev;
			}
		}
		return null;
	}

	public void setTodayColor(Color todayColor) {
		this.todayColor = todayColor;
	}
	
	public Color getTodayColor() {
		return todayColor;
	}

	@Override
	public boolean isFocusTraversable() {
		return true;
	}
	
	

	public abstract EventView getEventViewAt(Point point);
	public abstract int getDayAt(Point point);
	public abstract int getTimeAt(EventView eventView, Point point);
	public abstract Calendar getFirstDay();
	
	public EventEditor getEventEditor() {
		return eventEditor;
	}
	
	public void setEventEditor(EventEditor editor) {
		this.eventEditor = editor;
	}
	
	/**
	 * Gives the day offset of the event's start from the first displayed day, as computed by
	 * Utilities.daysBetween.
	 */
	int computeDay(CalendarEvent e) {
		return computeDay(getFirstDay(), e.getStartCalendar());
	}
	
	int computeDay(Calendar first, Calendar date) {
		return Utilities.daysBetween(first,date);
	}
	
	public abstract void addEvent(CalendarEvent event);
	
	public abstract void shift(Calendar cal, int value);

	public abstract String getTitle();
	
	public CalendarModel getModel() {
		return model;
	}
	
	public abstract void setDate(Date date);

	public void setModel(CalendarModel model) {
		this.model = model;
		// After this registration the model's notifications reach eventCreated, eventChanged and
		// eventDeleted.
		model.addCalendarListener(this);
	}
	
	public void setVisibleCalendars(List<com.dormetor.ext.calendar.model.Calendar> calendars) {
		// need to hide/show event Views for calendars
		for (EventView view : eventViews) {
			boolean show = shouldDisplay(view.getEvent(), calendars);
			view.setVisible(show);
		}
	}
	
	/**
	 * An event with no calendar is always shown, and so is every event when the filter list is
	 * null. Otherwise the event is shown only if the list contains its calendar, so an empty list
	 * hides every event that has a calendar.
	 */
	protected boolean shouldDisplay(CalendarEvent e, List<com.dormetor.ext.calendar.model.Calendar> calendars) {
		com.dormetor.ext.calendar.model.Calendar c = e.getCalendar();
		if (c == null) return true;
		if (calendars == null) return true;
		if (calendars.contains(c)) {
			return true;
		}
		return false;
	}

	@Override
	public void eventChanged(CalendarEvent e) {
	}

	@Override
	public void eventCreated(CalendarEvent event) {
		addEvent(event);
		revalidate();
		repaint();
	}
	
	@Override
	public void eventDeleted(CalendarEvent event) {
	}
	
	/**
	 * The list is created lazily and is null while no listener is registered, which is why
	 * fireSelectionChange can return early.
	 */
	List<CalendarSelectionListener> listeners;

	public void setEventSelected(CalendarEvent event, boolean selected) {
		Iterator<EventView> ei = eventViews.iterator();
		while (ei.hasNext()) {
			EventView v = ei.next();
			// Views are compared by base event, so every view that shares the given base event is
			// toggled together. Listeners are notified even when no view matched.
			if (v.getEvent().getBaseEvent() == event) {
				v.setSelected(selected);
			}
		}
		if (selected) {
			requestFocus();
		}
		fireSelectionChange();
	}
	
	public List<CalendarEvent> getSelection() {
		List<CalendarEvent> sel = new ArrayList<CalendarEvent>();
		for (EventView v : eventViews) {
			if (v.isSelected()) {
				CalendarEvent e = v.getEvent().getBaseEvent();
				// The contains check removes duplicates where several views share a base event,
				// and keeps the order in which they first appear.
				if (!sel.contains(e)) {
					sel.add(e);
				}
			}
		}
		return sel;
	}
	
	public void fireSelectionChange() {
		if (listeners == null) return;
		List<CalendarEvent> sel = getSelection();
		for (CalendarSelectionListener l : listeners) {
			l.selectionChanged(sel);
		}
	}
	
	public void addSelectionListener(CalendarSelectionListener l) {
		if (listeners == null) {
			listeners = new ArrayList<CalendarSelectionListener>();
		}
		listeners.add(l);
	}
	
	public void removeSelectionListener(CalendarSelectionListener l) {
		if (listeners != null) {
			listeners.remove(l);
			// Dropping the last listener puts the field back to null, which is the state
			// addSelectionListener and fireSelectionChange test for.
			if (listeners.size() == 0) {
				listeners = null;
			}
		}
	}

	/**
	 * This field is static, so one configured class applies to every calendar view.
	 */
	private static Class<? extends EventView> eventViewClass;
	
	protected EventView createEventView(CalendarEvent e) {
		if (eventViewClass != null) {
			try {
				// The class needs a public constructor that takes a CalendarEvent. If reflection
				// fails, the error is logged and the caller receives null.
				return eventViewClass.getConstructor(CalendarEvent.class).newInstance(e);
			} catch (Exception ex) {
				Log.error("cannot create eventview using " + eventViewClass, ex);
				return null;
			}
		} 
		return new EventView(e);
	}
	
	public static Class<? extends EventView> getEventViewClass() {
		return eventViewClass;
	}
	public static void setEventViewClass(Class<? extends EventView> eventViewClass) {
		CalendarView.eventViewClass = eventViewClass;
	}
	

}
