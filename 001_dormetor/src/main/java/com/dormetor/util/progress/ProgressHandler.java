package com.dormetor.util.progress;

/**
 * Progress of a long task, updated from the task's thread: a maximum (-1 while the length is not
 * known), the current value, a text, and whether the user may cancel. The listener is told of
 * each change on the thread that made it. The task polls isCancelled and calls done when it ends.
 */
public class ProgressHandler
{
	public static interface ProgressHandlerListener
	{
		public void onTextChanged(ProgressHandler progress, String text);

		public void onProgressChanged(ProgressHandler progress, int value);

		public void onMaxChanged(ProgressHandler progress, int max);

		public void onDone(ProgressHandler progress);

		public void onCancelableChanged(ProgressHandler progress, boolean cancelable);
	}

	private volatile int max;
	private volatile int progress;
	private volatile String text;
	private volatile boolean cancelable;
	private volatile boolean cancelled;
	private volatile ProgressHandlerListener listener;

	/**
	 * @param max the number of steps, or -1 when it is not known yet
	 */
	public ProgressHandler(int max)
	{
		this.max = max;
	}

	/**
	 * Only one listener is kept; a new one replaces the previous.
	 */
	public void setListener(ProgressHandlerListener listener)
	{
		this.listener = listener;
	}

	public int getMax()
	{
		return max;
	}

	/**
	 * The current value is kept, so a task going back to -1 for its next step keeps its count.
	 */
	public void setMax(int max)
	{
		this.max = max;
		ProgressHandlerListener l = listener;
		if (l != null)
			l.onMaxChanged(this, max);
	}

	public int getProgress()
	{
		return progress;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
		ProgressHandlerListener l = listener;
		if (l != null)
			l.onProgressChanged(this, progress);
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
		ProgressHandlerListener l = listener;
		if (l != null)
			l.onTextChanged(this, text);
	}

	public boolean isCancelable()
	{
		return cancelable;
	}

	public void setCancelable(boolean cancelable)
	{
		this.cancelable = cancelable;
		ProgressHandlerListener l = listener;
		if (l != null)
			l.onCancelableChanged(this, cancelable);
	}

	/**
	 * Asks the task to stop; called from the progress window. The task sees it through
	 * isCancelled and still calls done.
	 */
	public void cancel()
	{
		cancelled = true;
	}

	/**
	 * Stays true after done, so a caller can tell a finished task from a cancelled one.
	 */
	public boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * Ends the task; may be called more than once.
	 */
	public void done()
	{
		ProgressHandlerListener l = listener;
		if (l != null)
			l.onDone(this);
	}
}
