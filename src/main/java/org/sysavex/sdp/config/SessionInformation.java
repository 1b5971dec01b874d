package org.sysavex.sdp.config;

/**
 * Information kept by SessionContext on one session
 */
public class SessionInformation {

	/** session id */
	private String sessionID;

	/** last access time in ms */
	private long lastTimestamp;

	/** idle time after which the session is stale, in ms */
	private long staleTimeout;

	/**
	 * Create a session accessed now, with the default session duration
	 */
	public SessionInformation() {
		lastTimestamp = System.currentTimeMillis();
		staleTimeout = SessionContext.DEFAULT_SESSION_DURATION;
	}

	/**
	 * Returns the session id
	 * 
	 * @return session id
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Set the session id
	 * 
	 * @param sessionID
	 *            session id
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * Returns the last access time
	 * 
	 * @return last access time in ms
	 */
	public long getLastTimestamp() {
		return lastTimestamp;
	}

	/**
	 * Set the last access time
	 * 
	 * @param ms
	 *            last access time in ms
	 */
	public void setLastTimestamp(long ms) {
		this.lastTimestamp = ms;
	}

	/**
	 * Returns the idle time after which the session is stale
	 * 
	 * @return stale timeout in ms
	 */
	public long getStaleTimeout() {
		return staleTimeout;
	}
}
