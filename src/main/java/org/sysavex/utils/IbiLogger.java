package org.sysavex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Logger kept in Log.LOGGERS under its name. Levels come from log.properties, and output goes to
 * the console and a shared memory buffer, as the Log flags allow.
 */
public class IbiLogger implements IbiLoggerInterface
{
	static private Properties properties=null;
	static private File currentPropFile=null;
	static private String logFilename=null;

	private static long initTime			=	0;
	private String currentLogger	=	"";
	private int currentLevel	=	Log.DEFAULT_LEVEL;
	private String className;

	/**
	 * Static state is set up by the first instance only. Later instances reuse currentPropFile,
	 * initTime and logFilename.
	 */
	public IbiLogger() {
		if (currentPropFile == null)
		{
			File propFile = null;

			if (propFile == null)
			{
				try
				{
					// Deleting the current-levels file lets init append this run's levels to an
					// empty file.
					propFile = new File("/log.properties_current");
					boolean ok = propFile.delete();
					if (ok)
						currentPropFile = new File("/log.properties_current");
					// A folder that cannot be written leaves propFile null, so the next place is
					// tried. The last place is kept even then, and its writes fail silently.
					if (!propFile.getParentFile().canWrite()) propFile = null;
				}
				catch (Exception ex)
				{
					propFile = null;
				}
			}

			if (propFile == null)
			{
				try
				{
					propFile = new File("/sdcard/log.properties_current");
					boolean ok = propFile.delete();
					if (ok)
						currentPropFile = new File("/sdcard/log.properties_current");
					// A folder that cannot be written leaves propFile null, so the next place is
					// tried. The last place is kept even then, and its writes fail silently.
					if (!propFile.getParentFile().canWrite()) propFile = null;
				}
				catch (Exception ex)
				{
					propFile = null;
				}
			}

			if (propFile == null)
			{
				try
				{
					propFile = new File("/conf/log.properties_current");
					boolean ok = propFile.delete();
					if (ok)
						currentPropFile = new File("/conf/log.properties_current");
				}
				catch (Exception ex)
				{
					propFile = null;
				}
			}

			currentPropFile = propFile;
			initTime	=	System.currentTimeMillis();
		}

		if (logFilename == null)
		{
			// Named after the time of first construction and kept in the folder of the levels file,
			// for example /sysavexLog_9_05_07_123.txt.
			logFilename = new File(currentPropFile.getParentFile(), "sysavexLog_" + currentTimeString("H_mm_ss_SSS") + ".txt").getPath();
		}
	}

	/**
	 * Initialize logger
	 * @param loggerName Log name
	 */
	public void init(String loggerName)
	{
		// Only the first logger under a name is set up. Later calls return without change.
		if (Log.LOGGERS.containsKey(loggerName))
			return;

		Log.LOGGERS.put(loggerName, this);

		currentLogger	=	loggerName;
		// The part after the last dot: org.sysavex.utils.Log gives Log, and a name without dots
		// stays whole.
		className	= new String(currentLogger.substring(currentLogger.lastIndexOf('.')+1));

		// Loaded once for all loggers, and the first readable file wins. If none loads, every
		// logger keeps DEFAULT_LEVEL.
		if (properties == null)
		{
			properties = new Properties();

			// try to load from the log.properties files at various locations

			try {
				properties.load(new FileInputStream("log.properties"));
			}
			catch (IOException ex) {
				try {
					properties.load(new FileInputStream("conf/log.properties"));
				}
				catch (IOException ex2) {
					try {
						properties.load(new FileInputStream("/log.properties"));
					}
					catch (IOException ex3) {
						try {
							properties.load(new FileInputStream("/conf/log.properties"));
						}
						catch (IOException ex4) {
							try {
								properties.load(new FileInputStream("/sdcard/log.properties"));
							}
							catch (IOException ex5) {
								try {
									properties.load(new FileInputStream("/sdcard/conf/log.properties"));
								}
								catch (IOException _ex) {
								}
							}
						}
					}
				}
			}
		}

		// The key is the full logger name and the value must match a level name exactly, for
		// example org.sysavex.utils.Log=WARN. Other values keep the current level.
		String loglevel=properties.getProperty(currentLogger);
		if (loglevel!=null)
		{
			if (loglevel.equals("TRACE")) currentLevel=Log.TRACE;
			if (loglevel.equals("DEBUG")) currentLevel=Log.DEBUG;
			if (loglevel.equals("INFO")) currentLevel=Log.INFO;
			if (loglevel.equals("WARN")) currentLevel=Log.WARN;
			if (loglevel.equals("ERROR")) currentLevel=Log.ERROR;
			if (loglevel.equals("FATAL")) currentLevel=Log.FATAL;
		}

		// Records the level in effect as one name=LEVEL line per logger.
		String proStr = "";
		switch(currentLevel)
		{
			case Log.TRACE : proStr = loggerName + "=" + "TRACE"; break;
			case Log.DEBUG : proStr = loggerName + "=" + "DEBUG"; break;
			case Log.INFO : proStr = loggerName + "=" + "INFO"; break;
			case Log.WARN : proStr = loggerName + "=" + "WARN"; break;
			case Log.ERROR : proStr = loggerName + "=" + "ERROR"; break;
			case Log.FATAL : proStr = loggerName + "=" + "FATAL"; break;
		}

		if (Log.FILE_OUTPUT)
		{
			boolean doAppend=true;
			appendLine(currentPropFile, proStr, doAppend);
		}
	}

