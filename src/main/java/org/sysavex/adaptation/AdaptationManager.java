package org.sysavex.adaptation;

/**
 * Runs queued adaptation actions until each one succeeds.
 */
public interface AdaptationManager {

	/**
	 * Queue an action; it is retried until it reports success.
	 * @param action the action to add
	 */
	public void addAction(AdaptationAction action);

}
