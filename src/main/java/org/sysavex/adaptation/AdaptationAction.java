package org.sysavex.adaptation;

/**
 * An action run by the adaptation manager.
 */
public interface AdaptationAction {

	/**
	 * Execute the action. Called every 5 s while adaptation is enabled.
	 * @return true if the action is done and can be dequeued, false to retry later
	 */
	public boolean execute();

}
