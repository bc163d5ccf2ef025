/*
 * Shows a dashboard alarm as a large time label over a description, with a config panel for
 * editing the time, the weekdays and the text. Edits flow through AlarmListener into the widget's
 * AlarmSpec and back to the labels, while setProperties and getConfigView push the spec into the
 * editors. A single static AlarmsWatcher thread, created by registerAlarmsWatcher before any
 * widget view is built, checks the shared list of specs once a minute and rings those that match.
 */
package com.dormetor.ui.dashboard.widget;

import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.SegmentGroup;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.TimePicker;
import com.dormetor.ui.dashboard.DashBoard;
import com.dormetor.ui.dashboard.DashBoardWidget;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.ui.look.UnderlineToggleButtonUI;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AlarmWidget implements DashBoardWidget {
	
	private static final String TIME_FORMAT = "HH:mm";
	/**
	 * Shared by every alarm widget; its list is the one the background thread scans.
	 */
	private static AlarmsWatcher watcher;
	private DashBoard  dashboard;
	private AlarmSpec spec;
	private JPanel panel;
	private JLabel timeLabel, textLabel;
	private FieldPanel2 configPanel;
	private SegmentGroup period;
	private SmartTextField text;
	private TimePicker time;
	private AlarmListener listener;

	public String getName() {
		return "Alarme";
	}

	public String getIcon() {
		return "img/alarm.png";
	}
	
	public AlarmWidget() {
		System.out.println("build alarm");
	}
	
	/**
	 * Static, so only the first view built during a restore clears the watcher's list.
	 */
	private static boolean hasRestored = false;

	public JComponent getView(DashBoard dashboard) {
		
		// The watcher constructor already loaded alarms from the saved specs, and each restored
		// widget re-adds its own spec in setProperties, so the list is emptied once to keep each
		// alarm from being counted twice.
		if (dashboard.isRestoring() && !hasRestored) {
			watcher.alarms = new CopyOnWriteArrayList<AlarmWidget.AlarmSpec>();
			hasRestored = true;
		}
		
		if (panel == null) {
			 this.dashboard = dashboard;
			 spec = new AlarmSpec();
			 // When restoring, the spec is added later by setProperties rather than here.
			 if (!dashboard.isRestoring())
				 watcher.alarms.add(spec);
			 
			 panel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.CENTER, 10)) {
				 public Dimension getMinimumSize() {
					 Dimension d = super.getMinimumSize();
					 // Keeps the widget at least 120 pixels wide whatever its labels need.
					 d.width = 120;
					 return d;
				 }
			 };
			 panel.setOpaque(false);
			 
			 timeLabel = new CLabel();
			 timeLabel.setFont(timeLabel.getFont().deriveFont(30f));
			 textLabel = new CLabel("aller au courrier");
			 
			 panel.add(timeLabel);
			 panel.add(textLabel);
		}
		
		return panel;
	}
		

	public boolean isStandalone() {
		return false;
	}

	public JComponent getConfigView() {
		if (configPanel == null) {
			configPanel = new FieldPanel2();

			time = new TimePicker();
			// Seven segments, Monday first, so a segment index of 0 is Monday and 6 is Sunday, the
			// numbering matchDay expects.
			period = new SegmentGroup(false,"L ","M ","M ","J ","V ","S ","D");
			period.setButtonUI(new UnderlineToggleButtonUI(Graphe.SELECTED_COLOR, Graphe.SELECTED_LIGHT_COLOR, false));
			updateViewFromSpec();
				
			text = new SmartTextField();
			text.setText("Alarme");
			
			listener = new AlarmListener();
			time.addChangeListener(listener);
			text.addActionListener(listener);
			period.addChangeListener(listener);
			
			configPanel.addField("Heure", time);
			configPanel.addField("Jours", period);
			configPanel.addField("Description", text);
		}
		
		// Silences the listener while the spec is copied into the editors; otherwise setting the
		// text would fire updateViewAndSpec and read the picker's stale time back into the spec
		// before the time is set.
		listener.disabled = true;
		updateViewFromSpec();
		listener.disabled = false;
		return configPanel;
	}

	public String getConfigViewDescription() {
		return "Alarme";
	}
	
	public void configViewClosed() {
	}

	public HashMap<String, String> getProperties() {
		
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("time", Utilities.format(spec.time, TIME_FORMAT));
		props.put("text", spec.text);
		props.put("days", spec.getDaysAsString());
		return props;
	}

	public void setProperties(HashMap<String, String> props) {
		
		// Unlike the other editors, days come in as a comma list such as "0,2", meaning Monday and
		// Wednesday.
		spec.text = props.get("text");
		spec.time = Utilities.parse(props.get("time"), TIME_FORMAT);
		spec.setDays(props.get("days"));
		watcher.alarms.add(spec);
		listener.disabled = true;
		updateViewFromSpec();
		listener.disabled = false;
	}
	
	private void updateViewFromSpec() {
		textLabel.setText(spec.text);
		timeLabel.setText(Utilities.format(spec.time, TIME_FORMAT));
		// The editors exist only once getConfigView has run, so they are skipped before then.
		if (text != null)
			text.setText(spec.text);
		if (time != null)
			time.setDate(spec.time);
		// All segments are cleared first so days removed from the spec do not stay selected.
		for (int i = 0; i < period.getSegmentCount(); i++)
			period.getSegment(i).setSelected(false);
		
		if (spec.days != null)
			for (int dayIndex : spec.days)
				period.getSegment(dayIndex).setSelected(true);
	}
	
	private class AlarmListener implements ChangeListener, ActionListener {

		private boolean disabled = false;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			updateViewAndSpec();
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			updateViewAndSpec();
		}
		
		private void updateViewAndSpec() {
			if (disabled)
				return;
			// Rebuilds the whole spec from the editors on any single change.
			spec.text = text.getText();
			spec.time = time.getDate();
			String days = "";
			for (int i = 0; i < period.getSegmentCount(); i++)
				if (period.getSegment(i).isSelected())
					days += (days.length()>0 ? ",":"")+i;
			spec.setDays(days);
			
			timeLabel.setText(Utilities.format(spec.time, TIME_FORMAT));
			textLabel.setText(text.getText());
			// Asks the dashboard to resize the widget, as the new text may be wider or narrower.
			dashboard.packWidget(AlarmWidget.this);
		}
	}
		
	public static void registerAlarmsWatcher(List<DashBoard.WidgetSpec> specs) {
		watcher = new AlarmsWatcher(specs);
	}
	
	private static class AlarmSpec {
		private Date time = new Date();
		private String text = "Alarme";
		private int[] days = new int[0];
		
		public AlarmSpec() {
			
		}
		
		/**
		 * Joins the day indexes with commas, e.g. {0, 2} gives "0,2"; no days give an empty
		 * string.
		 */
		public String getDaysAsString() {
			String s = "";
			for (int i = 0; i<days.length; i++) {
				s += (s.length()>0 ? ",":"")+days[i];
			}
			return s;
		}
		
		public void setDays(String str) {
			String[] splitted = Utilities.splitString(str, ", ");
			days = new int[splitted.length];
			for (int i = 0; i < splitted.length; i++)
				days[i] = Integer.parseInt(splitted[i]);
		}
		
		// day is a Calendar.DAY_OF_WEEK value (Sunday = 1); segment indexes start at Monday = 0
		public boolean matchDay(int day) {
			// An alarm with no days selected matches every day.
			if (this.days.length == 0)
				return true;
			for (int d: this.days)
				if ((day != Calendar.SUNDAY && d == day - Calendar.MONDAY) || (day == Calendar.SUNDAY && d == 6))
					return true;
			return false;
		}
	}
	
	private static class AlarmsWatcher implements Runnable {
		
		private Thread thread;
		/**
		 * A copy-on-write list lets the thread iterate a snapshot while the Swing side adds specs
		 * or swaps in a new list.
		 */
		private volatile List<AlarmSpec> alarms = new CopyOnWriteArrayList<AlarmSpec>();
		
		private AlarmsWatcher(List<DashBoard.WidgetSpec> specs) {
			for (DashBoard.WidgetSpec spec: specs) {
				AlarmSpec alarm = new AlarmSpec();
				alarm.text = spec.getProperty("text");
				alarm.time = Utilities.parse(spec.getProperty("time"), TIME_FORMAT);
				alarm.setDays(spec.getProperty("days"));
				alarms.add(alarm);
			}
			thread = new Thread(this);
			thread.start();
		}
	
		public void run() {
			while (true) {
				 Calendar current = GregorianCalendar.getInstance();
				 int day = current.get(Calendar.DAY_OF_WEEK);
				 for (AlarmSpec alarm: alarms) {
					 Calendar cal = GregorianCalendar.getInstance();
					 cal.setTime(alarm.time);
					 // An alarm fires when its hour and minute equal the current ones on a
					 // matching day; the date part of the stored time is ignored.
					 if (cal.get(Calendar.HOUR_OF_DAY) == current.get(Calendar.HOUR_OF_DAY) && alarm.matchDay(day)) {
						 if (cal.get(Calendar.MINUTE) == current.get(Calendar.MINUTE))
							 displayAlarm(alarm);
					 }
				 }
				 try {
					// Sleeps until the start of the next minute, so each minute is checked once.
					Thread.sleep(60000 - System.currentTimeMillis() % 60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void displayAlarm(AlarmSpec alarm) {
			Utilities.SoundPlayer player = Utilities.playSound(Resources.getURL("sound/alarm.wav"), 20);
			SmartDialog.showDialog(null, "Alarme", Resources.getIcon("img/calendar.png"), Utilities.format(alarm.time, TIME_FORMAT), alarm.text, null, null, "Fermer");
			// The sound started just before is stopped once the dialog call returns.
			player.cancel();
		}
	}


}
