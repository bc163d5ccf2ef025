/*
 * Draws a month as a grid of day cells, Monday to Sunday, and places event views over the cells
 * they start on. Two stacked panels share one area: bgPanel holds the day cells, and eventsPanel
 * holds the event views with hand-set bounds. setMonth rebuilds the cells, asks the model for the
 * covered range and sends each event through addEvent to the cell of its start day. The view
 * listens to each event to move or drop its view. A cell with too many events shows a "more"
 * button that opens a zoom panel listing that day's events.
 */
package com.dormetor.ext.calendar.ui;

import com.dormetor.ext.calendar.model.CalendarEvent;
import com.dormetor.ext.calendar.model.CalendarEventListener;
import com.dormetor.ext.calendar.model.EventPart;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jdesktop.swingx.StackLayout;

public class MonthView extends CalendarView implements CalendarEventListener, ActionListener {
	/**
	 * The 42 cells (six weeks of seven) are built once and reused for every month; only the first
	 * setMonth range of them is put in the grid.
	 */
	private List<DayPanel> days;
	private JPanel bgPanel;
	private JPanel eventsPanel;
	/**
	 * Maps a day cell to its event views in stacking order; list position decides each view's
	 * vertical slot in that cell.
	 */
	private HashMap<DayPanel, List<EventView>> dispatchedEvents;
	Calendar cal;
	/**
	 * zoomPanel, zoomDayPanel and zoomListener are set together by showZoomFor and cleared
	 * together by removeZoom.
	 */
	private DayPanel zoomPanel;
	private DayPanel zoomDayPanel;
	private MouseAdapter zoomListener;

	public MonthView() {
		cal = GregorianCalendar.getInstance();
		dispatchedEvents = new HashMap<>();
		// StackLayout gives both panels the same bounds, so cell bounds taken in bgPanel can serve
		// directly as event coordinates in eventsPanel.
		setLayout(new StackLayout());
		bgPanel = new JPanel();
		bgPanel.setOpaque(false);
		bgPanel.setLayout(new GridLayout(6, 7));
		add(bgPanel);
		eventsPanel = new JPanel() {
			@Override
			public void layout() {
				// event views are positioned by layoutEvents()
			}
		};
		eventsPanel.setOpaque(false);
		eventsPanel.setLayout(null);
		add(eventsPanel);

		days = new ArrayList<>();
		for(int i = 0;i < 42;i++) {
			DayPanel p = new DayPanel();
			days.add(p);
			bgPanel.add(p);
		}

		new EventInteractor(this);

		// Date.getMonth is zero-based like Calendar.MONTH, and getYear counts from 1900.
		setMonth(new Date().getMonth(), new Date().getYear() + 1900);
	}

	@Override
	public void doLayout() {
		super.doLayout();
		// Runs after the cells have their new bounds, because event positions are derived from
		// them.
		layoutEvents();
	}

	private void layoutEvents() {
		for(DayPanel p : dispatchedEvents.keySet()) {
			if(dispatchedEvents.get(p) != null) {
				List<EventView> l = dispatchedEvents.get(p);
				int offset = 20;
				int h = 15;
				int outCount = 0;
				for(int i = 0;i < l.size();i++) {
					EventView ev = l.get(i);
					// Views stack 20px below the cell top, 15px apart: the view at index 2 in a
					// cell at y=100 gets y=150, with the full column width.
					ev.setBounds(p.getX(), p.getY() + offset + h * i, (int)getDayWidth(), h);
					boolean out = ensureEventViewVisibility(p, ev);
					if(out)
						outCount++;
				}
				p.setMoreVisible(outCount);
			}
		}
		updateZoomBounds();
	}

	private boolean ensureEventViewVisibility(DayPanel dayPanel, EventView eventView) {
		Rectangle eb = eventView.getBounds();
		Rectangle db = dayPanel.getBounds();
		// A view is hidden once its bottom passes the cell height minus the button height: with a
		// 100px cell and a 20px button, index 3 ends at 80 and stays, index 4 ends at 95 and is
		// hidden.
		boolean out = eb.y + eb.height > db.y + dayPanel.getAvailableSpace();
		eventView.setHidden(out);
		return out;
	}

	@Override
	public String getTitle() {
		return new SimpleDateFormat("MMMM yyyy").format(cal.getTime());
	}

	@Override
	public void setDate(Date date) {
		setMonth(date.getMonth(), date.getYear() + 1900);
	}

