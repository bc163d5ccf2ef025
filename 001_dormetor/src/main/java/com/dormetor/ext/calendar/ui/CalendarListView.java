/*
 * Shows one month of calendar events as a grouped list with one section per day, plus an optional
 * event editor docked to the east. setDate and setVisibleCalendars rebuild through updateEvents,
 * which clears the day-keyed map, asks the CalendarModel for the range, files each shown event
 * under its start day of month, and installs a fresh CalendarGroupedListModel built from the
 * month-start calendar. The list model reads that map on demand, so section n shows the events
 * keyed n+1. A single shared SimpleDateFormat is re-patterned before every use by both the section
 * titles and the section renderer.
 */
package com.dormetor.ext.calendar.ui;

import com.dormetor.ext.calendar.model.CalendarEvent;
import com.dormetor.ext.calendar.model.CalendarModel;
import com.dormetor.ext.calendar.model.EventPart;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.RoundIcon;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.groupedlist.GroupedList;
import com.dormetor.ui.groupedlist.GroupedListListener;
import com.dormetor.ui.groupedlist.GroupedListModel;
import com.dormetor.ui.groupedlist.GroupedListRenderer;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * A view to display Events in a list.
 * 
 * @see CalendarView
 * @see GroupedList
 */
public class CalendarListView extends CalendarView {


	/**
	 * The {@link GroupedListModel} for CalendarListView 
	 *
	 */
	protected class CalendarGroupedListModel implements GroupedListModel<CalendarEvent> {

		/**
		 * Expected to be the first day of the month, so adding a section index to it yields that
		 * section's date.
		 */
		private Calendar cal;
		private int max;
		
		public CalendarGroupedListModel(Calendar cal) {
			this.cal = cal;
			// Fixed at construction: e.g. a calendar in February of a leap year gives 29 sections.
			max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		
		public int getSectionCount() {
			return max;
		}

		public String getSectionTitle(int section) {
			// The format object is shared with SectionRenderer, so the pattern is set again on
			// every call before formatting.
			dateFormat.applyPattern("EEEE d MMMM yyyy");
			Calendar c = getSectionDate(section);
			return dateFormat.format(c.getTime());
		}

		/**
		 * Gets the section Date of a section
		 * @param section the command section
		 * @return The Date corresponding to this section
		 */
		public Calendar getSectionDate(int section) {
			Calendar c = (Calendar)cal.clone();
			c.add(Calendar.DAY_OF_YEAR, section);
			return c;
		}
		
		public int getRowCount(int section) {
			// Sections are zero-based while keys are days of month, so section 0 reads key 1; a
			// day with no events has no key and counts zero rows.
			List<CalendarEvent> events = dispatchedEvents.get((long) section + 1);
			return events == null ? 0:events.size();
		}

		public CalendarEvent getValueAt(int section, int row) {
			List<CalendarEvent> events = dispatchedEvents.get((long) section + 1);
			return events.get(row);
		}

		public void addListener(GroupedListModelListener<CalendarEvent> listener) {

		}

	}

	private GroupedList<CalendarEvent> list;
	private Calendar cal;
	protected SimpleDateFormat dateFormat;
	protected Date date;
	protected SectionRenderer sectionRenderer;
	/**
	 * Events keyed by day of month of their start, in insertion order; rebuilt from scratch by
	 * updateEvents.
	 */
	protected LinkedHashMap<Long, List<CalendarEvent>> dispatchedEvents;
	private List<com.dormetor.ext.calendar.model.Calendar> calendars;

	/**
	 * The Listview EventView, the showed tuple of informations
	 * about one Event
	 *
	 */
	public class ListEventView extends EventView {
		JLabel iconLabel;
		JLabel titleLabel;
		private JLabel hourLabel;

