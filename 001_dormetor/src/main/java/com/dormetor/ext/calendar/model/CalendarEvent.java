package com.dormetor.ext.calendar.model;

import com.dormetor.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * An event used in various day/week/month views of a calendar.
 * 
 */

public class CalendarEvent
{
	private Calendar calendar;
	protected java.util.Calendar start;
	protected java.util.Calendar end;
	private String title;
	private String color;
	private boolean fullDay;
	private CalendarProvider provider;
	private List<Alarm> alarms;
	private List<CalendarEventListener> listeners;
	
	/**
	 * Leaves start and end null. The getters, getDuration and toString need both to be set first.
	 */
	protected CalendarEvent()
	{
		
	}
	
	/**
	 * Creates an event that will represent something between
	 * two given dates.
	 * @param startDate the date that indicates the beginning
	 * @param endDate the date tht indicates the end
	 * @param desc a string describing the object
	 * @param color the color of the event
	 */
	public CalendarEvent(Date startDate, Date endDate, String desc, String color)
	{
		start = new GregorianCalendar();
		start.setTime(startDate);
		// end is still null here, so start is only cloned. start must be assigned before end.
		setStartCalendar(start);
		end = new GregorianCalendar();
		end.setTime(endDate);
		setEndCalendar(end);
		setTitle(desc);
		setColor(color);
	}
	
	/**
	 * Creates an event that will represent something at a given
	 * time for a given amount of minutes
	 * @param date the date at wich the event begin
	 * @param duration the duration in minutes of the event
	 * @param desc a string describing the object
	 * @param color the color of the event
	 */
	public CalendarEvent(Date date, int duration, String desc, String color)
	{
		this(date, duration, desc, color, false);
	}

	/**
	 * Creates an event that will represent something at a given
	 * time for a given amount of minutes
	 * @param date the date at wich the event begin
	 * @param duration the duration in minutes of the event
	 * @param desc a string describing the object
	 * @param color the color of the event
	 * @param fullDay to indicates to the editor that the event last all the day
	 */
	public CalendarEvent(Date date, int duration, String desc, String color, boolean fullDay)
	{
		start = new GregorianCalendar();
		start.setTime(date);
		// end is derived as start plus the given minutes.
		setDuration(duration);
		setTitle(desc);
		this.color = color;
		setFullDay(fullDay);
	}
	
	public String getColor()
	{
		// A calendar's color overrides the event's own color.
		if (calendar != null)
			return calendar.getColor();
		return color;
	}
	
	public void setColor(String color)
	{
		this.color = color;
	}
	
	public String getTime()
	{
		return Utilities.format(start.getTime(), "HH:mm");
	}
	
	/**
	 * Sets this object description
	 */
	public void setTitle(String description)
	{
		this.title = description;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public java.util.Calendar getStartCalendar()
	{
		// Returns a copy, so changing it does not move the event.
		return (java.util.Calendar) start.clone();
	}
	
	public void setStartCalendar(java.util.Calendar cal)
	{
		// With an end set, moving the start keeps the duration: an event from 09:00 to 10:30 moved
		// to 14:00 ends at 15:30. Listeners are then notified twice, once from setEndCalendar.
		if (end != null)
		{
			int duration = getDuration();
			start = (java.util.Calendar) cal.clone();
			start.set(GregorianCalendar.SECOND, 0);
			start.set(GregorianCalendar.MILLISECOND, 0);
			setDuration(duration);
		}
		else
			start = (java.util.Calendar) cal.clone();
		fireEventChanged();
	}
	
	public void setEndCalendar(java.util.Calendar cal)
	{
		this.end = (java.util.Calendar) cal.clone();
		this.end.set(GregorianCalendar.SECOND, 0);
		this.end.set(GregorianCalendar.MILLISECOND, 0);
		fireEventChanged();
	}

	public java.util.Calendar getEndCalendar()
	{
		return (java.util.Calendar) end.clone();
	}
	
	/**
	 * @return the duration in minutes of the event
	 */
	public int getDuration()
	{
		// Fractions of a minute are dropped, so 90.5 minutes gives 90. The result is negative when
		// end is before start.
		float duration = ((end.getTimeInMillis() - start.getTimeInMillis())/1000f/60f);
		return (int) duration;
	}
	
	/**
	 * Sets the duration of the event
	 * @param duration the duration in minutes of the object
	 */
	public void setDuration(int duration)
	{
		end = (java.util.Calendar) start.clone();
		// Adding minutes rolls over hours and days: 23:30 plus 90 gives 01:00 the next day.
		end.add(GregorianCalendar.MINUTE, duration);
		setEndCalendar(end);
	}
	
	public int getStartMinuts()
	{
		// Minutes since midnight, so 14:30 gives 870.
		return start.get(GregorianCalendar.HOUR_OF_DAY)*60 + start.get(GregorianCalendar.MINUTE);
	}

	public boolean isFullDay()
	{
		return fullDay;
	}

	public void setFullDay(boolean fullDay)
	{
		this.fullDay = fullDay;
	}
	
	public void addAlarm(Alarm alarm)
	{
		// The list is created on first use and set back to null when emptied. Listeners are
		// handled the same way.
		if (alarms == null)
			alarms = new ArrayList<Alarm>();
		alarms.add(alarm);
	}
	
	public void removeAlarm(Alarm alarm)
	{
		if (alarms != null)
		{
			alarms.remove(alarm);
			if (alarms.size() == 0)
				alarms = null;
		}
	}
	
	@Override
	public String toString()
	{
		return "start="+start.getTime()+" end="+end.getTime()+" title="+getTitle();
	}
	
	/**
	 * Retrieves the base event of this event.
	 * @return this event
	 */
	public CalendarEvent getBaseEvent()
	{
		return this;
	}
	
	public void removeListener(CalendarEventListener listener)
	{
		if (listeners != null)
		{
			listeners.remove(listener);
			if (listeners.size() == 0)
				listeners = null;
		}
	}
	
	public void addListener(CalendarEventListener listener)
	{
		if (listeners == null)
			listeners = new ArrayList<CalendarEventListener>();
		listeners.add(listener);
	}
	
	public void fireEventChanged()
	{
		// Listeners must not add or remove listeners during this loop, or the ArrayList iterator
		// throws.
		if (listeners != null)
			for (CalendarEventListener l : listeners)
				l.eventChanged(this);
	}

	public Calendar getCalendar()
	{
		return calendar;
	}

	public void setCalendar(Calendar calendar)
	{
		this.calendar = calendar;
	}

	public CalendarProvider getProvider()
	{
		return provider;
	}

	protected void setProvider(CalendarProvider provider)
	{
		this.provider = provider;
	}
	
	public int getNumOfDays() {
		return Utilities.daysBetween(start, end);
	}
}
