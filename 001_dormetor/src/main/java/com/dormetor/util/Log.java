package com.dormetor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;

/**
 * Class used for logging 
 */
public class Log {

	/**
	 * Standard errors related to data or code
	 */
	public final static int ERROR = 0;

	/**
	 * Standard warnings which can be related to data too
	 */
	public final static int WARNING = 1;

	/**
	 * Messages targeted at user
	 */
	public final static int USER = 2;

	/**
	 * Information to write in log during code execution
	 */
	public final static int LOG = 3;

	/**
	 * Detailed information to write in log during code execution
	 */
	public final static int TRACE = 4;

	/**
	 * Detailed information to write in log when enetering methods
	 */
	public final static int METHOD = 5;

	/**
	 * Indexed by the level constants, so getStringForLevel only accepts 0 to 5.
	 */
	private static String[] ids = new String[]{"[Error]", "[Warning]", "[User]", "[Log]", "[Trace]", "[Entering method]"};


	private static LogObject log;

	static {
		// One shared LogObject serves every static method of Log.
		log = new LogObject("SYSTEM");
	}

	public static LogObject getInstance() {
		return log;
	}

	public static void setHandler(LogHandler h) {
		log.setHandler(h);
	}

	/**
	 * Gets the label corresponding to given level 
	 * @param lvl
	 * @return
	 */
	public static String getStringForLevel(int lvl) {
		return ids[lvl];
	}

	/**
	 * Sets global logging level 
	 * @param value
	 */
	public static void setLevel(int value) {
		log.setLevel(value);
	}

	/**
	 * Adds a log level for given localisation (class, methods?)
	 * @param path
	 * @param value
	 */
	public static void addLevel(String path, int value) {
		log.addLevel(path, value);
	}

	/**
	 * Removes log level settings for given localization
	 * @param path
	 */
	public static void removeLevel(String path) {
		log.removeLevel(path);
	}

	/**
	 * Sets logging levels. If invalid argument, no change will be performed
	 * @param value
	 */
	public static void setLevel(String value) {
		log.setLevel(value);
	}

	public static int getLevel() {
		return log.getLevel();
	}

	/**
	 * Logs an ERROR message
	 * @param str
	 */
	public static void error(String str) {
		log.error(str, null);
	}

	/**
	 * Logs an ERROR message
	 * @param str
	 * @param e
	 */
	public static void error(String str, Throwable e) {
		log.trace(ERROR, str, e);
	}

	/**
	 * Logs a WARNING message
	 * @param str
	 */
	public static void warning(String str) {
		log.warning(str, null);
	}

	/**
	 * Logs a WARNING message
	 * @param str
	 * @param e
	 */
	public static void warning(String str, Throwable e) {
		log.trace(WARNING, str, e);
	}

	/**
	 * Logs a LOG message
	 * @param str
	 */
	public static void log(String str) {
		log.log(str, null);
	}

	/**
	 * Logs a USER message
	 * @param str
	 */
	public static void user(String str) {
		log.user(str, null);
	}

	/**
	 * Logs a LOG message
	 * @param str
	 */
	public static void log(String str, Throwable e) {
		log.trace(LOG, str, e);
	}

	/**
	 * Logs a TRACE message
	 * @param str
	 */
	public static void trace(String str) {
		log.trace(str, null);
	}

	/**
	 * Logs a TRACE message
	 * @param str
	 * @param e
	 */
	public static void trace(String str, Throwable e) {
		log.trace(TRACE, str, e);
	}

	/**
	 * Logs a TRACE message with given level
	 * @param str
	 */
	public static void trace(int level, String str, Throwable e) {
		log.trace(level, str, e);
	}

	/**
	 * Logs a METHOD message
	 * @param str
	 */
	public static void method(String str) {
		log.trace(METHOD, str, null);
	}

	public static void setVerbose(boolean verbose) {
		log.setVerbose(verbose);
	}

	public static boolean isVerbose() {
		return log.isVerbose();
	}

	/**
	 * Logs a throwable (=exception)
	 * @param e
	 */
	synchronized public static void trace(Throwable e) {
		log.trace(TRACE, null, e);
	}


