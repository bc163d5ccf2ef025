/*
 * Button that opens a modal balloon holding a checkable list of calendars, each toggle showing the
 * name and a colour dot with a check overlay when selected. Selection changes are passed to the
 * abstract onSelectionChange. The list is built on the first click or the first
 * setSelectedCalendars call; setCalendars refills it once it exists, and disables the button when
 * there are no calendars.
 */
package com.dormetor.ext.calendar.ui;

import com.dormetor.ext.calendar.model.Calendar;
import com.dormetor.ui.Balloon;
import com.dormetor.ui.CheckableList;
import com.dormetor.ui.RoundIcon;
import com.dormetor.ui.UIUtilities;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

public abstract class CalendarChooser extends JButton implements ActionListener{
	
	private static final String selectAllStr = "Afficher tous les calendriers";
	private static final String unselectAllStr = "Masquer tous les calendriers";
	private Balloon balloon;
	private CheckableList<Calendar> togglesPanel;
	private List<Calendar> calendars;
	
	public CalendarChooser() {
		this(null);
	}
	
	public CalendarChooser(List<Calendar> calendars) {
		super("Calendriers");
		addActionListener(this);
		setCalendars(calendars);
		putClientProperty("JButton.buttonType", "textured");
		putClientProperty( "JComponent.sizeVariant", "small" );
	}
	
	/**
	 * Before the list exists this only stores the calendars, which maybeInitContent copies in
	 * later.
	 */
	public void setCalendars(List<Calendar> calendars) {
		if (this.togglesPanel != null) {
			togglesPanel.clear();
			if (calendars != null) {
				for (Calendar cal : calendars) {
					togglesPanel.addItem(cal);
				}
			}
		}
		this.calendars = calendars;
		setEnabled(calendars != null && calendars.size() > 0);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this) {
			// The balloon is built once and reused, so later clicks only show it again.
			if (balloon == null) {
				balloon = new Balloon();
				balloon.setModal(true);
				balloon.setPaint(Color.white);
				balloon.setMargin(new Insets(10,10,10,10));
				balloon.setArrowAlign(Balloon.ArrowAlign.MIDDLE);
				maybeInitContent();
				balloon.setContent(togglesPanel);				
			}
			balloon.showBalloon(this,0);
		}
	}

	/**
	 * Reads the calendars field as it stands when first called.
	 */
	private void maybeInitContent() {
		if (this.togglesPanel == null) {
			togglesPanel = new CheckableList<Calendar>(selectAllStr, unselectAllStr) {			
				@Override
				protected void prepareToggle(JToggleButton toggle, Calendar item) {
					toggle.setText(item.getName());
					Color color = UIUtilities.stringToColor(item.getColor());
					RoundIcon roundIcon =  new RoundIcon(20, 1, color);
					roundIcon.setDarkerBorderSize(0);
					// Selected state layers the list's check icon over the colour dot; unselected
					// shows the dot alone.
					Icon selectedIcon = UIUtilities.createLayeredIcon(roundIcon, CalendarChooser.this.togglesPanel.getCheckIcon());
					toggle.setSelectedIcon(selectedIcon );
					toggle.setIcon(roundIcon);
				}
				@Override
				protected void onSelectionChange(List<Calendar> selectedItems) {
					CalendarChooser.this.onSelectionChange(selectedItems);					
				}
			};
			for (Calendar cal : calendars) {
				togglesPanel.addItem(cal);
			}	
		}
	}
	
	public abstract void onSelectionChange(List<Calendar> selectedItems);
	
	public void setSelectedCalendars(List<Calendar> cals) {
		maybeInitContent();
		togglesPanel.setSelectedItems(cals);	
	}
	
	/**
	 * Requires the list to have been built by a click or setSelectedCalendars.
	 */
	public List<Calendar> getSelectedCalendars() {
		return togglesPanel.getSelectedItems();
	}

}
