package org.sysavex.utils;

/**
 * Sysavex internal logger interface
 */

public interface IbiLoggerInterface {
	/**
	 * Write debugging output via a debug call
	 * @param message Message to display
	 */
	public void debug(Object message);

	/**
	 * Write output via an error call
	 * @param message Message to display
	 */

	public void error(Object message);
	/**
	 * Write output via a fatal call
	 * @param message Message to display
	 */
	public void fatal(Object message);

	/**
	 * Returns current level
	 * @return Current level
	 */
	public int getCurrentLevel();

	/**
	 * Write output via an info call
	 * @param message Message to display
	 */
	public void info(Object message);
	/**
	 * Changes logging level
	 * @param currentLevel New level
	 */
	void setCurrentLevel(int currentLevel);

	/**
	 * Write debugging output via a trace call
	 * @param message Message to display
	 */
	public void trace(Object message);

	/**
	 * Write output via a warn call
	 * @param message Message to display
	 */
	public void warn(Object message);
	/**
	 * Initialize logger
	 * @param loggerName Log name
	 */

	public void init(String loggerName);

	/**
	 * Returns full log output
	 * @return Output string
	 */
	public String getLogOutput();
}