	public static interface LogHandler {
		public void trace(LogObject log, int type, String str, Throwable e);
		public PrintStream getPrintStream();
	}

	public static class DefaultLogHandler implements LogHandler {
		private PrintStream out;

		public DefaultLogHandler() {
			this(System.out);
		}
		
		public PrintStream getPrintStream() { return out; };
		public void setOut(PrintStream out) { this.out = out; };

		public DefaultLogHandler(PrintStream out)  {
			this.out = out;
		}

		public void trace(LogObject log, int type, String str, Throwable e) {
			// Lower numbers are more severe, so a message passes when its type is at most the
			// current level. At USER, the ERROR, WARNING and USER messages print.
			if (type > log.getCurrentLevel())
				return;
			String typeStr = Log.getStringForLevel(type);
			if (log.isVerbose()) {
				out.println("--------------------------------------------");
				Date date = new Date();
				out.println("Date : "+date+" ("+date.getTime()+")");
				out.println("Event type : "+typeStr);
				out.println("Message : "+str);
				if (e != null) {
					out.println("Exception :");
					e.printStackTrace(out);
					// The cause's stack is printed on its own after the main trace.
					if (e.getCause() != null)
						e.getCause().printStackTrace(out);
				}
				out.println("--------------------------------------------");
			}
			else {
				out.println(typeStr+" "+str);
				if (e != null) {
					e.printStackTrace(out);
					if (e.getCause() != null)
						e.getCause().printStackTrace(out);
				}
			}
		}
	}
	
	public static class FileLogHandler implements LogHandler {
		
		private final static int MAX_BUFFER_SIZE = 4000;
		private final static int MAX_FILE_SIZE = 1000000;
		private File file;
		StringBuffer buffer;
		
		public FileLogHandler(String filename) {
			buffer = new StringBuffer();
			// The shutdown hook runs dump once more when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { dump(); } });
		}
		
		public void trace(LogObject log, int type, String str, Throwable e) {
			buffer.append(str);
			// Dumps once more than 4000 characters are buffered.
			if (buffer.length() > MAX_BUFFER_SIZE)
				dump();
		}

		final void dump() {
			System.out.println("sync log to "+file);
			buffer = new StringBuffer(); 
		}
		
		public PrintStream getPrintStream() { return null; };
	}

	/**
	 * Represents a logging point 
	 */
	public static class LogObject {
		private String name;

		String localClassname;
		protected int level;

		protected boolean verbose = false;

		private Hashtable<String, Integer> levels;

		private LogHandler handler;

		public LogObject(String name) {
			this.name = name;
			setHandler(new DefaultLogHandler());
			// The default level is USER, so LOG, TRACE and METHOD messages are dropped until the
			// level is raised.
			setLevel(Log.USER);
			// Holds Log's class name. locateCaller skips stack frames that start with it, which
			// also covers nested classes such as Log$LogObject.
			localClassname = (new Log()).getClass().getName();
		}
		
		public void setHandler(LogHandler handler) {
			this.handler = handler;
		}
		
		public LogHandler getHandler() {
			return this.handler;
		}

		/**
		 * Sets global logging level 
		 * @param value
		 */
		public synchronized void setLevel(int value) {
			// Values outside ERROR to METHOD are ignored and leave the level unchanged.
			switch (value) {
			case ERROR:
			case WARNING:
			case USER:
			case LOG:
			case TRACE:
			case METHOD:
				level = value;
			}
		}

		/**
		 * Adds a log level for given localisation (class, methods?)
		 * @param path
		 * @param value
		 */
		public synchronized void addLevel(String path, int value) {
			if (levels == null)
				levels = new Hashtable<String, Integer>();
			levels.put(path, new Integer(value));
		}

		/**
		 * Removes log level settings for given localization
		 * @param path
		 */
		public synchronized void removeLevel(String path) {
			if (levels != null) {
				levels.remove(path);
				// The map is dropped once empty, so getCurrentLevel returns the global level
				// without building a stack trace.
				if (levels.size() == 0)
					levels = null;
			}
		}

