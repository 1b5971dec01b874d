package org.sysavex.sdp.manager;

import java.io.IOException;
import java.util.Vector;

import org.sysavex.sdp.data.ResourceDescription;

/**
 * Network client of the discovery manager (local network or remote
 * repository)
 */
public interface DiscoverNetworkInterface {

	/**
	 * Initialise the client
	 */
	public void init();

	/**
	 * Terminate the client
	 */
	public void terminate();

	/**
	 * Discover the resources matching the request
	 * 
	 * @param storeID
	 *            id of the store to search
	 * @param request
	 *            resource description to match
	 * @param timeout
	 *            search duration in seconds
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResource(String storeID, ResourceDescription request, int timeout) throws IOException;

	/**
	 * Discover the resources matching at least one of the requests
	 * 
	 * @param storeID
	 *            id of the store to search
	 * @param requests
	 *            resource descriptions to match
	 * @param timeout
	 *            search duration in seconds
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResource(String storeID, ResourceDescription[] requests, int timeout) throws IOException;

	/**
	 * Discover the resources matching the request, stopping as soon as
	 * enough results are found
	 * 
	 * @param storeID
	 *            id of the store to search
	 * @param request
	 *            resource description to match
	 * @param minResults
	 *            minimum number of results
	 * @param timeout
	 *            maximum search duration in seconds
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResource(String storeID, ResourceDescription request, int minResults, int timeout) throws IOException;

	/**
	 * Discover the resources matching at least one of the requests, stopping
	 * as soon as enough results are found
	 * 
	 * @param storeID
	 *            id of the store to search
	 * @param requests
	 *            resource descriptions to match
	 * @param minResults
	 *            minimum number of results
	 * @param timeout
	 *            maximum search duration in seconds
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResource(String storeID, ResourceDescription[] requests, int minResults, int timeout) throws IOException;

	/**
	 * Register a resource
	 * 
	 * @param storeID
	 *            id of the target store
	 * @param res
	 *            resource description to register
	 * @param timeout
	 *            resource duration in seconds
	 * @param checkVersion
	 *            true to update only with a newer version
	 * @return the uid of the registered resource
	 * @throws IOException
	 */
	public String registerResource(String storeID, ResourceDescription res, int timeout, boolean checkVersion) throws IOException;

	/**
	 * Unregister all resources of the current user
	 * 
	 * @param storeID
	 *            id of the target store
	 * @throws IOException
	 */
	public void unregisterAll(String storeID) throws IOException;

	/**
	 * Unregister the resource with the given uid
	 * 
	 * @param storeID
	 *            id of the target store
	 * @param uid
	 *            uid of the resource
	 * @return true if the resource was unregistered
	 * @throws IOException
	 */
	public boolean unregisterResource(String storeID, String uid) throws IOException;

	/**
	 * Set the address of the remote repository
	 * 
	 * @param repositoryAddress
	 *            repository address
	 * @throws IOException
	 */
	public void setRemoteRepository(String repositoryAddress) throws IOException;
}
