package org.sysavex.communication.netinfo;

/**
 * Notified by the network information manager of interface changes.
 */
public interface NetInfoCallback {

	/**
	 * Called when an interface comes up.
	 * @param name the interface name
	 * @param ip the interface address
	 */
	public void interfaceUp(String name, String ip);

	/**
	 * Called when an interface goes down.
	 * @param name the interface name
	 */
	public void interfaceDown(String name);

	/**
	 * Called when the address of an interface changes.
	 * @param name the interface name
	 * @param ip the new address
	 */
	public void interfaceChange(String name, String ip);

}
