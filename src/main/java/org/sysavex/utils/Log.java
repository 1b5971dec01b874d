package org.sysavex.utils;

import java.util.Hashtable;

/**
 *
 * Set of constants for the use of loggers
 *
 */
public final class Log
{
	/**
	 * Global switches read by IbiLogger as it logs and by ServletConnection, so a change affects
	 * every logger at once.
	 */
	public static boolean DEBUG_MODE 		=	false;
	public static boolean CONSOLE_OUTPUT	=	true;
	public static boolean FILE_OUTPUT		=	true;
	public static boolean MEMORY_OUTPUT		=	true;


    // the levels
	/**
	 * defines constants for the trace level
	 */
    public final static int TRACE = 0;
    /**
	 * defines constants for the debug level
	 */
    public final static int DEBUG = 1;
    /**
	 * defines constants for the info level
	 */
    public final static int INFO = 2;
    /**
	 * defines constants for the warn level
	 */
    public final static int WARN = 3;
    /**
	 * defines constants for the error level
	 */
    public final static int ERROR = 4;
    /**
	 * defines constants for the fatal level
	 */
    public final static int FATAL = 5;
    /**
	 * defines constants for the default level
	 */
    public final static int DEFAULT_LEVEL = DEBUG;
    /**
	 * defines the pretty printed names relative to each level.
	 */
    public final static String[] LEVEL_STR = {"TRACE", "DEBUG", "INFO ", "WARN ", "ERROR", "FATAL"};
    /**
	 * defines the values of each level.
	 */
    public final static int[] LEVEL_VALUES =
	{
		TRACE,
		DEBUG,
		INFO,
		WARN,
		ERROR,
		FATAL
	};
    /**
     * IbiLogger.init adds itself here, so getLog's put stores the same object again.
     */
    public static final Hashtable LOGGERS = new Hashtable();
    private Log(){}


	// get a logger, creating it if needed
	public static IbiLoggerInterface getLog(String name)
	{
		// Lookup and creation run under one lock, so concurrent callers with one name get one
		// logger.
		synchronized (LOGGERS)
	    {
			try
			{
				Object existedLogger = LOGGERS.get(name);
				if (existedLogger!=null) return (IbiLoggerInterface)existedLogger;
				else
				{
					// Any failure in loading or init ends in a null return.
					IbiLoggerInterface newLog = (IbiLoggerInterface)java.lang.Class.forName("org.sysavex.utils.IbiLogger").newInstance();
					newLog.init(name);
					LOGGERS.put(name, newLog);
					return newLog;
				}
			}
			catch (Exception ex)
			{
			}

			return null;
	    }
	}
}