		public ListEventView(CalendarEvent e) {
			super(e);
			// Drops the label inherited from EventView so the row shows only the icon, title and
			// hours added below.
			remove(label);
			iconLabel = new JLabel(
					new RoundIcon(16, 2, UIUtilities.stringToColor(e.getColor())));
			titleLabel = new JLabel(e.getTitle());
			hourLabel = new JLabel(getHour(e));
			hourLabel.setFont(hourLabel.getFont().deriveFont(Font.PLAIN));
			hourLabel.setForeground(Color.gray);

			setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
			add(iconLabel);
			add(titleLabel, -1f);
			add(hourLabel);
			setBorder(new EmptyBorder(0, 5, 0, 5));
		}

		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// Height is forced to 35 whatever the labels ask for, so every list row has the same
			// height.
			d.height = 35;
			return d;
		}

		public JLabel getTitleLabel() {
			return titleLabel;
		}

		public JLabel getHoursLabel() {
			return hourLabel;
		}

		public JLabel getIconLabel() {
			return iconLabel;
		}

		private String getHour(CalendarEvent e) {
			// Full-day events show a fixed text instead of a start-end interval.
			if (e.isFullDay())
				return "toute la journ\u00e9e";
			Calendar start = e.getStartCalendar();
			Calendar end = e.getEndCalendar();
			return Utilities.formatInterval(start, end);
		}

		/**
		 * Does not call super, so only the selection gradient and the bottom separator line are
		 * painted here; the labels paint themselves as children.
		 */
		public void paintComponent(Graphics g) {
			if (isSelected()) {
				Color c = Graphe.SELECTED_LIGHT_COLOR;
				UIUtilities.paintRoundGradient(g, c, c, c.darker(), true,
						true, true, new Rectangle(0, 0, getBounds().width,
								getBounds().height), 0);
			}
			g.setColor(new Color(240, 240, 240));
			g.drawLine(0, getBounds().height - 1, getBounds().width, getBounds().height - 1);
		}

	}

	private class SectionRenderer extends JPanel {

		private Color bg1 = new Color(232, 232, 232);
		private Color bg2 = new Color(245, 245, 245);
		private JLabel day = new JLabel();
		private JLabel date = new JLabel();

		public SectionRenderer() {
			setLayout(new BorderLayout());
			add(day, BorderLayout.WEST);
			add(date, BorderLayout.EAST);
			setBorder(new EmptyBorder(3, 5, 3, 5));
			setOpaque(false);
		}

		public void setDate(Calendar calendar) {
			dateFormat.applyPattern("EEEE");

			// Today's section is drawn in the view's today colour, every other day in black.
			boolean isToday = Utilities.isSameDay(new Date(), calendar.getTime());
			Color color = isToday ? getTodayColor() : Color.black;

			day.setText(dateFormat.format(calendar.getTime()));
			day.setForeground(color);
			
			dateFormat.applyPattern("d MMMM yyyy");
			date.setText(dateFormat.format(calendar.getTime()));
			date.setForeground(color);
		}

		public void paintComponent(Graphics g) {
			Rectangle bounds = getBounds();
			bounds.y = 0;
			bounds.x = 0;
			UIUtilities.paintGradient(g, bounds, bg1, bg2, 0);
			g.setColor(bg1);
			// Starting at x -1 with width+1 puts the left and right edges outside the panel, e.g.
			// width 200 draws verticals at -1 and 200, so only the top and bottom lines show.
			g.drawRect(-1, 0, bounds.width + 1, bounds.height - 1);
			super.paintComponent(g);
		}

	}

