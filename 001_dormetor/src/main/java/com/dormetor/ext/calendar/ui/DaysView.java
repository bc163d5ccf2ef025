/*
 * Day and week calendar view: a panel with a CalendarHeader on top for full-day events and a
 * layered pane below, where timed events sit as components over a 24-hour grid. setDate and
 * setCalendar choose the first displayed day, ask the model for the events between 00:00 of that
 * day and 23:59 of the last column, and add each event; full-day events go to the header and the
 * rest go to the pane. CalendarLayout lays out the pane by running updateBoundsForDay on each
 * column. That method splits overlapping events into side-by-side slots and turns minutes of the
 * day into y pixels as height/1440. getEventViewAt, getDayAt and getTimeAt turn panel points into
 * views, day columns and times.
 */
package com.dormetor.ext.calendar.ui;

import com.dormetor.ext.calendar.model.CalendarEvent;
import com.dormetor.ext.calendar.model.EventPart;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class DaysView extends CalendarView {
	
	public static final Font FONT = new Font("sansserif", Font.BOLD,9);

	private EventInteractor interactor;
	/**
	 * A Calendar.DAY_OF_WEEK value; a view with more than one day rewinds its start date to this
	 * weekday.
	 */
	private int firstDayDisplayed = Calendar.MONDAY;

	/**
	 * Pixel width of the left column that holds the hour labels; day columns start to the right of
	 * it.
	 */
	private int hoursWidth = 60;

	private FontMetrics metrics;

	private int fontHeight;

	private CalendarHeader header;

	JLayeredPane calendarView;

	private JScrollPane scroll;

	private Calendar calendar;
	
	private int days = 1;
	private boolean dayDisplayed = true;
	/**
	 * Working hours in minutes since midnight: 8*60 = 480 is 08:00 and 19*60 = 1140 is 19:00. Time
	 * outside them is shaded when dayDisplayed is true.
	 */
	private int dayStart = 8*60;
	private int dayEnd = 19*60;
	

	public DaysView() {
		this(1);
	}
	
	public DaysView(int numOfDays) {
		this.days = numOfDays;
		setOpaque(true);
		setBackground(Color.white);
		setBorder(new EmptyBorder(6,4,4,4));
		
		this.calendar = new GregorianCalendar();
		
		setFont(getFont().deriveFont(10f));
		metrics = getFontMetrics(getFont());
		// The ascent is used to centre each hour label on its grid line.
		fontHeight = metrics.getAscent();
		
		
		calendarView = new JLayeredPane() {
			public void paintComponent(Graphics g) {
				g.setColor(Color.blue);
				g.fillRect(0, 0,getWidth(), getHeight());
				// paintGrid fills the whole pane with the panel background again, so the blue fill
				// above is painted over.
				paintGrid(g);
			};
						
		};
		calendarView.setLayout(new CalendarLayout());
		calendarView.setBackground(Color.white);
			
		header = new CalendarHeader(this);
		setLayout(new BorderLayout());
		add(header, BorderLayout.NORTH);
		add(calendarView, BorderLayout.CENTER);
		
		interactor = new EventInteractor(this);

	}
	
	public void setDayDisplayed(boolean dayDisplayed) {
		this.dayDisplayed = dayDisplayed;
		repaint();
	}
	
	public boolean isDayDisplayed() {
		return dayDisplayed;
	}
	
	public int getNumberOfDays() {
		return days;
	}
	
	/**
	 * Width left for the day columns split between them, e.g. a 760 px pane with 7 days gives (760
	 * - 60) / 7 = 100 px.
	 */
	public double getDayWidth() {
		int w = calendarView.getWidth()-hoursWidth;
		return (double)w / (double)days;
	}

	public void setDate(Date date) {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(date);
		setCalendar(c);
	}
	
	public void setCalendar(Calendar calendar) {
		// The calendar is cloned so that rewinding it below does not change the caller's object.
		this.calendar = (Calendar)calendar.clone();
		
		if (getNumberOfDays() == 7) System.out.println("hop");
		if (days > 1) {
			// For example, a Wednesday with firstDayDisplayed set to MONDAY steps back two days. A
			// single-day view keeps the date it was given.
			while (this.calendar.get(Calendar.DAY_OF_WEEK) != firstDayDisplayed) {
				System.out.println("day of week=" + this.calendar.get(Calendar.DAY_OF_WEEK));
				this.calendar.add(Calendar.DAY_OF_MONTH,-1);
				System.out.println("shift, date=" + this.calendar.getTime());
			}
		} 
		if (model != null) {
			// remove all
			for (EventView v : eventViews) {
				v.getEvent().removeListener(this);
				v.getParent().remove(v);
			}
			header.reset();
			eventViews.clear();
			
			Calendar first = (Calendar)this.calendar.clone();
			System.out.println("before : " + first.getTime() + " from : " + this.calendar.clone());

			// Only the hour and minute are reset, so the seconds and milliseconds of the given
			// time stay in both range bounds.
			first.set(Calendar.HOUR_OF_DAY, 0);
			first.set(Calendar.MINUTE,0);
			
			System.out.println("after : " + first.getTime());
			
			
			Calendar last = (Calendar)this.calendar.clone();
			// A 7-day range that starts on Monday ends on Sunday at 23:59.
			last.add(Calendar.DAY_OF_YEAR, getNumberOfDays()-1);
			last.set(Calendar.HOUR_OF_DAY, 23);
			last.set(Calendar.MINUTE,59);
			if (getNumberOfDays() == 7)	System.out.println("------> between " + first.getTime() + " and " + last.getTime()); 
			
			// The model's range must be set before getEvents is called, because getEvents answers
			// for the range set last.
			model.setDate(first, last);
			List<EventPart> events = model.getEvents();
			for (EventPart event : events) {
				addEvent(event);
			}

			

		}
		getHeader().updateHeader();
		revalidate();

		
		repaint();
	}
	
	
	public void setDayInterval(Calendar beginHour, Calendar endHour) {
		// Converts each time to minutes since midnight, e.g. 09:30 gives 9*60 + 30 = 570. Neither
		// overload repaints.
		setDayInterval(beginHour.get(Calendar.HOUR_OF_DAY) * 60 + beginHour.get(Calendar.MINUTE),
						endHour.get(Calendar.HOUR_OF_DAY) * 60 + endHour.get(Calendar.MINUTE));
	}
	
	public void setDayInterval(int dayStart, int dayEnd) {
		this.dayStart = dayStart;
		this.dayEnd = dayEnd;
	}

	public Calendar getCalendar() {
		// Returns a copy, so callers can change it without moving the view.
		return (Calendar)calendar.clone();
	}

	public int getHoursWidth() {
		return hoursWidth;
	}
	
	public int getDayHeight() {
		return calendarView.getHeight();
	}

	public CalendarHeader getHeader() {
		return header;
	}

	public void paintGrid(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		//  paint grid: 
		Rectangle bounds = calendarView.getBounds();
		g.setColor(getBackground());
		g.fillRect(0,0,bounds.width, bounds.height);
		Insets insets = new Insets(0,0,0,0);
		// Pixels per hour; a 480 px pane gives 20. With the default hours the top shading covers 0
		// to 160 px and the bottom covers 380 to 480 px.
		double interval = (bounds.height - insets.top - insets.bottom) / 24.0;
		
		if (dayDisplayed) {
			g.setColor(new Color(230,230,230));
			g.fillRect(0,0,bounds.width, (int)(interval * dayStart / (double)60)); 
			g.fillRect(0,(int)(interval * dayEnd / (double)60), bounds.width, (int)(interval * (1440-dayEnd) / (double)60)); 
		}
		g.setColor(Color.lightGray);
		g.drawRect(hoursWidth,0, bounds.width - hoursWidth - insets.left - insets.right, bounds.height-insets.top-insets.bottom);

		for (int i = 0; i<24; i++) {
			Line2D line = new Line2D.Double(hoursWidth, (int)(i*interval), bounds.width-insets.left-insets.right, (int)(i*interval));
			g2.draw(line);
			g.setColor(new Color(240,240,240));
			// A lighter line marks each half hour between the hour lines.
			line = new Line2D.Double(hoursWidth, (int)(i*interval+interval/2), bounds.width-insets.left-insets.right, (int)(i*interval+interval/2));
			g2.draw(line);
			
			g.setColor(Color.lightGray);
            if(i != 0) {
                // Labels are drawn for hours 1 to 23 at x = 0, lowered by half the font ascent so
                // they sit across the hour line.
                g.drawBytes(Utilities.format(new GregorianCalendar(0,0,0,i,0).getTime(),"HH:mm").getBytes(),0,5,0, (int)(i*interval+(fontHeight/2.0)));
            }
		}
		if (days > 1) {
			double vinterval = (double)(bounds.width - hoursWidth - insets.left - insets.right) / days;
			for (int i = 1; i<days;i++) {
					// Column separators are drawn at hoursWidth + i * vinterval for each boundary
					// between two days.
					Line2D line = new Line2D.Double(i*vinterval + hoursWidth, 0, i*vinterval + hoursWidth, bounds.height-insets.top-insets.bottom);
					g2.draw(line);
			}
		}
	}

	public void addEvent(CalendarEvent event) {
		if (event.isFullDay()) {
			EventView eventView = header.addEvent(event);
			eventViews.add(eventView);
		} else {
			EventView eventView = createEventView(event);
			addEventView(eventView);
		}
		// Registering this view on the event routes later changes and deletions to eventChanged
		// and eventDeleted here.
		event.addListener(this);
	}
	
	void addEventView(EventView eventView) {
		eventViews.add(eventView);
		calendarView.add(eventView);	
		// Only the column of the new event's day is laid out again, because slots depend only on
		// events of the same day.
		updateBoundsForDay(computeDay(eventView.getEvent()));
	}
	
	public int getEventY(CalendarEvent event) {
		double ratio = getDayHeight() / (double)(1440);
		// Scales minutes to pixels, e.g. a 480 px column and a 09:00 start (540 min) give y = 180.
		return (int)(event.getStartMinuts() * ratio);
	}
	
	public int getEventHeight(CalendarEvent event) {
		// Bounded below by 15 px; a 30-minute event in a 480 px column would be 10 px high, so it
		// gets 15.
		return Math.max((int)(calendarView.getBounds().height / (double)(1440) * event.getDuration()),15);
	}
	

	private void updateBoundsForDay(int day) {
		// need to compute intersections and layout
		LinkedHashMap<EventView,LayoutInfo> views = new LinkedHashMap<EventView,LayoutInfo>();
		for (EventView ev : eventViews) {
			CalendarEvent event = ev.getEvent();
			if (!event.isFullDay() && computeDay(event) == day) {
				views.put(ev, new LayoutInfo());				
			}
		}
		// compute intersection bounds 
		for (EventView ev : views.keySet()) {
			List<EventView> inter = computeIntersection(ev.getEvent(), views.keySet());
			
			System.out.println("intersections for " + ev.getEvent().getTitle() + "=" + inter.size());
			// The group holds the event and everything that overlaps it. Members that have no slot
			// yet take the group size as their divisor and the lowest free slot. A view that
			// already has a slot keeps the divisor from its first group.
			inter.add(ev);
			for (EventView i : inter) {
				LayoutInfo info = views.get(i);
				if (info.index == -1) {
					info.numIntersections = inter.size();
					info.index = getFreeIndex(inter, views);
				}
					
			}
			if (views.get(ev).index == -1) {
				System.out.println("bah naaan..");
			}
		}

		for (EventView ev : views.keySet()) {
			LayoutInfo info = views.get(ev);
			Rectangle d = new Rectangle();
			d.width = (int)(getDayWidth() / info.numIntersections);
			d.x = (int)((Utilities.daysBetween(this.calendar, ev.getEvent().getStartCalendar()) * getDayWidth())
					+ getDayWidth() / info.numIntersections * info.index + getHoursWidth());
			d.y = getEventY(ev.getEvent());
			d.height = getEventHeight(ev.getEvent());
			ev.setBounds(d);
			
			System.out.println("x=" + d.x + " index=" + info.index + " days between=" + Utilities.daysBetween(this.calendar, ev.getEvent().getStartCalendar()));
		}
		
	}
	
	/**
	 * A group of one always gets slot 0. Otherwise the result is the lowest index below the group
	 * size that no member holds, given only while some member is still unassigned; -1 means none
	 * was found.
	 */
	private int getFreeIndex(List<EventView> views, LinkedHashMap<EventView,LayoutInfo> infos) {
		if (views.size() == 1) return 0;
		if (views.size() == 2) System.out.println("stop");
		
		for (int i = 0; i<views.size(); i++) {
			boolean free = true;
			boolean empty = false;
			for (EventView v : views) {
				LayoutInfo info = infos.get(v);
				if (info.index == -1) empty = true;
				if (info.index == i) {
					free = false;
				}
			}
			if (free && empty) {
				System.out.println("free index=" + i);
				return i;
			}
		}
		System.out.println("rien de libre !");
		return -1;
	}

	/**
	 * The test is strict, so events that only touch (one ends as the other starts) do not overlap.
	 * Identical intervals do. It scans only the given views of this day.
	 */
	private List<EventView> computeIntersection(CalendarEvent e, Set<EventView> views) {
		List<EventView> intersect = new ArrayList<EventView>();
		long es1 = e.getStartCalendar().getTimeInMillis();
		long ee1 = e.getEndCalendar().getTimeInMillis();
		
		for (EventView ev : views) {
			CalendarEvent event = ev.getEvent();
			if (event != e && !event.isFullDay()) {
				long es2 = event.getStartCalendar().getTimeInMillis();
				long ee2 = event.getEndCalendar().getTimeInMillis();
				// The first four tests check whether an endpoint of one interval lies strictly
				// inside the other, e.g. 9-10 and 9-11 overlap because 10 lies inside 9-11.
				if (es1 > es2 && es1 < ee2	|| ee1 > es2 && ee1 < ee2 || es2 > es1  && es2 < ee1 || ee2 > es1  && ee2 < ee1||
						es1 == es2 && ee1 == ee2) {
					intersect.add(ev);
				}
			}
		}
		return intersect;
	}

	

	private class LayoutInfo {
		int numIntersections;
		/**
		 * An index of -1 marks a view that has no slot yet, which is the state getFreeIndex checks
		 * for.
		 */
		int index = -1;
		@Override
		public String toString() {
			return "LayoutInfo numIntersections=" + numIntersections + " index=" + index;
		}
		
	}

	private class CalendarLayout implements LayoutManager {

		@Override
		public void addLayoutComponent(String name, Component comp) {
		}

		@Override
		public void layoutContainer(Container parent) {
			// Each layout pass places every timed view again, one day column at a time, from index
			// 0 to days - 1.
			for (int i = 0; i<getNumberOfDays(); i++) {
				updateBoundsForDay(i);
			}
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(100, 200);
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return minimumLayoutSize(parent);
		}

		@Override
		public void removeLayoutComponent(Component comp) {
		}
		
	}

	@Override
	public EventView getEventViewAt(Point point) {
		// The point is in this panel's coordinates. When it lands on a child of an event view, the
		// ancestor search returns the enclosing view.
		Component t = SwingUtilities.getDeepestComponentAt(this, point.x, point.y);
		if (t instanceof EventView) {
			return (EventView)t;
		} 
		t = SwingUtilities.getAncestorOfClass(EventView.class, t);
		if (t instanceof EventView) {
			return (EventView)t;
		}
		return null;
	}

	
	public int getDayAt(Point p) {
		// For example, x = 274 with a 4 px left inset and 100 px days gives (274 - 4 - 60) / 100 =
		// column 2. The result is clamped to the range 0 to days - 1.
		int currentDay = p.x - getInsets().left - getHoursWidth();
		currentDay = (int)(currentDay / getDayWidth());
		if (currentDay < 0) currentDay = 0;
		if (currentDay > getNumberOfDays()-1) currentDay = getNumberOfDays()-1;
		return currentDay;
	}

	@Override
	public int getTimeAt(EventView eventView, Point p) {
		if (getComponentAt(p) == header) {
			return -1;
		}
		// Converts to pane coordinates, scales to minutes, rounds down to 15-minute steps and
		// clamps to 0 to 1439. With a 480 px pane, y = 193 gives 579 minutes, which rounds down to
		// 570.
		int hd = SwingUtilities.convertPoint(this, p, calendarView).y;
		hd = (int)(((double)hd / getDayHeight()) * 1440);
		hd = ((int)(hd / (double)15))*15;
		if (hd<0) { hd = 0; }
		if (hd>1439) {hd = 1439; }
		return hd;
	}

	public void setFirstDayDisplayed(int firstDayDisplayed) {
		this.firstDayDisplayed = firstDayDisplayed;
	}

	@Override
	public Calendar getFirstDay() {
		// Returns the rewound start date, so computeDay counts columns from the leftmost day.
		return getCalendar();
	}

	@Override
	public void shift(Calendar cal, int value) {
		// Moves the given calendar by whole pages, e.g. -1 in a 7-day view goes back 7 days.
		cal.add(Calendar.DAY_OF_MONTH, value * getNumberOfDays());
	}

	@Override
	public String getTitle() {
		if (getNumberOfDays() == 1) {
			return new SimpleDateFormat("EEEE d MMMM yyyy").format(calendar.getTime());
		} 
		// For a range, the start date drops the year when both ends fall in the same year, and
		// also drops the month when both fall in the same month. The end date is always shown in
		// full. Both use SimpleDateFormat with the default locale.
		int firstMonth = calendar.get(Calendar.MONTH);
		int firstYear = calendar.get(Calendar.YEAR);
		Calendar c = (Calendar)calendar.clone();
		c.add(Calendar.DAY_OF_MONTH, getNumberOfDays()-1);
		int lastMonth = c.get(Calendar.MONTH);
		int lastYear = c.get(Calendar.YEAR);
		String format = "";
		if (firstYear != lastYear) {
			format = "d MMMM yyyy";
		} else if (firstMonth != lastMonth) {
			format = "d MMMM";
		} else {
			format = "d";
		}
		return new SimpleDateFormat(format).format(calendar.getTime()) + " - " + new SimpleDateFormat("d MMMM yyyy").format(c.getTime());
	}


	@Override
	public void eventChanged(CalendarEvent e) {
		updateEvent(e);
	}

	private void updateEvent(CalendarEvent e) {
		EventView view = null;
		for (EventView ev : eventViews) {
			if (ev.getEvent() == e) {
				view = ev;
				break;
			}
		}
		if (view == null) return;
		
		// A view in the pane has its day column laid out again, using the event's current start
		// day. Any other view belongs to the header, which updates it.
		if (view.getParent() == calendarView) {
			updateBoundsForDay(computeDay(e));
		} else {
			header.updateEventView(view);
		}
	}

	@Override
	public void eventDeleted(CalendarEvent event) {
		EventView view = getEventView(event);
		// The view is taken out of the component tree and the list, then out of the header, before
		// the panel is laid out and repainted.
		view.getParent().remove(view);
		eventViews.remove(view);
		header.deleteEventView(view);
		revalidate();
		repaint();
	}
	

}
