/*
 * Gives each thread its own SimpleDateFormat, created lazily from the pattern last stored in the
 * shared volatile field, so that one instance can be used from several threads.
 */
package com.dormetor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Threadsafe SimpleDateFormat
 *
 */
public class ThreadSafeDateFormat
{
	// pattern used for the formats created in each thread
	private volatile String pattern = "ddMMyyyy";

	private ThreadLocal<SimpleDateFormat> df = new ThreadLocal<SimpleDateFormat>()
	{
		@Override
		protected synchronized SimpleDateFormat initialValue()
		{
			return new SimpleDateFormat( pattern );
		}
	};

	public ThreadSafeDateFormat()
	{
	}

	public ThreadSafeDateFormat(String format)
	{
		pattern = format;
		df.get().applyPattern( format );
	}

	private SimpleDateFormat getSimpleDateFormat()
	{
		return df.get();
	}

	public synchronized String format( Date date )
	{
		return getSimpleDateFormat().format( date );
	}

	public synchronized Date parse( String string ) throws ParseException
	{
		return getSimpleDateFormat().parse( string );
	}

	/**
	 * Updates the calling thread's format and the stored pattern. Threads that have already
	 * created their format keep the old pattern, and only formats created afterwards start from
	 * the new one.
	 */
	public synchronized void applyPattern( String pattern )
	{
		getSimpleDateFormat().applyPattern( pattern );
		this.pattern = pattern;
	}
}
