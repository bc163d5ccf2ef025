/*
 * Turns mouse and key input on a CalendarView into edits of its model, after registering itself as
 * mouse, motion and key listener. mousePressed picks the event view under the pointer and chooses
 * resizing or moving from where it was grabbed. mouseDragged then rewrites the base event's
 * duration or start and pushes it to the model on each drag step, and mouseReleased clears both
 * flags. Single clicks keep a selection that Delete or Backspace removes. Double clicks create an
 * event on empty space or open a balloon editor over an existing one.
 */
package com.dormetor.ext.calendar.ui;

import com.dormetor.ext.calendar.model.CalendarEvent;
import com.dormetor.ui.Balloon;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The following class manages the mouse and key interaction with the events and does the following:
 * <ul>
 * <li> move left/right up/down the event
 * <li> resize the event
 * <li> display the EventEditor Panel over the event
 * </ul>
 */
public class EventInteractor implements MouseListener, MouseMotionListener, KeyListener
{
	/**
	 * Height in pixels of the strip at the bottom of an event view where a press starts a resize
	 * instead of a move; mouseMoved uses the same strip to show the resize cursor.
	 */
	private static final int RESIZE_OFFSET = 5;
	private CalendarView calendarView;

	/**
	 * Set only by single clicks and read by keyPressed, so it stays apart from the view the
	 * pointer is over.
	 */
	private EventView selectedEventView;
	/**
	 * The view under the pointer, reassigned by both mouseMoved and mousePressed; the drag and
	 * release handlers act on it.
	 */
	private EventView eventView;
	private boolean resizing = false;
	private boolean moving = false;
	/**
	 * Press position in the event view's own coordinates, kept so a move preserves the grab offset
	 * and a release can tell a drag from a click.
	 */
	private Point startPoint;
	private Balloon balloon;

	public EventInteractor( CalendarView calendarView )
	{
		this.calendarView = calendarView;
		calendarView.addMouseListener(this);
		calendarView.addMouseMotionListener(this);
		calendarView.addKeyListener(this);
	}

	public void mouseDragged( MouseEvent e )
	{
		if( eventView == null ) return;
		Point p = e.getPoint();
		if( resizing )
		{
			// Duration is the pointer's time minus the event's start, so a pointer at 11:30 on a
			// 10:00 event gives 90 minutes.
			int newTime = calendarView.getTimeAt(null, p);
			int startMinutes = eventView.getEvent().getStartMinuts();
			int newDuration = newTime - startMinutes;
			int currentDay = calendarView.getDayAt(p);
			int dayOfEvent = calendarView.computeDay(eventView.getEvent());
			// Each later day adds 1440 minutes, before the 15-minute floor. A pointer at 9:00 the
			// next day on a 10:00 event gives -60 + 1440 = 1380.
			if( dayOfEvent < currentDay )
			{
				newDuration += (currentDay - dayOfEvent) * 60 * 24; // add days if duration on multi-days
			}
			// The floor keeps a drag above the start from giving a zero or negative duration.
			if( newDuration < 15 ) newDuration = 15;
			eventView.getEvent().getBaseEvent().setDuration(newDuration);
			calendarView.getModel().updateEvent(eventView.getEvent().getBaseEvent());
		}
		else if( moving )
		{
			
			// Subtracting the grab offset places the event's top edge, not the grabbed point, at
			// the pointer's time; grabbed 20 px below its top, the event stays 20 px above the
			// pointer.
			p.y -= startPoint.y;
			int hd = calendarView.getTimeAt(eventView, p);
			int currentDay = calendarView.getDayAt(p);
			int dayOfEvent = calendarView.computeDay(calendarView.getFirstDay(), eventView.getEvent().getStartCalendar());
			Calendar date = eventView.getEvent().getStartCalendar();
			// A result of -1 leaves the time of day unchanged, so only a day change applies.
			if( hd != -1 )
			{
				// hd counts minutes from midnight, so 630 sets 10:30.
				date.set(Calendar.HOUR_OF_DAY, (int) (hd / 60.));
				date.set(Calendar.MINUTE, (hd % 60));
			}
			if( dayOfEvent != currentDay )
			{
				// Shifts by the difference in day columns, keeping the time of day.
				date.add(Calendar.DAY_OF_YEAR, (currentDay - dayOfEvent));
			}
			eventView.getEvent().getBaseEvent().setStartCalendar(date);
			calendarView.getModel().updateEvent(eventView.getEvent().getBaseEvent());
		}
	}

