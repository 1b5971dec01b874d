package org.sysavex.broker.common;

/**
 * <p>
 * Title: Interface BrokerManager
 * </p>
 * 
 * <p>Description: Access to a broker of the platform</p>
 * 
 */

public interface BrokerManager {

	/**
	 * Get the status of the broker
	 * 
	 * @return zero if the broker can be used, a negative number otherwise
	 */
	int getBrokerStatus();

	/**
	 * Get the address of the broker
	 * 
	 * @return the broker's servlet URL
	 */
	String getBrokerAddress();

}