		/**
		 * Sets logging levels. If invalid argument, no change will be performed
		 * @param value
		 */
		public void setLevel(String value) {
			// Names are case-sensitive. Unknown names change nothing, and a null value throws
			// NullPointerException.
			if (value.equals("ERROR")) {
				setLevel(ERROR);
			}
			else if (value.equals("WARNING")) {
				setLevel(WARNING);
			}
			else if (value.equals("LOG")) {
				setLevel(LOG);
			}
			else if (value.equals("TRACE")) {
				setLevel(TRACE);
			}
			else if (value.equals("USER")) {
				setLevel(USER);
			}
			else  if (value.equals("METHOD")) {
				setLevel(METHOD);
			}
		}

		public int getLevel() {
			return level;
		}

		public void setVerbose(boolean verbose) {
			this.verbose = verbose;
		}

		public boolean isVerbose() {
			return verbose;
		}

		/**
		 * Logs an ERROR message
		 * @param str
		 */
		public void error(String str) {
			error(str, null);
		}

		/**
		 * Logs an ERROR message
		 * @param str
		 * @param e
		 */
		public void error(String str, Throwable e) {
			trace(ERROR, str, e);
		}

		/**
		 * Logs a WARNING message
		 * @param str
		 */
		public void warning(String str) {
			warning(str, null);
		}

		/**
		 * Logs a WARNING message
		 * @param str
		 * @param e
		 */
		public void warning(String str, Throwable e) {
			trace(WARNING, str, e);
		}

		/**
		 * Logs a LOG message
		 * @param str
		 */
		public void log(String str) {
			log(str, null);
		}

		/**
		 * Logs a LOG message
		 * @param str
		 */
		public void log(String str, Throwable e) {
			trace(LOG, str, e);
		}

		/**
		 * Logs a USER message
		 * @param str
		 */
		public void user(String str) {
			user(str, null);
		}

		/**
		 * Logs a USER message
		 * @param str
		 */
		public void user(String str, Throwable e) {
			trace(USER, str, e);
		}

		/**
		 * Logs a TRACE message
		 * @param str
		 */
		public void trace(String str) {
			trace(str, null);
		}

		/**
		 * Logs a TRACE message
		 * @param str
		 * @param e
		 */
		public void trace(String str, Throwable e) {
			trace(TRACE, str, e);
		}


		/**
		 * Logs a METHOD message
		 * @param str
		 */
		public void method(String str) {
			trace(METHOD, str, null);
		}

		/**
		 * Logs a throwable (=exception)
		 * @param e
		 */
		public void trace(Throwable e) {
			trace(TRACE, null, e);
		}

		protected synchronized void trace(int type, String str, Throwable e) {
			// Nothing is logged when there is neither text nor exception.
			if (str == null && e == null)
				return;
			if (str == null)
				str = e.getMessage(); // use exception msg as line

			if (handler != null)
				handler.trace(this, type, str, e);
		}

		/**
		 * The caller's location, e.g. "com.x.Foo.bar", is tried first, then "com.x.Foo", "com.x"
		 * and "com" until one has a level; otherwise the global level applies. So
		 * addLevel("com.x", TRACE) covers every class under com.x.
		 */
		private int getCurrentLevel() {
			if (levels == null)
				return level;
			String where = locateCaller();
			if (where == null)
				return level;
			while (where.length() > 0) {
				boolean found = levels.containsKey(where);
				if (found) {
					return levels.get(where).intValue();
				}
				int index = where.lastIndexOf(".");
				if (index == -1)
					where = "";
				else
					where = where.substring(0, index);
			}
			
			return level;
		}
		
		/**
		 * Prints a fresh stack trace and takes the first "at" frame outside java.lang and the Log
		 * classes. Returns null if none is found.
		 */
		private String locateCaller() {
			Exception e = new Exception();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			BufferedReader r = new BufferedReader(new StringReader(sw.toString()));
			String line = null;
			String where = null;
			try {
				while ((line = r.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("at ")) {
						line = line.substring(3);
						if (line.startsWith("java.lang") || line.startsWith(localClassname))
							continue; // skip frames of the logging classes themselves
						where = line;
						break;
					}
				}
			}
			catch (Exception localex) {
			}
	
			if (where != null) {
				where = where.substring(0, where.indexOf("("));
				where = where.replace('/', '.');
			}
			return where;
		}
		
		public String getName() {
			return name;
		}

	}
}
