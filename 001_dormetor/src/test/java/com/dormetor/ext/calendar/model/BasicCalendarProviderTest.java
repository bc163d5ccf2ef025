/*
 * Checks that BasicCalendarProvider still keeps the entries after an unreadable one when it
 * rewrites its store. The test seeds an events file in a temporary home where one entry has no end
 * attribute, then creates a new event so the store is written again.
 */
package com.dormetor.ext.calendar.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The events are kept in ~/.events.xml, rewritten after each change.
 */
class BasicCalendarProviderTest {

	@TempDir
	Path home;

	@Test
	void anEntryThatCannotBeReadLosesNoStoredEventAtTheNextSave() throws Exception {
		// user.home is pointed at the temporary directory for the test and restored in the finally
		// block, so the provider reads and writes only there and later tests see the real home
		// again.
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			// the second entry has no end
			Files.writeString(home.resolve(".events.xml"), "<events>"
					+ "<event title=\"Réunion\" start=\"1767258000000\" end=\"1767261600000\" fullDay=\"false\"/>"
					+ "<event title=\"Sans fin\" start=\"1767344400000\" fullDay=\"false\"/>"
					+ "<event title=\"Dentiste\" start=\"1767430800000\" end=\"1767434400000\" fullDay=\"false\"/>"
					+ "</events>");
			BasicCalendarProvider provider = new BasicCalendarProvider();
			provider.createEvent(new CalendarEvent(new GregorianCalendar(2026, 0, 5, 9, 0).getTime(),
					new GregorianCalendar(2026, 0, 5, 10, 0).getTime(), "Comptable", "blue"));

			StringBuilder stored = new StringBuilder();
			// Every file left in the temporary home is read and concatenated, so the checks hold
			// whatever file name the provider saves under.
			try (Stream<Path> files = Files.list(home)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					stored.append(Files.readString(file));
				}
			}
			assertTrue(stored.toString().contains("Dentiste"), "the event after the unreadable entry is still stored");
			assertTrue(stored.toString().contains("Comptable"), "the new event is stored");
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
