package org.sysavex.communication.netinfo;

import java.util.Vector;

/**
 * Platform access to the network addresses of the device.
 */
public interface NetAddressInterface {

	/**
	 * Convert an address from int to dotted form.
	 * @param ipaddr the address
	 * @return the dotted address
	 */
	public String convertToString(int ipaddr);

	/**
	 * Convert an address from dotted form to int.
	 * @param addr the dotted address
	 * @return the address
	 */
	public int convertToInt(String addr);

	/**
	 * Get the addresses of the device.
	 * @return a Vector of NetAddressInfo
	 */
	public Vector getIpAdresses();

	/**
	 * Activate the network interface.
	 */
	public void activateNetworkInterface();

	/**
	 * Get the broadcast address for a local address.
	 * @param ipaddr the local address
	 * @return the broadcast address
	 */
	public String getBroadcastAddress(String ipaddr);

	/**
	 * Get the broadcast addresses of all interfaces.
	 * @return a Vector of broadcast addresses
	 */
	public Vector getBroadcastAddresses();

	/**
	 * Get the netmask for a local address.
	 * @param localAddr the local address
	 * @return the netmask
	 */
	public String getNetmask(String localAddr);

}
