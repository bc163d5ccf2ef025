package com.dormetor.ext.calendar.model;

/**
 * A named calendar whose color (a name such as "blue", as UIUtilities.stringToColor reads it)
 * is used for all its events.
 */
public class Calendar {

	private String name;
	private String color;

	public Calendar(String name, String color) {
		this.name = name;
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public String getColor() {
		return color;
	}

	/**
	 * Shown by the calendar combo of BasicEventEditor once closed.
	 */
	@Override
	public String toString() {
		return name;
	}
}
