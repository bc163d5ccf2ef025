package com.dormetor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The modal dialog returns the label of the button that closed it, and a button its listener
 * refuses leaves it open. Needs a display.
 */
class SmartDialogTest {

	/** Waits for the dialog titled title, clicks its button label and tells whether it is still shown. */
	private static boolean press(String title, String label) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					JButton button = find(w, label);
					SwingUtilities.invokeAndWait(button::doClick);
					boolean[] showing = new boolean[1];
					SwingUtilities.invokeAndWait(() -> showing[0] = w.isShowing());
					return showing[0];
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	private static JButton find(Component c, String label) {
		if (c instanceof JButton && label.equals(((JButton) c).getText()))
			return (JButton) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				JButton b = find(child, label);
				if (b != null)
					return b;
			}
		return null;
	}

	@Test
	void returnsTheButtonItsListenerLetsClose() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		List<String> clicks = new CopyOnWriteArrayList<String>();
		// refuses the first click, as CMultipleUpdateAction's listener does while a value is wrong
		SmartDialogListener listener = (pane, action) -> clicks.add(action) && clicks.size() > 1;
		CompletableFuture<Boolean> pressed = CompletableFuture.supplyAsync(() -> {
			try {
				boolean openAfterRefusal = press("Modification", "Mettre à jour");
				return openAfterRefusal && !press("Modification", "Mettre à jour");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		Object result = SmartDialog.showDialog(null, "Modification", null, "Modification groupée", "Saisissez des valeurs", null, listener,
				"Mettre à jour", "Annuler");

		assertEquals("Mettre à jour", result);
		assertEquals(List.of("Mettre à jour", "Mettre à jour"), clicks);
		assertTrue(pressed.get(5, TimeUnit.SECONDS), "open after the refused click, closed after the accepted one");
	}
}
