/*
 * Swing form for one event's title, start and end date and time, all-day flag and calendar,
 * switching between a read-only mode with "Modifier" and an editing mode with "Valider" and
 * "Annuler". getEditorFor builds a separate editor bound to a CalendarView, and setEditorEvent
 * loads that editor from an EventView. Confirming writes the fields into the event object and then
 * passes it to the view model's updateEvent, which sends it to the provider. eventsView must be
 * set through getEditorFor before setEvent or confirm, as both go through it.
 */
package com.dormetor.ext.calendar.ui;

import com.dormetor.ext.calendar.model.Calendar;
import com.dormetor.ext.calendar.model.CalendarEvent;
import com.dormetor.ext.calendar.model.EventPart;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.DatePicker;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.RoundIcon;
import com.dormetor.ui.TimePicker;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Resources;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

public class BasicEventEditor extends ActionPanel implements EventEditor {

	private CalendarView eventsView;
	private DatePicker startDate, endDate;
	private TimePicker startTime, endTime;
	private JCheckBox allDay;
	
	private SmartTextField description = new SmartTextField(20);
	private JComboBox calendarChooser;

	private Action cancelAction;
	private Action editAction;
	private Action confirmAction;

	/**
	 * Always a base event, never a slice, because setEvent unwraps EventPart; confirm edits this
	 * object in place.
	 */
	private CalendarEvent event;
	
