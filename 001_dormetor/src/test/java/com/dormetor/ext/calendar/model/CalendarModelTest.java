/*
 * Checks that CalendarModel splits an event crossing midnight into one EventPart per day of the
 * shown week. The provider stores its events under a temporary home.
 */
package com.dormetor.ext.calendar.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The week shown by a calendar view holds one part per day of each event in it.
 */
class CalendarModelTest {

	@TempDir
	Path home;

	@Test
	void anEventOverNewYearsEveShowsOnBothDays() {
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			BasicCalendarProvider provider = new BasicCalendarProvider();
			CalendarModel model = new CalendarModel(provider);
			// GregorianCalendar months start at 0, so this start date is 29 December 2025, and
			// both 31 December and 1 January fall in the range.
			model.setDate(new GregorianCalendar(2025, 11, 29), 6);
			provider.createEvent(new CalendarEvent(new GregorianCalendar(2025, 11, 31, 22, 0).getTime(),
					new GregorianCalendar(2026, 0, 1, 2, 0).getTime(), "Réveillon", "blue"));

			List<String> parts = new ArrayList<>();
			for (EventPart part : model.getEvents()) {
				parts.add(String.format("%1$td/%1$tm %1$tR-%2$tR", part.getStartCalendar(), part.getEndCalendar()));
			}
			// The 22:00 to 02:00 event gives a first part cut at 23:59 and a second part starting
			// at 00:00, in that order.
			assertEquals(List.of("31/12 22:00-23:59", "01/01 00:00-02:00"), parts);
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