	/**
	 * Writes a line to the file; a file that cannot be written is passed over silently.
	 */
	private static void appendLine(File file, String line, boolean doAppend)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(file, doAppend);
			fos.write(line.getBytes());
			fos.write('\n');
			fos.flush();
			fos.close();
		}
		catch (java.io.FileNotFoundException e)
		{
		}
		catch (java.io.IOException e)
		{
		}
	}

	protected void display(Object message, int level)
	{
		boolean doAppend=true;

		// Shown only at or above the level: with INFO (2), debug (1) is dropped and warn (3)
		// shown.
		if (currentLevel<=level)
		{
			String str=createMessage(message, level);

			if (Log.CONSOLE_OUTPUT) System.out.println(str);

			if (Log.FILE_OUTPUT)
			{
				appendLine(new File(logFilename), str, doAppend);
			}

			if (Log.MEMORY_OUTPUT)
			{
				storeDebugMessage(str);
			}
		}
	}

	static Vector<String> memoryLog = new Vector<String>();

	private void storeDebugMessage(String str)
	{
		// Removes the oldest entries before adding, so the buffer holds at most 1001 lines.
		while (memoryLog.size() > 1000)
			memoryLog.remove(0);

		memoryLog.add(str + "\n");
	}

    protected String createMessage(Object message,int level)
    {
    	long currentTime = System.currentTimeMillis();
        long threadId=0;

        // Frame 3 is the code that called debug, info and the rest, after createMessage, display
        // and the level method. Calling display or createMessage directly shifts it.
        String methodName = (new Exception()).getStackTrace()[3].getMethodName();
        // Fields separated by '|': start time in ms, clock time, thread id (always 0), level,
        // class, method, message.
        return  initTime + "|" + givenTimeString(currentTime, "H:mm:ss")+"|"+threadId+"|"+Log.LEVEL_STR[level]+"|"+className+"|"+methodName+"|"+message;
    }

	/**
	 * Returns full log output
	 * @return Output string
	 */
	public String getLogOutput()
	{
    StringBuffer strings = new StringBuffer();

    // memoryLog is static, so the output holds every logger's messages.
    for (String str : memoryLog)
    	strings.append(str);

    return strings.toString();
	}

	/**
	 * Write debugging output via a debug call
	 * @param message Message to display
	 */
	public void debug(Object message)
	{
		display(message, Log.DEBUG);
	}

	/**
	 * Write output via an error call
	 * @param message Message to display
	 */
	public void error(Object message)
	{
		display(message,Log.ERROR);
	}

	/**
	 * Write output via a fatal call
	 * @param message Message to display
	 */
	public void fatal(Object message)
	{
		display(message, Log.FATAL);
	}

	/**
	 * Write output via an info call
	 * @param message Message to display
	 */
	public void info(Object message)
	{
		display(message,Log.INFO);
	}

	/**
	 * Write debugging output via a trace call
	 * @param message Message to display
	 */
	public void trace(Object message)
	{
		display(message, Log.TRACE);
	}

	/**
	 * Write output via a warn call
	 * @param message Message to display
	 */
	public void warn(Object message)
	{
		display(message,Log.WARN);
	}

	/**
	 * Returns current level
	 * @return Current level
	 */
	public int getCurrentLevel()
	{
		return currentLevel;
	}

	/**
	 * Changes logging level
	 * @param currentLevel New level
	 */
	public void setCurrentLevel(int currentLevel) {
		// The name=LEVEL line already written by init is not updated.
		this.currentLevel = currentLevel;
	}

	private static String currentTimeString(String DateFormat)
	{
	        Calendar cal = Calendar.getInstance();
	        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat);

	        return sdf.format(cal.getTime());
	}

	private static String givenTimeString(long time, String strDateFormat)
	{
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
		return sdf.format(date) ;
	}
}