	/**
	 * Builds a CalendarListView
	 */
	public CalendarListView() {
		dispatchedEvents = new LinkedHashMap<Long, List<CalendarEvent>>();
		cal = GregorianCalendar.getInstance();
		dateFormat = new SimpleDateFormat();
		sectionRenderer = new SectionRenderer();

		list = new GroupedList<CalendarEvent>() {

		};

		list.setBorder(null);
		list.getList().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setRenderer(new GroupedListRenderer<CalendarEvent>() {

					public Component getRenderer(
							GroupedList<CalendarEvent> list, GroupedList.IndexPath path,
							boolean isSelected, Component oldComponent) {
						CalendarEvent event = list.getModel().getValueAt(path.section, path.row);

						// A new row component is built for every render call, while sections reuse
						// the single sectionRenderer.
						ListEventView view = createListEventView(event);
						view.setSelected(isSelected);
						return view;
					}

					public Component getSectionRenderer(
							GroupedList<CalendarEvent> list, int section,
							Component oldComponent) {
						sectionRenderer.setDate(((CalendarGroupedListModel) list
								.getModel()).getSectionDate(section));
						return sectionRenderer;
					}
				});
		list.setGroupedListListener(new GroupedListListener() {
			public void itemSelected(GroupedList.IndexPath indexPath) {
				// Collects every selected event, not only the clicked one, so the editor is
				// cleared when more than one row is selected.
				List<GroupedList.IndexPath> set = list.getSelectedIndexPaths();
				List<CalendarEvent> events = new ArrayList<CalendarEvent>();
				for (GroupedList.IndexPath path : set) {
					CalendarEvent event = list.getModel().getValueAt(path.section, path.row);
					events.add(event);
				}
				updateDisplayedEvents(events);
			}
		});
		list.getList().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Delete or Backspace removes each selected base event from the model; the list
				// itself is refreshed only through the model's event callbacks.
				if(e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					System.out.println("delete");
					List<CalendarEvent> sel = getSelection();
					if(sel != null) {
						for(CalendarEvent ev : sel) {
							getModel().deleteEvent(ev);
						}
					}
				}
			}
		});

		setLayout(new BorderLayout());
		setBackground(Color.white);
		add(list, BorderLayout.CENTER);

	}

	protected Component eventEditorComponent = null; 
	
	public void setEventEditor(EventEditor editor) {
		super.setEventEditor(editor);
		// The list is added first at index 0, so a count of 2 means an earlier editor is at index
		// 1 and is replaced.
		if(getComponentCount() == 2) {
			remove(1);
		}
		this.eventEditorComponent = editor.getEditorFor(this);
		add(eventEditorComponent, BorderLayout.EAST);
	}
	
	public void eventDeleted(CalendarEvent event) {
		// The list model is still rebuilt from the month-start field cal, whatever range the model
		// reports.
		updateEvents(model.getStartDate(), model.getEndDate());
	}

	public void eventChanged(CalendarEvent event) {
		updateEvents(model.getStartDate(), model.getEndDate());	
		repaint();
	}

	
	
	public void eventCreated(CalendarEvent event) {
		updateEvents(model.getStartDate(), model.getEndDate());
	}

	/**
	 * Requires setEventEditor to have been called first, since eventEditor and
	 * eventEditorComponent are used directly.
	 */
	protected void updateDisplayedEvents(List<CalendarEvent> events) {
		if(events.size() == 1) {
			CalendarEvent event = events.get(0);
			
			ListEventView view = new ListEventView(event);
			eventEditor.setEditorEvent(eventEditorComponent,view);		
		} else {
			eventEditor.setEditorEvent(eventEditorComponent,null);
		}
		
	}

	/**
	 * Creates the ListEventView corresponding to a given CalenderEvent
	 * @param event The CalendarEvent to create the view for
	 * @return the ListEventView corresponding to a given CalenderEvent
	 */
	protected ListEventView createListEventView(CalendarEvent event) {
		return new ListEventView(event);
	}

	/**
	 * Updates the view to scroll to the given Date
	 * @param date The Date to present to the user
	 */
	public void scrollTo(Date date) {
		// Stays -1 when no section of the current month matches the date, and then nothing
		// scrolls.
		int section = -1;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		CalendarGroupedListModel model = (CalendarGroupedListModel)list.getModel();
		if(model != null) {
			for(int i=0;i<model.getSectionCount();i++) {
				if(Utilities.isSameDay(model.getSectionDate(i),c)) {
					section = i;
					break;
				}
			}
			
			if(section != -1) {
				// Row -1 with the section index is turned into a flat index of the inner list so
				// it can be scrolled into view.
				int index = list.indexPathToIndex(new GroupedList.IndexPath(section,-1));
				list.getList().ensureIndexIsVisible(index);
			}
		}
	
	}

	public void setModel(CalendarModel model) {
		super.setModel(model);
		model.setSortType(CalendarModel.SortType.NATURAL);
				
	}
	
	/*-- Not implemented methods ----------------------------------------------------------------------------*/

	public EventView getEventViewAt(Point p) {
		return null;
	}

	public int getDayAt(Point p) {
		return 0;
	}

	public int getTimeAt(EventView eventView, Point p) {

		return 0;
	}

	public Calendar getFirstDay() {
		return null;
	}
	
	public List<CalendarEvent> getSelection() {
		List<CalendarEvent> sel = new ArrayList<CalendarEvent>();
		
		Object selection[] = list.getList().getSelectedValues();
		for(Object o : selection) {
			if(o instanceof CalendarEvent) {
				// Parts of one event share a base event, so selecting several parts yields that
				// event once.
				CalendarEvent e = ((CalendarEvent) o).getBaseEvent();
				if(!sel.contains(e)) {
					sel.add(e);
				}
			} 
		}
		return sel;
	}

	public void addEvent(CalendarEvent event) {
		// Events of calendars the view does not show are skipped before filing.
		if(!shouldDisplay(event,calendars)) {
			return;
		}
		long day = buildKey(event);
		if (!dispatchedEvents.containsKey(day)) {
			dispatchedEvents.put(day, new ArrayList<CalendarEvent>());
		}
		dispatchedEvents.get(day).add(event);

	}

	protected long buildKey(CalendarEvent event) {
		// Only the day of month is used, so an event starting on the 5th lands in section 4
		// whatever its end date.
		return event.getStartCalendar().get(Calendar.DAY_OF_MONTH);
	}

	public void shift(Calendar cal, int value) {
		// The view steps by whole months, matching the month range built in setDate.
		cal.add(Calendar.MONTH, value);
	}

	public String getTitle() {
		return new SimpleDateFormat("MMMM yyyy").format(cal.getTime());
	}

	public void setDate(Date date) {
		this.date = date;
		cal.setTime(date);
		// Moves cal to the first day of the month at its minimum hour, minute and second;
		// milliseconds are left as they were.
		cal.set(Calendar.DAY_OF_MONTH, cal.getMinimum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
		Calendar firstDate = (Calendar)cal.clone();
		
		Calendar lastDate = (Calendar)cal.clone();
		// The range end is the month's last actual day at the maximum hour, minute and second,
		// e.g. 30 April at 23:59:59.
		lastDate.set(Calendar.DAY_OF_MONTH, lastDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		lastDate.set(Calendar.HOUR_OF_DAY, lastDate.getMaximum(Calendar.HOUR_OF_DAY));
		lastDate.set(Calendar.MINUTE, lastDate.getMaximum(Calendar.MINUTE));
		lastDate.set(Calendar.SECOND, lastDate.getMaximum(Calendar.SECOND));
		updateEvents(firstDate, lastDate);
	}

	protected void updateEvents(Calendar firstDate, Calendar lastDate) {
		// Cleared before loading so events from a previous range or filter never linger.
		dispatchedEvents.clear();
		if(model != null) {
			model.setDate(firstDate, lastDate);
			List<EventPart> events = model.getEvents();
			for (CalendarEvent event : events) {
				addEvent(event);
			}	
		}
		// A new list model is installed even when model is null, giving a month of empty sections.
		list.setModel(createModel(cal));

	}
	
	public void setVisibleCalendars(List<com.dormetor.ext.calendar.model.Calendar> calendars) {
		this.calendars = calendars;
		// Rebuilds the current month so the new calendar filter takes effect at once.
		setDate(cal.getTime());
	}

	protected GroupedListModel<CalendarEvent> createModel(Calendar cal) {
		return new CalendarGroupedListModel(cal);
	}

	/**
	 * Returns the grouped list displaying the events
	 * @return the grouped list displaying the events
	 */
	public GroupedList<CalendarEvent> getList() {
		return list;
	}

	public List<EventView> getEventViews() {
		// Builds new views on each call, one per filed event, in key insertion order.
		List<EventView> list = new ArrayList<EventView>();
		for(Long key : dispatchedEvents.keySet()) {
			for(CalendarEvent e : dispatchedEvents.get(key)) {
				list.add(createEventView(e));
			}
		}
		return list;
	}
	

}
