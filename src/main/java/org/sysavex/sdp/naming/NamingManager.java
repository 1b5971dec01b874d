package org.sysavex.sdp.naming;

import java.util.Vector;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.exceptions.MalformedIbiurlException;

/**
 * Manager for IBIURL registration and resolution
 */
public interface NamingManager {

	/**
	 * Resolve the IBIURL without using the cache
	 * 
	 * @param ibiurlStr
	 *            IBIURL string to resolve
	 * @param timeout
	 *            resolution timeout in seconds
	 * @return the resolution information, null if not found
	 * @throws MalformedIbiurlException
	 */
	public ResolvInfo forceUpdate(String ibiurlStr, int timeout) throws MalformedIbiurlException;

	/**
	 * Register once the addresses of the given IBIURL
	 * 
	 * @param ibi
	 *            IBIURL to register
	 * @param addrs
	 *            vector of addresses (Strings)
	 * @param port
	 *            TCP port
	 * @param udpPort
	 *            UDP port
	 * @param proxyAddress
	 *            proxy address
	 * @param timeout
	 *            registration duration in seconds
	 * @return true if the registration succeeded
	 * @throws MalformedIbiurlException
	 * @throws InvalidParameterException
	 */
	public boolean registerDestinationSingle(IBIURL ibi, Vector addrs, int port, int udpPort, String proxyAddress, int timeout) throws MalformedIbiurlException, InvalidParameterException;

	/**
	 * Register the addresses of the given IBIURL and keep them registered
	 * until unregisterDestination is called
	 * 
	 * @param ibi
	 *            IBIURL to register
	 * @param addrs
	 *            vector of addresses (Strings)
	 * @param port
	 *            TCP port
	 * @param udpPort
	 *            UDP port
	 * @param proxyAddress
	 *            proxy address
	 * @return true if the registration succeeded
	 * @throws MalformedIbiurlException
	 * @throws InvalidParameterException
	 */
	public boolean registerMappingLoop(IBIURL ibi, Vector addrs, int port, int udpPort, String proxyAddress) throws MalformedIbiurlException, InvalidParameterException;

	/**
	 * Unregister the given IBIURL
	 * 
	 * @param ibi
	 *            IBIURL to unregister
	 * @return true if the IBIURL was unregistered
	 * @throws MalformedIbiurlException
	 */
	public boolean unregisterDestination(IBIURL ibi) throws MalformedIbiurlException;

	/**
	 * Resolve the given IBIURL
	 * 
	 * @param ibi
	 *            IBIURL to resolve
	 * @param timeout
	 *            resolution timeout in seconds
	 * @param useCache
	 *            true to use the cached entries
	 * @return the resolution information, null if not found
	 * @throws MalformedIbiurlException
	 */
	public ResolvInfo solveDestination(IBIURL ibi, int timeout, boolean useCache) throws MalformedIbiurlException;

	/**
	 * Resolve the given IBIURL with the default timeout
	 * 
	 * @param ibiurl
	 *            IBIURL to resolve
	 * @return the resolution information, null if not found
	 * @throws MalformedIbiurlException
	 */
	public ResolvInfo solveDestination(IBIURL ibiurl) throws MalformedIbiurlException;

	/**
	 * Resolve all the destinations matching the given IBIURL
	 * 
	 * @param ibiurl
	 *            IBIURL to resolve
	 * @param timeout
	 *            resolution timeout in seconds
	 * @param useCache
	 *            true to use the cached entries
	 * @return vector of ResolvInfo
	 * @throws MalformedIbiurlException
	 */
	public Vector solveMultipleDestinations(IBIURL ibiurl, int timeout, boolean useCache) throws MalformedIbiurlException;

	/**
	 * Resolve all the destinations matching one of the given IBIURLs
	 * 
	 * @param ibiurls
	 *            IBIURLs to resolve
	 * @param timeout
	 *            resolution timeout in seconds
	 * @param useCache
	 *            true to use the cached entries
	 * @return vector of ResolvInfo
	 * @throws MalformedIbiurlException
	 */
	public Vector solveMultipleDestinations(IBIURL[] ibiurls, int timeout, boolean useCache) throws MalformedIbiurlException;

	/**
	 * Set the address of the remote registration server
	 * 
	 * @param repositoryAddress
	 *            repository address
	 * @return true if the address was set
	 */
	public boolean setRemoteRepository(String repositoryAddress);

	/**
	 * Set the authentication parameters to log on the remote registration
	 * server
	 * 
	 * @param userLogin
	 *            user login
	 * @param userPassword
	 *            user password
	 */
	public void setAuthenticationLoginPassword(String userLogin, String userPassword);
}
