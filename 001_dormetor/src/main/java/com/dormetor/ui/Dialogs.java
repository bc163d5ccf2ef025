/*
 * Static helpers for user feedback: information and error dialogs delegated to UIUtilities, and a
 * ProgressController overlay drawn on a shared root window. busy shows the overlay on the current
 * root, unbusy hides it, and toaster shows a message overlay that a two-second Swing timer
 * removes. root, progress and toasterTimer are static and shared by all callers. The controller is
 * built lazily for whichever root is current when busy first needs it.
 */
package com.dormetor.ui;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.util.Log;
import com.dormetor.util.progress.ProgressController;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Dialogs {

	
	// callback interface
	public interface DialogCallback {
		public void onDialogButtonClicked(Dialog dialog, String name);		
	}

	// callback interface
	public interface DialogAuthCallback {
		
	}


	public static class Dialog {

	}

	/**
	 * Null when no DormeTor instance exists at class load; busy dereferences root, so a root must
	 * be set through setRoot before then.
	 */
	private static RootPaneContainer root = DormeTor.getInstance()!=null?DormeTor.getInstance().getFrame():null;

	
	/**
	 * A component that is not itself a root pane container resolves to its window ancestor;
	 * without one, root becomes null.
	 */
	public static void setRoot(Component c) {
		if (c == null) {
			root = null;
		} else if (c instanceof RootPaneContainer) {
			root = (RootPaneContainer)c;
		} else {
			root = (RootPaneContainer)SwingUtilities.getWindowAncestor(c);	
		}
	}

	
	
	
	public static void message(Component parent, String msg) {
		UIUtilities.showInformationDialog(parent, msg);
	}
	

	public static void error(Component parent, String msg) {
		error(parent, msg, null);
	}

	
	public static void error(Component parent, String msg, Throwable e) {
		UIUtilities.showErrorDialog(parent, msg, e);
	}

	private static ProgressController progress;

	private static Timer toasterTimer;
	
	
	public static void toaster(String msg) {
		toaster(null, msg);
	}

	public static void toaster(Component parent, String msg) {
		toaster(parent, msg, null, true);	
	}

	public static void toaster(Component parent, String msg, Throwable e) {
		toaster(parent, msg, e, true);
	}

	
	public static void toaster(Component parent, String msg, boolean log) {
		toaster(parent, msg, null, log);	
	}

	public static void toaster(final Component parent, String msg, Throwable e, boolean log) {		
		// A throwable is logged as an error; a plain message goes through Log.log.
		if (log) {
			if (e != null) {
				Log.error(msg, e);
			} else {
				Log.log(msg, e);
			}
		}
		//
		// if a previous overlay is still pending, end it now and restore its root
		//
		if (toasterTimer != null && toasterTimer.isRunning()) {
			// Stopping alone would skip the restore, so the pending listeners run directly with a
			// null event. This hides the old overlay and restores its root before oldRoot is
			// captured below.
			toasterTimer.stop();
			for (ActionListener l : toasterTimer.getActionListeners()) {
				l.actionPerformed(null);
			}
		}
		final RootPaneContainer oldRoot = root;
		
		//
		// if busy, close previous
		//
		unbusy();
		
		//
		// if specific parent asked for dialog, change root
		//
		if (parent != null) {			
			setRoot(parent);
			// Clearing the controller makes busy build a new one on the new root; the timer clears
			// it again when switching back.
			progress = null;
		} 
		busy(msg, false, false);
		// Fires once, after 2000 ms, on the event dispatch thread.
		Timer timer = new Timer(2000, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				unbusy();
				if (parent != null) {			
					setRoot((Component)oldRoot);
					progress = null;
				} 
			}
			
		});
		timer.setRepeats(false);
		toasterTimer = timer;
		timer.start();
	}

	
	
	

	
	public static void busy(String msg) {
		busy(msg, true, true);
	}
	

	/**
	 * busyDisplayed and delayed go straight to the controller: busy(String) sets both true,
	 * toaster both false. The root is revalidated and repainted so the overlay appears.
	 */
	public static void busy(String string, boolean busyDisplayed, boolean delayed) {
		if (progress == null) {
			progress = new ProgressController((Component)root);
		}
		progress.setText(string);		
		progress.setDelayed(delayed);
		progress.setBusyDisplayed(busyDisplayed);
		
		progress.setVisible(true);
		((JComponent)root.getContentPane()).revalidate();
		((Component)root).repaint();
	}

	/**
	 * Does nothing until a controller has been built.
	 */
	public static void unbusy() {
		if (progress != null) {
			progress.setVisible(false);
			((Component)root).repaint();
		}
	}
}
