/*
 * Draws one calendar event as a button: a rounded rectangle in the event's color, lightened unless
 * selected, with its time and title. A JLabel anchored at the top shows the title only when the
 * view is taller than 25 px. Shorter views instead append the title after the time in
 * paintComponent. An EventPart that has a previous part shows no title, so a split event is titled
 * on its first part only. Selecting raises the view within a JLayeredPane and switches its text to
 * white.
 */
package com.dormetor.ext.calendar.ui;

import com.dormetor.ext.calendar.model.CalendarEvent;
import com.dormetor.ext.calendar.model.EventPart;
import com.dormetor.ui.UIUtilities;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.border.EmptyBorder;

public class EventView extends AbstractButton
{
	/** Preferred height of an event view */
	public static final int MIN_HEIGHT = 15;
	protected CalendarEvent event;
	private Color eventColor;
	/**
	 * When true, paintComponent draws neither background nor time text.
	 */
	protected boolean hidden = false;
	protected JLabel label;

	public EventView( CalendarEvent event )
	{
		setModel(new DefaultButtonModel());
		setSelected(false);
		setFont(DaysView.FONT);
		this.event = event;
		this.eventColor = UIUtilities.stringToColor(event.getColor());
		label = new JLabel()
		{
			@Override
			public void paintComponent( Graphics g )
			{
				// the title label is only shown when the event view is tall enough
				if( EventView.this.getHeight() > 25 ) super.paintComponent(g);
			}
		};
		label.setText(getTextToDisplay());
		label.setFont(DaysView.FONT);
		// The top border of MIN_HEIGHT keeps the title below the first line, where paintComponent
		// draws the time.
		label.setBorder(new EmptyBorder(MIN_HEIGHT, 0, 0, 0));
		setLayout(new BorderLayout());
		add(label, BorderLayout.NORTH);
	}

	@Override
	public Dimension getMinimumSize()
	{
		// A zero minimum lets the layout give the view any height.
		return new Dimension(0, 0);
	}

	public void setSelected( boolean selected )
	{
		super.setSelected(selected);
		Component parent = getParent();
		// Raising the selected view puts it above overlapping events.
		if( parent != null && parent instanceof JLayeredPane ) ((JLayeredPane) parent).moveToFront(this);
		setForeground(selected ? Color.white : Color.black);
	}

	public CalendarEvent getEvent()
	{
		return event;
	}

	private String getTextToDisplay()
	{
		if( event instanceof EventPart )
		{
			if( ((EventPart) event).getPreviousPart() != null ) return "";
		}
		return event.getTitle();
	}

	

	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		// Only the width comes from the superclass; the height is always MIN_HEIGHT.
		d.height = MIN_HEIGHT;
		return d;
	}

	
	@Override
	public void paintComponent( Graphics g )
	{
		if( hidden ) return;
		int arc = 5;
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle bounds = getBounds();
		g.setColor(eventColor);
		Composite c = g2.getComposite();
		RoundRectangle2D rect = new RoundRectangle2D.Double(0, 0, bounds.width - 1, bounds.height - 1, arc, arc);
		if( !isSelected() ) g.setColor(UIUtilities.getLightColor(eventColor, 120));
		g2.fill(rect);
		g2.draw(rect);
		// Full-day events have no time text; at 25 px or less the title follows the time, as in
		// "10:00 Meeting".
		String textToDraw = event.isFullDay() ? "" : event.getTime();
		if( bounds.getHeight() <= 25 ) textToDraw += " " + getTextToDisplay();
		// A full-day view taller than 25 px draws no text here, since its label carries the title.
		if( textToDraw.length() == 0 ) return;
		g.setColor( getForeground() );
		TextLayout text = new TextLayout(textToDraw, getFont(), g2.getFontRenderContext());
		// Drawing at the font ascent puts the baseline so the text fits the top line, 3 px from
		// the left edge.
		text.draw(g2, 3, text.getAscent());
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
		g2.setComposite(c);
	}

	public void setHidden( boolean hidden )
	{
		this.hidden = hidden;
	}

	
	/**
	 * return a standard to string representation to the object
	 * @see java.lang.Object#toString()
	 * 
	 * @return String
	 */
	public String toString()
	{
		return "[EventView, bounds="+getBounds()+" event="+getEvent()+"]"; 
	}
}
