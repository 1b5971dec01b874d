package org.sysavex.broker.common;

import java.util.Hashtable;

import org.sysavex.filemanager.FileManager;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.ServletConnection;

/**
 * <p>
 * Title: Class BrokerManagerImpl
 * </p>
 * 
 * <p>Description: One broker connection per broker name, sending its requests to the broker's servlet</p>
 * 
 */

public class BrokerManagerImpl extends ServletConnection implements BrokerManager {

	private static final IbiLoggerInterface LOG = Log.getLog(BrokerManagerImpl.class.getName());

	/* Broker address given to the instances created from now on */
	private static String defaultBrokerAddress = null;
	/* Proxy address of the platform (stored only) */
	private static String defaultProxyAddress = null;
	/* Device ID of the platform (stored only) */
	private static String defaultDeviceID = null;
	/* Instances by broker name ("" for a null name) */
	private static Hashtable instances = new Hashtable();

	/* File manager of the platform (kept, unused) */
	private FileManager fileManager;


	/**
	 * Build a broker connection on the default broker address
	 * 
	 * @param fm the file manager of the platform
	 */
	private BrokerManagerImpl(FileManager fm) {
		super(defaultBrokerAddress);
		this.fileManager = fm;
	}


	/**
	 * Set the broker address used by the instances created afterwards
	 * 
	 * @param address the broker's servlet URL
	 */
	public static void setDefaultBrokerAddress(String address) {
		defaultBrokerAddress = address;
	}


	/**
	 * Set the default proxy address
	 * 
	 * @param address the proxy address
	 */
	public static void setDefaultProxyAddress(String address) {
		defaultProxyAddress = address;
	}


	/**
	 * Set the default device ID
	 * 
	 * @param deviceId the device ID
	 */
	public static void setDefaultDeviceID(String deviceId) {
		defaultDeviceID = deviceId;
	}


	/**
	 * Get the broker manager related to the given name, creating it if needed
	 * 
	 * @param fm the file manager of the platform
	 * @param brokerName the broker name (null for the default one)
	 * @return the broker manager related to the name
	 */
	public static synchronized BrokerManager getInstance(FileManager fm, String brokerName) {
		// Hashtable refuses null keys, so a null name shares the entry of "".
		String key = (brokerName == null) ? "" : brokerName;
		BrokerManagerImpl instance = (BrokerManagerImpl) instances.get(key);
		if (instance == null) {
			instance = new BrokerManagerImpl(fm);
			instances.put(key, instance);
			if (Log.DEBUG_MODE) LOG.debug("New broker manager \"" + key + "\" on " + defaultBrokerAddress);
		}
		return instance;
	}


	/**
	 * Drop all the broker managers
	 */
	public static synchronized void terminateInstance() {
		instances.clear();
	}


	/**
	 * Get the status of the broker
	 * 
	 * @return zero if the broker address is set, -1 otherwise
	 */
	public int getBrokerStatus() {
		if ((servletURL != null) && (servletURL.length() > 0)) return 0;
		return -1;
	}


	/**
	 * Get the address of the broker
	 * 
	 * @return the broker's servlet URL
	 */
	public String getBrokerAddress() {
		return servletURL;
	}

}
