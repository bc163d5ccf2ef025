package com.dormetor.ext.calendar.ui;

import com.dormetor.ext.calendar.model.CalendarEvent;
import com.dormetor.util.Utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The simple header panel, with days name (Mon 1, Tue 2,...) 
 * and undimensionned room to display next events
 * Is initialized by {@link DaysView}
 * @see DaysView
 */
public class CalendarHeader extends JPanel {

	public static final int HEADER_HEIGHT = 30;
	/**
	 * One list per displayed day, indexed by the day's offset from the first day. All lists are
	 * created up front so get(day) works for every index below getNumberOfDays().
	 */
	private ArrayList<List<EventView>> dispatchedEvents = new ArrayList<List<EventView>>();	
	private DaysView daysView;
	private int topOffset;
	
	/**
	 * Creates the CalendarHEader for a DaysView
	 * @param daysView DaysView with whom create a Calendar header
	 */
	public CalendarHeader(DaysView daysView) {
		for(int i=0;i<daysView.getNumberOfDays();i++) {
			dispatchedEvents.add(new ArrayList<EventView>());	
		}
		this.daysView = daysView;
		setFont(DaysView.FONT.deriveFont(Font.PLAIN,12f));
		setOpaque(false);
		setBackground(Color.red);
		// A single-day view draws no day-name row, so events start 5px down. Otherwise they start
		// below the 30px name row.
		topOffset = daysView.getNumberOfDays() == 1?5:HEADER_HEIGHT;
		// The left inset equals the hour column width, so content lines up with the day columns.
		setBorder(new EmptyBorder(0,daysView.getHoursWidth(),20,0));
		setLayout(null);
		daysView.getNumberOfDays();
		updateHeader();
	}
	
	public void paintComponent(Graphics g) {
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.lightGray);
		int hoursWidth = daysView.getHoursWidth();
		Insets insets = new Insets(0,0,0,0);
		Rectangle bounds = getBounds();
		int days = daysView.getNumberOfDays();
		
		if(days>1) {
			// Width of one day column. For example, a width of 730, hoursWidth 30 and 7 days gives
			// 100px per day. The insets here are always zero.
			double vinterval = (double)(bounds.width-hoursWidth-insets.left-insets.right)/days;
			// Separators are drawn only between columns, so there are days-1 lines.
			for(int i=1;i<days;i++) {
				Line2D line = new Line2D.Double(i*vinterval+hoursWidth,0,i*vinterval+hoursWidth,bounds.height-insets.top-insets.bottom);
				g2.draw(line);	
			}
			
			// Advances a clone so the view's first day is left unchanged.
			Calendar cal = (Calendar)daysView.getFirstDay().clone();
			Date today = new Date();
			
			for(int i=0;i<days;i++) {
				boolean isToday = Utilities.isSameDay(cal.getTime(),today );
				g.setColor(isToday ? daysView.getTodayColor():Color.black);
				String str = Utilities.format(cal.getTime(),"E d");
				 g.drawString(str, (int)(i*vinterval+hoursWidth+5), 15);
				cal.add(Calendar.DAY_OF_MONTH,1);
			}
		}
		
		// The panel is not opaque, so super paints no background over the white fill, the lines
		// and the day names drawn above.
		super.paintComponent(g);
	}
	
	/**
	 * Hook called at construction; does nothing by default
	 */
	public void updateHeader() {
		
	}

	/**
	 * returns the preferred size of the header
	 * @return The preferred size of the header
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// Height is that of the busiest day at 15px per event, plus topOffset. For example, 3
		// events gives 45 + 30 = 75 when super's height is smaller.
		for(List<EventView> l : dispatchedEvents) {
			d.height = Math.max(d.height, l.size()*15);
		}
		d.height += topOffset;
		return d;
	}
	
	/**
	 * Layouts the EventView (their "dispatch"
	 */
	public void doLayout() {
		// The layout is null, so every event view is positioned here from its day and its index in
		// that day's list.
		for(int i=0;i<dispatchedEvents.size();i++ ) {
			List<EventView> l = dispatchedEvents.get(i);
			for(EventView v : l) {
				Rectangle b = computeBounds(v);
				v.setBounds(b);
			}
		}
	}
	
	/**
	 * add an EventView to the Component, and register it as this one.
	 * @param event The New CalendarEvent to display
	 * @return The EventView corresponding to the given event
	 */
	public EventView addEvent(CalendarEvent event) {
		EventView ev = daysView.createEventView(event);
		
		// indice du jour de l'event
		int day = daysView.computeDay(daysView.getCalendar(),event.getStartCalendar());
		// Events starting after the last displayed day are not added, and null is returned in that
		// case.
		if(day >= daysView.getNumberOfDays()) {
			System.out.println("event : "+event.getCalendar()+" titre : "+event.getTitle());
			System.out.println("debut : "+event.getStartCalendar().getTime()+" fin : "+event.getEndCalendar().getTime());
			return null;
		}
		dispatchedEvents.get(day).add(ev);
		// indice de stockage dans le stock
		int pos = dispatchedEvents.get(day).size();
		Rectangle bounds = new Rectangle();
		bounds.y = (pos-1)*15;
		bounds.height = 15;
		bounds.width = (int)daysView.getDayWidth();
		System.out.println("bounds in header="+bounds);
		ev.setBounds(bounds);
		add(ev);

		return ev;
	}
	
	/**
	 * Resets the Header to it's defaults (free its EventViews)
	 */
	public void reset() {
		// Empties each day's list but keeps one list per day.
		for(int i=0;i<daysView.getNumberOfDays();i++) {
			dispatchedEvents.get(i).clear();
		}
	}
	
	/**
	 * Re-registers an EventView under its event's day and recomputes its bounds
	 * @param view The EventView to update
	 */
	public void updateEventView(EventView view) {
		// Removes the view from every day list that holds it.
		for(List<EventView> l : dispatchedEvents) {
			if(l.contains(view)) {
				l.remove(view);
			}
		}
		int day = daysView.computeDay(daysView.getCalendar(),view.getEvent().getStartCalendar());
		// An event moved out of the displayed days is not registered again, as in addEvent.
		if(day < 0 || day >= daysView.getNumberOfDays()) {
			return;
		}
		dispatchedEvents.get(day).add(view);
		view.setBounds(computeBounds(view));
	}
	
	private Rectangle computeBounds(EventView view) {
		Rectangle b = new Rectangle();		
		b.width = (int)daysView.getDayWidth();
		b.height = 15;	
		int day = daysView.computeDay(daysView.getCalendar(),view.getEvent().getStartCalendar());
		// For example, day 2 with dayWidth 100.7 and hoursWidth 30 gives x = 2*100 + 30 = 230. The
		// width is truncated before multiplying.
		b.x = (day)*(int)daysView.getDayWidth()+daysView.getHoursWidth();
		// Row index times 15 rows, placed below topOffset.
		b.y = dispatchedEvents.get(day).indexOf(view)*15+topOffset;
		return b;
	}
	
	/**
	 * Removes a EventView from the Component
	 * @param view The EventView to delete
	 */
	public void deleteEventView(EventView view) {
		// Only the first list holding the view is changed.
		for(List<EventView> l : dispatchedEvents) {
			if(l.contains(view)) {
				l.remove(view);
				return;
			}
		}
	}
	
	
}