	public void mouseMoved( MouseEvent e )
	{
		EventView ev = calendarView.getEventViewAt(e.getPoint());
		// Skips work while the pointer stays over empty space, so the cursor is not reset on every
		// move.
		if( ev == null && eventView == null ) return;
		eventView = ev;
		if( ev == null )
		{
			calendarView.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		
		Point p = e.getPoint();
		// The resize cursor appears only where getTimeAt returns a time for this view.
		boolean resizable = calendarView.getTimeAt(eventView, p) != -1;
		p = SwingUtilities.convertPoint(calendarView, p, eventView);
		if( resizable && p.y > eventView.getHeight() - RESIZE_OFFSET )
		{
			calendarView.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
		}
		else
			calendarView.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void mouseClicked( MouseEvent e )
	{
		EventView ev = calendarView.getEventViewAt(e.getPoint());
		// The previous selection is cleared before the new one is set, so a click on empty space
		// leaves nothing selected.
		if( e.getClickCount() == 1 )
		{
			if( selectedEventView != null ) calendarView.setEventSelected(selectedEventView.getEvent().getBaseEvent(), false);
			if( ev != null ) calendarView.setEventSelected(ev.getEvent().getBaseEvent(), true);
			selectedEventView = ev;
		}
		else if( e.getClickCount() == 2 )
		{
			// A double click on empty space creates an event; one on an event opens its editor.
			if( ev == null )
			{
				int minuts = calendarView.getTimeAt(null, e.getPoint());
				Calendar c = calendarView.getFirstDay(); 
				System.out.println("firstDay=" + c.getTime());
				c.add(Calendar.DAY_OF_YEAR, calendarView.getDayAt(e.getPoint()));
				if( minuts != -1 )
				{
					c.set(Calendar.HOUR_OF_DAY, minuts / 60);
					// Minutes round down to the quarter hour: 637 gives hour 10 and 37 / 15 * 15 =
					// 30, so 10:30.
					c.set(Calendar.MINUTE, (minuts % 60) / 15 * 15);
				}
				System.out.println("create event : " + c.getTime());
				CalendarEvent event = calendarView.getModel().getProvider().newEvent();
				event.setStartCalendar(c);
				event.setDuration(100);
				event.setTitle("Nouvel \u00e9v\u00e9nement");
				event.setColor("darkGray");
				// No time at the click means a full-day event; others start 100 minutes long.
				event.setFullDay(minuts == -1);
				calendarView.getModel().addEvent(event);
			}
			else showEventEditor(ev);
		}
	}

	/**
	 * Builds the balloon once, in the layered pane of the enclosing JFrame, and reuses it; later
	 * calls only rebind the editor to the new event.
	 */
	private void showEventEditor( EventView ev )
	{
		if( balloon == null )
		{
			JFrame w = (JFrame) SwingUtilities.getWindowAncestor(calendarView);
			balloon = new Balloon(w.getLayeredPane(), true)
			{
				@Override
				public void hideBalloon()
				{
					super.hideBalloon();
					// Each hide also calls cancelEdition on the editor content.
					EventInteractor.this.calendarView.getEventEditor().cancelEdition(EventInteractor.this.balloon.getContent());
				}
			};
			balloon.setMargin(new Insets(2, 2, 2, 2));
			balloon.setPaint(Color.white);
			balloon.setContent(new JTextArea("POUEEET\ndsf"));
			balloon.setContent(calendarView.getEventEditor().getEditorFor(calendarView));
		}
		
		
		// Rebinds the shared editor content to this event before showing it anchored on the view.
		calendarView.getEventEditor().setEditorEvent(balloon.getContent(), ev);
		balloon.showBalloon(ev, 0);
	}

	public void mouseEntered( MouseEvent e )
	{
	/* Do nothing */
	}

	public void mouseExited( MouseEvent e )
	{
	/* Do nothing */
	}

	public void mousePressed( MouseEvent e )
	{
		eventView = calendarView.getEventViewAt(e.getPoint());
		if( eventView == null ) return;
		startPoint = SwingUtilities.convertPoint(calendarView, e.getPoint(), eventView);
		System.out.println("event=" + eventView);
		System.out.println("press");
		// With a view 40 px tall, a press at y 36 is past 35 and resizes, while y 30 moves.
		if( startPoint.y > eventView.getHeight() - RESIZE_OFFSET )
		{
			System.out.println("resize");
			resizing = true;
			moving = false;
		}
		else
		{
			moving = true;
			resizing = false;
		}
	}

	public void mouseReleased( MouseEvent e )
	{
		Point endPoint = SwingUtilities.convertPoint(calendarView, e.getPoint(), eventView);
		// Movement of more than 2 px on either axis is needed, so a plain click sends no final
		// update.
		boolean hasMoved = startPoint != null && (Math.abs(endPoint.x - startPoint.x) > 2 || Math.abs(endPoint.y - startPoint.y) > 2);
		if( hasMoved && eventView != null && (moving || resizing) )
		{
			calendarView.getModel().updateEvent(eventView.getEvent());
		}
		// Both flags are cleared on each release, so the next drag needs a new press.
		resizing = false;
		moving = false;
		calendarView.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public void keyTyped( KeyEvent e )
	{
	/* Do nothing */
	}

	public void keyPressed( KeyEvent e )
	{
		// Both keys delete the event last chosen by a single click.
		if( e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE )
		{
			System.out.println("delete");
			if( selectedEventView != null ) calendarView.getModel().deleteEvent(selectedEventView.getEvent());
		}
	}

	public void keyReleased( KeyEvent e )
	{
	/* Do nothing */
	}
}
