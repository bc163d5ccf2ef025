package com.dormetor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process stream to its end on its own thread so the process never blocks on a full
 * pipe. Each line is logged with the stream's type ("ERROR", "OUTPUT").
 */
public class StreamGobbler extends Thread
{
	private InputStream is;
	private String type;

	public StreamGobbler(InputStream is, String type)
	{
		this.is = is;
		this.type = type;
		setDaemon(true);
	}

	public void run()
	{
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null)
				Log.log(type + "> " + line);
			reader.close();
		}
		catch (IOException e)
		{
			Log.warning("StreamGobbler " + type, e);
		}
	}
}
