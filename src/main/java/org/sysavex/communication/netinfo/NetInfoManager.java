package org.sysavex.communication.netinfo;

import java.util.Vector;

/**
 * Keeps track of the network addresses of the device and notifies registered callbacks of changes.
 */
public interface NetInfoManager {

	/**
	 * Register a callback; it is told at once of the known interfaces.
	 * @param callback the callback
	 * @param id the identifier of the callback
	 */
	public void registerCallback(NetInfoCallback callback, String id);

	/**
	 * Unregister a callback.
	 * @param id the identifier given at registration
	 */
	public void unregisterCallback(String id);

	/**
	 * Activate the network connectivity.
	 */
	public void activateConnectivity();

	/**
	 * Get the known network addresses.
	 * @return a Vector of Strings
	 */
	public Vector getNetworkAdresses();

	/**
	 * Get the broadcast address for a local address.
	 * @param ipAddr the local address
	 * @return the broadcast address
	 */
	public String getBroadcastAddress(String ipAddr);

	/**
	 * Get the broadcast addresses of all interfaces.
	 * @return a Vector of broadcast addresses
	 */
	public Vector getBroadcastAddresses();

	/**
	 * Get the netmask for a local address.
	 * @param localAddr the local address
	 * @return the netmask, e.g. 255.255.255.0
	 */
	public String getNetmask(String localAddr);

}
