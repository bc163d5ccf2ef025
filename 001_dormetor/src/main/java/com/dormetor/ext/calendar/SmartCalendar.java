/*
 * Swing panel that shows a row of controls above a CardLayout of calendar views, with one card per
 * named view. The view chooser's selection picks both the shown card and currentView. The period
 * chooser moves the stored date through currentView.shift and then setDate, which pushes that date
 * to every view. The calendar chooser sends the selected calendars to every view, and the
 * provider, today color, event editor and selection listener are likewise passed to all registered
 * views. The color, editor and listener are also kept in fields so addView can apply them to views
 * added later. currentView must be set before any title update or period step, and the constructor
 * ensures this by adding the default views.
 */
package com.dormetor.ext.calendar;

import com.dormetor.ext.calendar.model.BasicCalendarProvider;
import com.dormetor.ext.calendar.model.Calendar;
import com.dormetor.ext.calendar.model.CalendarModel;
import com.dormetor.ext.calendar.model.CalendarProvider;
import com.dormetor.ext.calendar.ui.BasicEventEditor;
import com.dormetor.ext.calendar.ui.CalendarChooser;
import com.dormetor.ext.calendar.ui.CalendarListView;
import com.dormetor.ext.calendar.ui.CalendarSelectionListener;
import com.dormetor.ext.calendar.ui.CalendarView;
import com.dormetor.ext.calendar.ui.DaysView;
import com.dormetor.ext.calendar.ui.EventEditor;
import com.dormetor.ext.calendar.ui.MonthView;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.SegmentGroup;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A widget displaying events in different view and let creating or editing event.
 * 
 */
public class SmartCalendar extends JPanel
{
	protected SegmentGroup viewChooser;
	protected AgendaPeriodChooser periodChooser;
	protected CalendarChooser calendarChooser;
	protected JLabel title;
	private EventEditor eventEditor;
	private Color todayColor = Color.blue;
	private CardLayout layout;
	private JPanel panel;
	protected JPanel topPanel;
	CalendarView currentView;
	private CalendarSelectionListener listener;
	private Date date = new Date();
	private HashMap<String, CalendarView> views = new HashMap<String, CalendarView>();
	private List<Calendar> visibleCalendars;
	
