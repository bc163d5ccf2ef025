/*
 * Keeps calendar events in memory and persists them to an XML file in the user's home directory.
 * Three fixed calendars are created first, then the inner syncer loads the stored events and
 * resolves each event's calendar by name. Each create, delete or update notifies listeners through
 * fireEvent and then rewrites the whole file. Date queries scan the full list.
 */
package com.dormetor.ext.calendar.model;

import com.dormetor.util.Log;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BasicCalendarProvider extends CalendarListenerHandler implements CalendarProvider
{
	private List<CalendarEvent> events;
	private List<Calendar> calendars = new ArrayList<Calendar>();
	private CalendarSyncer syncer;
	
	public BasicCalendarProvider()
	{
		// Calendars must exist before load, since startElement looks up each event's calendar by
		// name among them; the events list must likewise be allocated before load adds to it.
		calendars.add(new Calendar("Calendar 1", "blue" ));
		calendars.add(new Calendar("Calendar 2", "green" ));
		calendars.add(new Calendar("Calendar 3", "red" ));
		events = new ArrayList<CalendarEvent>();
		syncer = new CalendarSyncer();
		syncer.load();
	}
	
	public CalendarEvent newEvent()
	{
		return new CalendarEvent();
	}
	
	/**
	 * Retrieves events that start or end between two dates
	 * @param startDate the beginning of the interval
	 * @param endDate the end of the interval
	 */
	public List<CalendarEvent> getEventsFrom(java.util.Calendar startDate, java.util.Calendar endDate)
	{
		List<CalendarEvent> res = new ArrayList<CalendarEvent>();
		System.out.println("get events between "+startDate.getTime()+" and "+endDate.getTime());
		for (CalendarEvent e : events)
		{
			if (isInInterval(e, startDate, endDate))
			{
				res.add(e);
			}
		}
		return res;
	}
	
	private boolean isInInterval(CalendarEvent e, java.util.Calendar startDate, java.util.Calendar endDate)
	{
		// An event qualifies when either its start or its end falls inside the interval.
		if (between(e.getStartCalendar(), startDate, endDate) ||
				between(e.getEndCalendar(), startDate, endDate))
			return true;
		else return false;
	}
	
	private boolean between(java.util.Calendar date, java.util.Calendar startDate, java.util.Calendar endDate)
	{
		// Both bounds are inclusive: an event ending exactly at endDate counts, because compareTo
		// returns 0.
		if (date.compareTo(startDate) >= 0 && date.compareTo(endDate) <= 0)
			return  true;
		else return false;
	}
	
	public List<Calendar> getCalendars()
	{
		return calendars;
	}

	public void createEvent(CalendarEvent e)
	{
		events.add(e);
		fireEvent(e, EventType.CREATE);
		syncer.save();
	}

	public void deleteEvent(CalendarEvent e)
	{
		events.remove(e);
		fireEvent(e, EventType.DELETE);
		syncer.save();
	}
	
	/**
	 * The event is already in the list and is changed in place, so only listeners and the file
	 * need updating.
	 */
	public void updateEvent(CalendarEvent e)
	{
		fireEvent(e, EventType.UPDATE);
		syncer.save();
	}
	
	/**
	 * Returns the first calendar with exactly that name, or null; an event loaded with an unknown
	 * name then has no calendar and uses its own color.
	 */
	private Calendar getCalendar(String name)
	{
		for (Calendar c : calendars)
			if (c.getName().equals(name))
				return c;
		return null;
	}
	
	class CalendarSyncer extends XmlSyncer
	{
		public String FILE = System.getProperty("user.home")+File.separator+".events.xml";
		/**
		 * Set after a failed load whose file could not be renamed; save then returns early and
		 * leaves that file as it is.
		 */
		private boolean keepFile;
		public CalendarSyncer()
		{}
		
		public String getElementName()
		{
			return "events";
		}
		
		public void load()
		{
			try
			{
				// Any failure, including a missing file, is logged. An existing file that fails is
				// moved aside so saving does not overwrite it. Events parsed before the error stay
				// in the list.
				Utilities.parseXml(FILE, this);
			}
			catch (Exception e)
			{
				Log.error("error reading events", e);
				File file = new File(FILE);
				if (file.exists() && !file.renameTo(new File(FILE + "." + System.currentTimeMillis() + ".bak")))
					keepFile = true;
			}
		}
		
		private void save()
		{
			try
			{
				if (keepFile)
					return;
				// Opening the stream truncates the file, and write then dumps the whole event
				// list.
				XmlWriter xml = new XmlWriter(new PrintStream(FILE, "utf8"));
				syncer.write(xml);
				xml.close();
			}
			catch (Exception e)
			{
				Log.error("error writing events", e);
			}
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (qName.equals("event"))
			{
				// start and end hold epoch milliseconds, as written by write; a missing or
				// non-numeric value throws, and load catches it.
				Date start = new Date(Long.valueOf(attributes.getValue("start")));
				Date end = new Date(Long.valueOf(attributes.getValue("end")));
				String title = attributes.getValue("title");
				// A missing fullDay reads as false, since Boolean.valueOf(null) is false.
				boolean fullDay = Boolean.valueOf(attributes.getValue("fullDay"));
				String color = attributes.getValue("color");
				String cal = attributes.getValue("calendar");
				CalendarEvent e = new CalendarEvent(start, end, title, color);
				if (cal != null)
				{
					e.setCalendar(getCalendar(cal));
				}
				e.setFullDay(fullDay);
				events.add(e);
			}
		}

		public void write(XmlWriter xml)
		{
			xml.open(getElementName());
			for (CalendarEvent e : events)
			{
				XmlWriter.Attributes atts = new XmlWriter.Attributes();
				atts.add("title", e.getTitle());
				atts.add("start", String.valueOf(e.getStartCalendar().getTimeInMillis()));
				atts.add("end", String.valueOf(e.getEndCalendar().getTimeInMillis()));
				atts.add("fullDay", String.valueOf(e.isFullDay()));
				// getColor returns the calendar's color when the event has a calendar, so that
				// color is the one written.
				if (e.getColor() != null)
					atts.add("color", e.getColor());
				if (e.getCalendar() != null)
					atts.add("calendar", e.getCalendar().getName());
				xml.open("event", true, atts);
			}
			xml.close(getElementName());
		}
	}
}
