package org.sysavex.sdp.naming;

import java.util.Vector;

/**
 * Resolution information of an IBIURL: its addresses, ports and proxy
 */
public class ResolvInfo {

	/** resolved IBIURL string */
	private String ibiurlStr = "";

	/** IP addresses (Strings) */
	private Vector ipaddresses = new Vector();

	/** TCP port */
	private int port;

	/** UDP port */
	private int udpPort;

	/** proxy address */
	private String proxyAddress = "";

	/** registration duration in seconds */
	private int timeout;

	/** version of the information */
	private long version;

	/**
	 * Create empty resolution information
	 */
	public ResolvInfo() {
	}

	/**
	 * Returns the IBIURL string
	 * 
	 * @return IBIURL string
	 */
	public String getIbiurlStr() {
		return ibiurlStr;
	}

	/**
	 * Set the IBIURL string
	 * 
	 * @param ibiurlStr
	 *            IBIURL string
	 */
	public void setIbiurlStr(String ibiurlStr) {
		this.ibiurlStr = ibiurlStr;
	}

	/**
	 * Returns the IP addresses
	 * 
	 * @return vector of addresses (Strings)
	 */
	public Vector getIpaddresses() {
		return ipaddresses;
	}

	/**
	 * Set the IP addresses
	 * 
	 * @param ipaddresses
	 *            vector of addresses (Strings)
	 */
	public void setIpaddresses(Vector ipaddresses) {
		this.ipaddresses = ipaddresses;
	}

	/**
	 * Returns the TCP port
	 * 
	 * @return TCP port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Set the TCP port
	 * 
	 * @param port
	 *            TCP port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns the UDP port
	 * 
	 * @return UDP port
	 */
	public int getUdpPort() {
		return udpPort;
	}

	/**
	 * Set the UDP port
	 * 
	 * @param udpPort
	 *            UDP port
	 */
	public void setUdpPort(int udpPort) {
		this.udpPort = udpPort;
	}

	/**
	 * Returns the proxy address
	 * 
	 * @return proxy address
	 */
	public String getProxyAddress() {
		return proxyAddress;
	}

	/**
	 * Set the proxy address
	 * 
	 * @param proxyAddress
	 *            proxy address
	 */
	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	/**
	 * Returns the registration duration
	 * 
	 * @return duration in seconds
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Set the registration duration
	 * 
	 * @param timeout
	 *            duration in seconds
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns the version of the information
	 * 
	 * @return version
	 */
	public long getVersion() {
		return version;
	}

	/**
	 * Set the version of the information
	 * 
	 * @param version
	 *            version
	 */
	public void setVersion(long version) {
		this.version = version;
	}
}
