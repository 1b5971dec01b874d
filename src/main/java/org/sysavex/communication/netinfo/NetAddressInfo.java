package org.sysavex.communication.netinfo;

/**
 * A network interface name and one of its addresses.
 */
public class NetAddressInfo {

	// interface name, e.g. "eth0"
	private String name;

	// ip address
	private String ipaddr;

	/**
	 * Create an empty address info.
	 */
	public NetAddressInfo() {
	}

	/**
	 * @return the interface name, e.g. "eth0"
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the interface name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the ip address
	 */
	public String getIpaddr() {
		return ipaddr;
	}

	/**
	 * @param ipaddr the ip address
	 */
	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}

}
