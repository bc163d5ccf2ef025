package com.dormetor.util.progress;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows the running tasks in a progress window over the application window: one line per
 * handler with its text, a progress bar and, when the task allows it, a cancel button. A handler
 * stays in the window until it is done; the window closes when none is left. Handlers are
 * updated from their task's thread, so every change to the window goes through the event thread.
 */
public class ProgressManager implements ProgressHandler.ProgressHandlerListener
{
	private static ProgressManager instance;

	private Window window;
	private JDialog dialog;
	private JPanel rows;
	private LinkedHashMap<ProgressHandler, ProgressRow> handlers = new LinkedHashMap<ProgressHandler, ProgressRow>();

	public static synchronized ProgressManager getInstance()
	{
		if (instance == null)
			instance = new ProgressManager();
		return instance;
	}

	private ProgressManager()
	{
		rows = new JPanel();
		rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
		rows.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	}

	/**
	 * Shows the handler until it is done, over the window of the view. The manager becomes the
	 * handler's listener.
	 */
	public void addProgressHandler(final ProgressHandler handler, Component view)
	{
		handler.setListener(this);
		final Window viewWindow = view != null ? SwingUtilities.getWindowAncestor(view) : null;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (viewWindow != null)
					window = viewWindow;
				ProgressRow row = new ProgressRow(handler);
				handlers.put(handler, row);
				rows.add(row);
				update();
			}
		});
	}

	/**
	 * Sets the window the progress window is shown over; it is moved there if already shown.
	 */
	public void setWindow(final Window window)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				ProgressManager.this.window = window;
				update();
			}
		});
	}

	/**
	 * Opens, moves, resizes or closes the progress window for the current handlers. Event thread only.
	 */
	private void update()
	{
		if (handlers.isEmpty())
		{
			if (dialog != null)
			{
				dialog.dispose();
				dialog = null;
			}
			return;
		}
		if (dialog == null || dialog.getOwner() != window)
		{
			if (dialog != null)
				dialog.dispose();
			dialog = new JDialog(window, "Traitement en cours");
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			dialog.setResizable(false);
			dialog.setContentPane(rows);
			dialog.pack();
			dialog.setLocationRelativeTo(window);
			dialog.setVisible(true);
		}
		else
		{
			rows.revalidate();
			dialog.pack();
		}
	}

	private void refresh(final ProgressHandler handler)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				ProgressRow row = handlers.get(handler);
				if (row != null)
					row.refresh();
			}
		});
	}

	public void onTextChanged(ProgressHandler progress, String text)
	{
		refresh(progress);
	}

	public void onProgressChanged(ProgressHandler progress, int value)
	{
		refresh(progress);
	}

	public void onMaxChanged(ProgressHandler progress, int max)
	{
		refresh(progress);
	}

	public void onCancelableChanged(ProgressHandler progress, boolean cancelable)
	{
		refresh(progress);
	}

	public void onDone(final ProgressHandler progress)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				ProgressRow row = handlers.remove(progress);
				if (row != null)
				{
					rows.remove(row);
					update();
				}
			}
		});
	}

	/**
	 * The line of one handler.
	 */
	private static class ProgressRow extends JPanel
	{
		private ProgressHandler handler;
		private JLabel label = new JLabel(" ");
		private JProgressBar bar = new JProgressBar();
		private JButton cancel = new JButton("Annuler");

		private ProgressRow(ProgressHandler handler)
		{
			super(new BorderLayout(10, 5));
			this.handler = handler;
			setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			bar.setPreferredSize(new Dimension(300, bar.getPreferredSize().height));
			add(label, BorderLayout.NORTH);
			add(bar, BorderLayout.CENTER);
			add(cancel, BorderLayout.EAST);
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The task stops when it next checks isCancelled, then calls done.
					ProgressRow.this.handler.cancel();
					cancel.setEnabled(false);
					label.setText("Annulation en cours...");
				}
			});
			refresh();
		}

		private void refresh()
		{
			if (!handler.isCancelled())
				label.setText(handler.getText() != null ? handler.getText() : " ");
			int max = handler.getMax();
			// A negative max means the length is not known: the bar runs without a value.
			bar.setIndeterminate(max < 0);
			if (max >= 0)
			{
				bar.setMaximum(max);
				bar.setValue(handler.getProgress());
			}
			cancel.setVisible(handler.isCancelable());
		}
	}
}
