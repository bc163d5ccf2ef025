package com.dormetor.ext.calendar.model;

/**
 * An alarm triggered at an absolute time or relatively to its event.
 * 
 */
public class Alarm
{
	public enum AlarmType {SOUND}
	/**
	 * At most one trigger is set at a time, because each setter clears the other.
	 */
	protected java.util.Calendar absoluteTrigger;
	protected Integer relativeTrigger;
	
	public Alarm()
	{
		
	}
	
	/**
	 * Sets the alarm to go off on a given time.
	 */
	public void setAbsoluteTrigger(java.util.Calendar date)
	{
		// The calendar is copied, so later changes to the caller's calendar do not move the alarm.
		this.absoluteTrigger = (java.util.Calendar) date.clone();
		this.relativeTrigger = null;
	}

	/**
	 * Sets the alarm to go off relatively to the
	 * event to wich tis alarm belongs to, as a
	 * number of seconds.
	 */
	public void setRelativeTrigger(int seconds)
	{
		this.relativeTrigger = seconds;
		this.absoluteTrigger = null;
	}
}
