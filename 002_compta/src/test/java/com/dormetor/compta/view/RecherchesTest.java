/*
 * Opens a company with one client, registers a saved Client search, and builds a SearchesView on
 * the event thread. The view is given that manager and a result hook that records whether the
 * result arrives on the event thread. Through reflection it pushes an unsaved new search, pops it,
 * pushes the saved search, retitles the editor and runs it. It then waits for the hook and checks
 * that the saved-searches list shows the new title.
 */
package com.dormetor.compta.view;

import static com.dormetor.compta.Societe.save;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.Societe;
import com.dormetor.kit.misc.SearchFilter;
import com.dormetor.kit.misc.SearchesManager;
import com.dormetor.kit.misc.SearchesView;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Recherches screen: a saved search edited, renamed and run, after a new search was left
 * unsaved.
 */
class RecherchesTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		Societe.close();
	}

	@Test
	void aSavedSearchIsRenamedAndItsResultShownOnTheEventThread() throws Exception {
		Societe.open(dir);
		CObject client = new CObject(CClass.get("Client"));
		client.setValue("nom", "Dupont SARL");
		// Stored so the Client search has a row to find.
		save(client);
		SearchesManager manager = new SearchesManager();
		SearchFilter saved = new SearchFilter();
		saved.setName("Clients");
		saved.setCClass(CClass.get("Client"));
		// Only the saved search is registered; fresh never reaches the manager.
		manager.add(saved);
		SearchFilter fresh = new SearchFilter();
		fresh.setName("Nouvelle recherche");
		fresh.setCClass(CClass.get("Client"));
		// whether the result is shown on the event thread
		BlockingQueue<Boolean> shown = new ArrayBlockingQueue<Boolean>(1);
		// pushSearchPanel is private, so it is reached through reflection.
		Method push = SearchesView.class.getDeclaredMethod("pushSearchPanel", SearchFilter.class);
		push.setAccessible(true);
		Field editor = SearchesView.class.getDeclaredField("searchView");
		editor.setAccessible(true);
		// A one-element array lets the lambda assign the view, since captured locals must be
		// effectively final.
		SearchesView[] view = new SearchesView[1];

		SwingUtilities.invokeAndWait(() -> {
			try {
				view[0] = new SearchesView(new String[] { "Client" }) {
					@Override
					protected SearchesManager getSearchesManager() {
						return manager;
					}

					@Override
					protected void pushSearchResult(CObjectSet result) {
						// The queue holds one element, so a second result push would make add
						// throw.
						shown.add(SwingUtilities.isEventDispatchThread());
						super.pushSearchResult(result);
					}
				};
				// The new search is pushed and popped without ever being saved.
				push.invoke(view[0], fresh);
				view[0].pop();
				push.invoke(view[0], saved);
				// the editor's title changed, then run as its Rechercher button does
				Object searchView = editor.get(view[0]);
				// setTitle is looked up on the field's declared type and displayResult on the
				// object's runtime class, because getDeclaredMethod searches only the exact class
				// given.
				Method setTitle = editor.getType().getDeclaredMethod("setTitle", String.class);
				setTitle.setAccessible(true);
				setTitle.invoke(searchView, "Renommée");
				Method displayResult = searchView.getClass().getDeclaredMethod("displayResult");
				displayResult.setAccessible(true);
				displayResult.invoke(searchView);
			} catch (ReflectiveOperationException e) {
				// Reflection failures become assertion errors, so invokeAndWait rethrows them and
				// the test fails.
				throw new AssertionError(e);
			}
		});

		// The result may be pushed after invokeAndWait returns, so this waits up to ten seconds;
		// true means the hook ran on the event thread.
		assertTrue(shown.poll(10, TimeUnit.SECONDS));
		// the result view is built before the company closes
		SwingUtilities.invokeAndWait(() -> {});
		// the list of saved searches shows the new name
		Field list = SearchesView.class.getDeclaredField("savedSearches");
		list.setAccessible(true);
		// Each saved search is a button whose text has the name followed by "<br/>".
		assertTrue(texts((Container) list.get(view[0]), new StringBuilder()).toString().contains("Renommée<br/>"));
	}

	/**
	 * Collects the text of every button at any depth, one per line.
	 */
	private static StringBuilder texts(Container c, StringBuilder out) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton)
				out.append(((AbstractButton) child).getText()).append('\n');
			if (child instanceof Container)
				texts((Container) child, out);
		}
		return out;
	}
}