	public SmartCalendar()
	{
		viewChooser = new SegmentGroup();
		viewChooser.setRadioMode(true);
		// Shared by prev and next; the step size is left to currentView.shift, so how far one step
		// moves depends on the view shown.
		final java.util.Calendar c = GregorianCalendar.getInstance();
		periodChooser = new AgendaPeriodChooser()
		{
			public void prev()
			{
				// start from the displayed date, which may have been changed elsewhere
				c.setTime(SmartCalendar.this.date);
				SmartCalendar.this.currentView.shift(c, -1);
				SmartCalendar.this.setDate(c.getTime());
			}
			public void today()
			{
				SmartCalendar.this.setDate(new Date());
			}
			public void next()
			{
				c.setTime(SmartCalendar.this.date);
				SmartCalendar.this.currentView.shift(c, 1);
				SmartCalendar.this.setDate(c.getTime());
			}
		};
		calendarChooser = new CalendarChooser()
		{
			@Override
			public void onSelectionChange(List<Calendar> selectedCalendars)
			{
				SmartCalendar.this.setVisibleCalendars(selectedCalendars);
			}
		};
		title = new JLabel();
		title.setHorizontalAlignment(SwingConstants.CENTER);
		viewChooser.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// Each selection change in the radio-mode view chooser switches the shown card
				// through setCurrentView.
				setCurrentView(viewChooser.getSelectedIndex());
			}
		});
		layout = new CardLayout();
		panel = new JPanel(layout);
		panel.setOpaque(false);
		topPanel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
		topPanel.add(calendarChooser);
		topPanel.add(viewChooser);
		topPanel.add(title, new JLayout.Constraints(100.0F));
		topPanel.add(periodChooser);
		
		setLayout(new BorderLayout());
		add(topPanel, BorderLayout.NORTH);
		add(panel, BorderLayout.CENTER);
		setDayInterval(8, 19);
		
		// The editor must be stored before addDefaultViews, because addView hands the current
		// eventEditor field to each new view; todayColor works the same way.
		setEventEditor(new BasicEventEditor());
		addDefaultViews();
	}
	
	protected void addDefaultViews()
	{
		// Insertion order sets segment order, so index 0 is the list view, 1 the one-day view, 2
		// the seven-day view and 3 the month view.
		addView("Liste", new CalendarListView());
		addView("Jour", new DaysView(1));
		addView("Semaine", new DaysView(7));
		addView("Mois", new MonthView());
	}
	
	/**
	 * Adds a view after the existing ones
	 * @param name the name of the view
	 * @param view the view to add
	 */
	public void addView(String name, CalendarView view)
	{
		// The name is the key in three places: the segment label, the views map and the CardLayout
		// card name; getView and setCurrentView find a view by reading the segment text back.
		viewChooser.addSegment(name);
		views.put(name, view);
		view.setTodayColor(todayColor);
		view.setEventEditor(eventEditor);
		// A new view starts on the current time rather than on the stored date until the next
		// setDate.
		view.setDate(new Date());
		panel.add(view, name);
		// The first view added becomes currentView, which matches the card CardLayout shows first,
		// so titles and period steps work before any selection is made.
		if (currentView == null)
			currentView = view;
		// A listener set earlier by setSelectionListener is also attached to views added
		// afterwards.
		if (listener != null)
			view.addSelectionListener(listener);
	}
	
	public void selectView(int index)
	{
		if (viewChooser.getSelectedIndex() != index)
			viewChooser.select(index, true);
	}
	
	public CalendarView getView(int index)
	{
		String name = viewChooser.getSegment(index).getText();
		return views.get(name);
	}
	
	protected void setCurrentView(int index)
	{
		String name = viewChooser.getSegment(index).getText();
		layout.show(panel, name);
		currentView = views.get(name);
		currentView.requestFocus();
		// Lets the listener learn the selection of the newly shown view; skipped when no listener
		// is set.
		if (listener != null)
			currentView.fireSelectionChange();
		// The title text comes from the current view, so it is refreshed after the switch.
		updateTitle();
	}
	
	public CalendarView getCurrentView()
	{
		return currentView;
	}
	
	/**
	 * Both bounds are today's date with only HOUR_OF_DAY replaced, so minutes and seconds keep the
	 * current time's values; for example setDayInterval(8, 19) at 10:42 gives today 08:42 and
	 * 19:42. Only DaysView instances receive it.
	 */
	public void setDayInterval(int startHour, int endHour)
	{
		java.util.Calendar start = new GregorianCalendar();
		start.set(GregorianCalendar.HOUR_OF_DAY, startHour);
		java.util.Calendar end = new GregorianCalendar();
		end.set(GregorianCalendar.HOUR_OF_DAY, endHour);
		for (CalendarView view : views.values())
		{
			if (view instanceof DaysView)
			{
				((DaysView) view).setDayDisplayed(true);
				((DaysView) view).setDayInterval(start, end);
			}
		}
	}
	
	public Date getDate()
	{
		return date;
	}
	
	/**
	 * Every view gets the date, not only the current one, so switching views keeps the same
	 * period; the stored date is also the base for the next prev or next step.
	 */
	public void setDate(Date date)
	{
		this.date = date;
		for (CalendarView view : views.values())
			view.setDate(date);
		updateTitle();
	}
	
	private void updateTitle()
	{
		title.setText(currentView.getTitle());
	}
	
	/**
	 * Three push-button segments whose actions are left to subclasses; the SmartCalendar
	 * constructor supplies them as an anonymous subclass.
	 */
	public abstract class AgendaPeriodChooser extends SegmentGroup implements ActionListener
	{
		private SegmentButton prev;
		private SegmentButton today;
		private SegmentButton next;
		public AgendaPeriodChooser()
		{
			// Non-radio mode; actionPerformed also clears the clicked segment's selection so none
			// stays highlighted.
			setRadioMode(false);
			prev = addSegment("‹");
			today = addSegment("Aujourd'hui");
			next = addSegment("›");
			prev.addActionListener(this);
			today.addActionListener(this);
			next.addActionListener(this);
		}
		public void actionPerformed(ActionEvent e)
		{
			SegmentButton b = (SegmentButton) e.getSource();
			b.setSelected(false);
			// Any source other than prev or today is treated as next.
			if (b == prev)
				prev();
			else if (b == today)
				today();
			else
				next();
		}
		public abstract void prev();
		public abstract void today();
		public abstract void next();
	}
	
	/**
	 * Sets the calendar provider wich will send events.
	 */
	public void setCalendarProvider(CalendarProvider provider)
	{
		// Each view gets its own CalendarModel over the same provider, while the chooser lists the
		// provider's calendars.
		calendarChooser.setCalendars(provider.getCalendars());
		for (CalendarView view : views.values())
			view.setModel(new CalendarModel(provider));
	}
	
	/**
	 * Sets the color for the today special
	 * representation. Used on month and week
	 * display mode.
	 */
	public void setTodayColor(Color todayColor)
	{
		this.todayColor = todayColor;
		for (CalendarView view : views.values())
			view.setTodayColor(todayColor);
	}
	
	/**
	 * Sets the event editor that will be used
	 * when double clicking on the calendar or
	 * editing an event.
	 * @param editor the event editor to set
	 */
	public void setEventEditor(EventEditor editor)
	{
		eventEditor = editor;
		for (CalendarView view : views.values())
			view.setEventEditor(editor);
	}
	
	public EventEditor getEventEditor()
	{
		return eventEditor;
	}

	/**
	 * @return the title label used by the calendar
	 */
	public JLabel getTitleLabel()
	{
		return title;
	}

	/**
	 * @return the previous / today / next segment group for the calendar
	 */
	public AgendaPeriodChooser getPeriodChooser()
	{
		return periodChooser;
	}
	
	/**
	 * @return the view chooser wich display and set day / month /... view mode
	 * for the calendar
	 */
	public SegmentGroup getViewChooser()
	{
		return viewChooser;
	}
	
	public CalendarChooser getCalendarChooser()
	{
		return calendarChooser;
	}

	public void setVisibleCalendars(List<Calendar> selectedCalendars)
	{
		this.visibleCalendars = selectedCalendars;
		for (CalendarView view : views.values())
			view.setVisibleCalendars(selectedCalendars);
	}

	public List<Calendar> getVisibleCalendars()
	{
		return visibleCalendars;
	}
	
	public void setSelectionListener(CalendarSelectionListener l)
	{
		// Kept so addView and setCurrentView can use it later; views already present get it now.
		this.listener = l;
		for (CalendarView view : views.values())
			view.addSelectionListener(l);
	}
	
	public static void main(String[] args)
	{
		Resources.addResourceFile("calm");
		SmartCalendar calendar = new SmartCalendar();
		BasicCalendarProvider provider = new BasicCalendarProvider();
		calendar.setCalendarProvider(provider);
		calendar.setDate(new Date());
		JFrame frame = new JFrame();
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(calendar);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        // The fixed 800 by 600 size replaces the size computed by pack.
        frame.setSize(800, 600);
		UIUtilities.centerOnScreen(frame);
        frame.setVisible(true);
	}
}