	public BasicEventEditor() {
		description.setFont(description.getFont().deriveFont(Font.BOLD, 13f));
		startDate = new DatePicker();
		endDate = new DatePicker();
		allDay = new JCheckBox("Toute la journ\u00e9e");

		startDate.setFont(startDate.getFont().deriveFont(10f));
		startDate.getButton().setIcon(Resources.getIcon("img/calendar-small.png"));
		endDate.setFont(startDate.getFont().deriveFont(10f));
		
		endDate.getButton().setIcon(Resources.getIcon("img/calendar-small.png"));
		startTime = new TimePicker();
		endTime = new TimePicker();
		
		calendarChooser = new JComboBox();
		// Index -1 is the closed combo's own display, which keeps the default text; list rows show
		// the calendar name and a colour dot.
		calendarChooser.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (index != -1) {
					Calendar cal = (Calendar) value;
					l.setText(cal.getName());
					l.setIcon(new RoundIcon(UIUtilities.stringToColor(cal.getColor())));
				}
				return l;
			}
		});

		startDate.setEditable(true);
		
		FieldPanel2 fp = new FieldPanel2();
		fp.addComponent(description ,FieldPanel2.AlignType.FLOATING,5);
		fp.newLine();
		fp.addField("du", startDate,false);
		fp.addComponent(startTime);
		fp.newLine();
		fp.addField("au", endDate,false);
		fp.addComponent(endTime);	
		fp.newLine();
		fp.addComponent(allDay);
		fp.newLine();
		fp.addField("Calendrier", calendarChooser);
		

		// Hides both time pickers while all-day is checked; nothing happens until an event is
		// loaded.
		allDay.addItemListener(new ItemListener() {		
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateTimePickers();
			}
		});

		// Reloads every field from the event, which confirm alone changes, so unconfirmed edits
		// are dropped.
		cancelAction = new AbstractAction("Annuler") {						
			@Override
			public void actionPerformed(ActionEvent e) {
				setEditing(false);
				setEvent(event);
			}
		};

		editAction = new AbstractAction("Modifier") {						
			@Override
			public void actionPerformed(ActionEvent e) {
				setEditing(true);
			}
		};

		// The start takes its date from the date picker and, unless all-day, hour and minute from
		// the time picker: Mar 5 with 14:30 gives Mar 5 14:30. The end is built the same way.
		confirmAction = new AbstractAction("Valider") {						
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean full = allDay.isSelected();
				event.setFullDay(full);
				event.setTitle(description.getText());				
				
				
				java.util.Calendar start = new GregorianCalendar();
				start.setTime(startDate.getDate());
				if (!full) {				
					java.util.Calendar hour = new GregorianCalendar();
					hour.setTime(startTime.getDate());
					start.set(java.util.Calendar.HOUR_OF_DAY, hour.get(java.util.Calendar.HOUR_OF_DAY));
					start.set(java.util.Calendar.MINUTE, hour.get(java.util.Calendar.MINUTE));
				}
				event.setStartCalendar(start);

				java.util.Calendar end = new GregorianCalendar();
				end.setTime(endDate.getDate());
				if (!full) {				
					java.util.Calendar hour = new GregorianCalendar();
					hour.setTime(endTime.getDate());
					end.set(java.util.Calendar.HOUR_OF_DAY, hour.get(java.util.Calendar.HOUR_OF_DAY));
					end.set(java.util.Calendar.MINUTE, hour.get(java.util.Calendar.MINUTE));
				}
				event.setEndCalendar(end);
				event.setCalendar((Calendar) calendarChooser.getSelectedItem());
				eventsView.getModel().updateEvent(event);				
				setEditing(false);
			}
		};

		add(fp);
		// Starts read-only, which also overrides the earlier setEditable(true) on startDate.
		setEditing(false);
	}

	private void updateTimePickers() {
		if (event != null) {
			boolean isAllDay = allDay.isSelected();
			startTime.setVisible(!isAllDay);
			endTime.setVisible(!isAllDay);
		}
	}

	/**
	 * A slice is replaced by its base event, so picking the Tuesday slice of a Monday-to-Wednesday
	 * event shows Monday to Wednesday.
	 */
	public void setEvent(CalendarEvent e) {
		if (e instanceof EventPart) {
			e = e.getBaseEvent();
		}
		this.event = e;
		startDate.setDate(e.getStartCalendar().getTime());
		endDate.setDate(e.getEndCalendar().getTime());
		startTime.setValue(e.getStartCalendar().getTime());
		endTime.setValue(e.getEndCalendar().getTime());
		allDay.setSelected(e.isFullDay());		
		description.setText(e.getTitle());	
		updateTimePickers();
		updateCalendarChooser();
	}

	private void updateCalendarChooser() {
		// The list is rebuilt from the provider on each load; if the event has no calendar, the
		// new combo model keeps its first item selected.
		calendarChooser.setModel(new DefaultComboBoxModel<>(eventsView.getModel().getProvider().getCalendars().toArray()));
		if (event.getCalendar() !=null) {
			calendarChooser.setSelectedItem(event.getCalendar());
		}
		
	}

	/**
	 * Rebuilds the action buttons for the mode: confirm and cancel while editing, edit otherwise.
	 */
	public void setEditing(boolean editing) {
		removeAllActions();
		setEditable(editing);
		if (editing) {
			addAction(confirmAction);			
			addAction(cancelAction);
		} else {
			addAction(editAction);
		}
	}
	
	public void setEditable(boolean editable) {
		startDate.setEditable(editable);
		endDate.setEditable(editable);
		startTime.setEditable(editable);
		endTime.setEditable(editable);
		description.setEditable(editable);
		allDay.setEnabled(editable);
		calendarChooser.setEnabled(editable);
	}

	/**
	 * Uses none of this instance's fields: it returns a new read-only editor tied to the given
	 * view.
	 */
	@Override
	public Component getEditorFor(CalendarView eventsView) {
		BasicEventEditor editor = new BasicEventEditor();
		editor.eventsView = eventsView;
		editor.setEditing(false);
		return editor;
	}

	/**
	 * A null view leaves the editor showing its previous event.
	 */
	@Override
	public void setEditorEvent(Component editor, EventView eventView) {
		if (eventView != null) {
			((BasicEventEditor) editor).setEvent(eventView.getEvent());	
		}
		
	}

	@Override
	public void cancelEdition(Component editor) {
	}

	/**
	 * Always returns null, so no new event comes from this editor.
	 */
	@Override
	public CalendarEvent createEvent() {
		return null;
	}

}