	public void setMonth(int month, int year) {
		System.out.println("set month to " + month + " year=" + year);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		bgPanel.removeAll();
		for(DayPanel day : days) {
			// Clears every cell first, so cells beyond this month's range keep no stale date or
			// overflow count.
			day.setDate(null);
			day.setMoreVisible(0);
		}
		/* Configure the 42 days */
		final int firstDayOfWeek = Calendar.MONDAY;
		Calendar firstDate = (Calendar)cal.clone();
		// Walks back from the 1st to the Monday on or before it.
		while(firstDate.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
			firstDate.add(Calendar.DAY_OF_MONTH, -1);
		}
		Calendar lastDate = (Calendar)cal.clone();
		lastDate.set(Calendar.HOUR_OF_DAY, 23);
		lastDate.set(Calendar.MINUTE, 59);
		System.out.println("lst=" + lastDate.getTime() + " max=" + lastDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		lastDate.set(Calendar.DAY_OF_MONTH, lastDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		System.out.println("lst2=" + lastDate.getTime());
		System.out.println("last date day week=" + lastDate.get(Calendar.DAY_OF_WEEK) + " lastdate=" + lastDate.getTime());
		// (MONDAY + 6) % 7 equals SUNDAY, so the range is extended forward to the Sunday on or
		// after the month's last day.
		while(lastDate.get(Calendar.DAY_OF_WEEK) != ((firstDayOfWeek + 6) % 7)) {
			lastDate.add(Calendar.DAY_OF_MONTH, 1);
		}
		System.out.println("firstDate=" + firstDate.getTime() + " lastDate=" + lastDate.getTime());
		int i = 0;
		Calendar c2;
		// lastDate is set to 23:59 while iter stays at 00:00, so the inclusive compare still
		// visits the last Sunday. A 31-day month starting on a Sunday steps back 6 days, which
		// gives 37 days, and then forward 5, for 42 cells.
		for(Calendar iter = (Calendar)firstDate.clone();iter.compareTo(lastDate) <= 0;) {
			c2 = (Calendar)iter.clone();
			// Days outside the month are greyed, and only the first row shows the weekday name.
			days.get(i).setDate(c2, c2.get(Calendar.MONTH) != month, i < 7);
			iter.add(Calendar.DAY_OF_MONTH, 1);
			bgPanel.add(days.get(i));
			i++;
		}
		System.out.println("i=" + i);
		// The grid runs Monday to Sunday, so the cell count is always whole weeks, one row each.
		bgPanel.setLayout(new GridLayout(i / 7, 7));

		// Detaches from the old events before their views are dropped, so later changes to them no
		// longer reach this view.
		for(EventView v : eventViews) {
			v.getEvent().removeListener(this);
		}
		eventsPanel.removeAll();
		dispatchedEvents.clear();
		eventViews.clear();
		if(model != null) {
			model.setDate(firstDate, lastDate);
			List<EventPart> events = model.getEvents();
			for(CalendarEvent event : events) {
				addEvent(event);
			}
		}
		revalidate();
		repaint();
	}

	@Override
	public void addEvent(CalendarEvent e) {
		e.addListener(this);
		EventView ev = createEventView(e);
		addEventView(ev);
	}

	void addEventView(EventView eventView) {
		eventViews.add(eventView);
		eventsPanel.add(eventView);
		dispatchView(eventView);
	}

	private DayPanel dispatchView(EventView eventView) {
		// The cell is chosen by the event's start day alone.
		DayPanel p = getDayForEvent(eventView.getEvent());
		if(!dispatchedEvents.containsKey(p)) {
			dispatchedEvents.put(p, new ArrayList<EventView>());
		}
		dispatchedEvents.get(p).add(eventView);
		return p;
	}

	private DayPanel getDayForEvent(CalendarEvent event) {
		for(DayPanel p : days) {
			if(p.getCalendar() != null && Utilities.isSameDay(p.getCalendar(), event.getStartCalendar()))
				return p;
		}
		return null;
	}

	public double getDayWidth() {
		Insets insets = getInsets();
		int w = getWidth() - insets.left - insets.right;
		// For example a width of 700 with no insets gives 100.0 per column.
		return w / 7.0;
	}

	@Override
	public EventView getEventViewAt(Point p) {
		Component target = SwingUtilities.getDeepestComponentAt(this, p.x, p.y);
		// Checks the parent of the deepest hit, so a click on a child inside an event view
		// resolves to that view.
		target = target.getParent();
		return (target instanceof EventView) ? (EventView)target : null;
	}

	@Override
	public int getDayAt(Point p) {
		DayPanel dp = (DayPanel)bgPanel.getComponentAt(p);
		System.out.println("dp=" + dp);
		// indexOf gives the cell's position in the 42-cell list, or -1 when the component is not
		// one of them.
		return days.indexOf(dp);
	}

	private void updateEvent(CalendarEvent e) {
		EventView view = getEventView(e);
		// Removes the view from whichever cell list held it, then files it again under its current
		// start day.
		for(List<EventView> l : dispatchedEvents.values()) {
			if(l.contains(view)) {
				l.remove(view);
			}
		}
		dispatchView(view);
		layoutEvents();
	}

	@Override
	public int getTimeAt(EventView eventView, Point p) {
		// Always -1: positions in this view are not mapped to a time of day.
		return -1;
	}

	@Override
	public Calendar getFirstDay() {
		// A clone, so callers can change the result without moving the first cell's date.
		return (Calendar)days.get(0).getCalendar().clone();
	}

	@Override
	public void shift(Calendar cal, int value) {
		cal.add(Calendar.MONTH, value);
	}

	@Override
	public void eventChanged(CalendarEvent event) {
		System.out.println("event changed : " + event.getStartCalendar().getTime());
		updateEvent(event);
	}

	@Override
	public void eventDeleted(CalendarEvent event) {
		EventView view = getEventView(event);
		view.getParent().remove(view);
		for(List<EventView> l : dispatchedEvents.values()) {
			if(l.contains(view)) {
				l.remove(view);
			}
		}
		revalidate();
		repaint();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The source is a cell's more button, whose parent is that DayPanel.
				showZoomFor((DayPanel)((Component)e.getSource()).getParent());
			}
		});
	}

	private void showZoomFor(DayPanel dayPanel) {
		removeZoom();
		dayPanel.moreButton.setVisible(false);
		zoomDayPanel = dayPanel;
		zoomPanel = new DayPanel() {};

		zoomPanel.setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND));
		zoomPanel.setBackground(Color.white);
		zoomPanel.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, Color.gray), new EmptyBorder(5, 5, 5, 5)));
		zoomPanel.setDate(dayPanel.getCalendar());
		// The zoom gets new views for the same events rather than the cell's own views. They are
		// added to eventViews so that removeZoom can find and drop them again.
		for(EventView v : dispatchedEvents.get(dayPanel)) {
			EventView ev = createEventView(v.getEvent());
			eventViews.add(ev);
			zoomPanel.add(ev);
		}
		zoomPanel.setSize(zoomPanel.getPreferredSize());
		zoomPanel.doLayout();
		updateZoomBounds();
		// Index 0 puts the zoom at the front of the z-order, above the other event views.
		eventsPanel.add(zoomPanel, 0);
		revalidate();
		repaint();
		zoomListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Component t = eventsPanel.getComponentAt(e.getPoint());
				// Clicks inside the zoom keep it open, and any other click on the view closes it.
				if(UIUtilities.isDescendant(t, zoomPanel)) {
					System.out.println("on est dans le zoom");
					return;
				}
				removeZoom();
				revalidate();
				repaint();
			}
		};
		this.addMouseListener(zoomListener);
	}

	private void updateZoomBounds() {
		if(zoomPanel != null) {
			Rectangle r = zoomDayPanel.getBounds();
			r.height = zoomPanel.getHeight();
			if(r.y + r.height > eventsPanel.getHeight()) {
				// The zoom starts at the cell's top. When it would pass the bottom it is pushed
				// up: with a panel 600 high, a cell at y=500 and a zoom 180 high, y becomes 420.
				r.y = eventsPanel.getHeight() - r.height;
			}
			zoomPanel.setBounds(r);
		}
	}

	private void removeZoom() {
		if(zoomPanel != null) {
			for(Component c : zoomPanel.getComponents()) {
				if(c instanceof EventView) {
					eventViews.remove(c);
				}
			}
			eventsPanel.remove(zoomPanel);
			zoomPanel = null;
			zoomDayPanel.moreButton.setVisible(true);
			zoomDayPanel = null;
			this.removeMouseListener(zoomListener);
			this.zoomListener = null;
		}
	}

	private class DayPanel extends JPanel {
		private JLabel dateLabel;
		private Calendar date;
		private JButton moreButton;

		public DayPanel() {
			setBackground(Color.white);
			setBorder(new MatteBorder(1, 1, 0, 0, Color.lightGray));
			dateLabel = new JLabel();
			setLayout(new BorderLayout());
			add(dateLabel, BorderLayout.NORTH);
			moreButton = new JButton("plus...");
			moreButton.setSize(moreButton.getPreferredSize());
			moreButton.addActionListener(MonthView.this);
			moreButton.setOpaque(false);
			moreButton.setContentAreaFilled(false);
			moreButton.setFont(moreButton.getFont().deriveFont(9f));
			moreButton.setBorder(new EmptyBorder(2, 3, 5, 3));
		}

		public int getAvailableSpace() {
			// The button's size is fixed in the constructor, so this space is reserved whether or
			// not the button is shown.
			return getHeight() - moreButton.getHeight();
		}

		public void setMoreVisible(int outCount) {
			if(outCount > 0) {
				moreButton.setText(String.valueOf(outCount) + " de plus..");
				// Added only once, so repeated layouts update the text without adding the button
				// again.
				if(moreButton.getParent() == null)
					add(moreButton, BorderLayout.SOUTH);
			} else {
				if(moreButton.getParent() != null)
					remove(moreButton);
			}
		}

		public Calendar getCalendar() {
			return date;
		}

		public void setDate(Calendar date) {
			setDate(date, false, true);
		}

		public void setDate(final Calendar date, boolean greyed, boolean displayDay) {
			if(date == null) {
				this.date = null;
				dateLabel.setText(null);
			} else {
				// The date is stored as a copy, so the caller's iterator can go on changing its
				// own calendar.
				this.date = (Calendar)date.clone();
				String format = displayDay ? "E d" : "d";
				DateFormat f = new SimpleDateFormat(format);
				dateLabel.setText(f.format(date.getTime()));
				boolean isToday = Utilities.isSameDay(new Date(), date.getTime());
				// Today's colour wins over greying, so today stays marked even in a neighbouring
				// month.
				dateLabel.setForeground(isToday ? getTodayColor() : (greyed ? Color.lightGray : Color.black));
			}
		}
	}
}
