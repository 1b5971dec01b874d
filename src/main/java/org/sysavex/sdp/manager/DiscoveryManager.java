package org.sysavex.sdp.manager;

import java.io.IOException;
import java.util.Vector;

import org.sysavex.sdp.data.ResourceDescription;

/**
 * Service discovery manager: discovers, registers and unregisters resource
 * descriptions in the user store, on the local network and on the remote
 * repository. A scope is a bit mask: 1 local network, 2 remote repository,
 * 4 local store.
 */
public interface DiscoveryManager {

	/**
	 * Discover the resources matching the request with the default scope
	 * 
	 * @param request
	 *            resource description to match
	 * @param timeout
	 *            search duration in seconds (bounded between 1 and 60)
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResource(ResourceDescription request, int timeout) throws IOException;

	/**
	 * Discover the resources matching the request in the given scope
	 * 
	 * @param request
	 *            resource description to match
	 * @param timeout
	 *            search duration in seconds (bounded between 1 and 60)
	 * @param scope
	 *            scope bit mask
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResource(ResourceDescription request, int timeout, int scope) throws IOException;

	/**
	 * Discover the resources matching at least one of the requests with the
	 * default scope
	 * 
	 * @param request
	 *            resource descriptions to match
	 * @param timeout
	 *            search duration in seconds (bounded between 1 and 60)
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResource(ResourceDescription[] request, int timeout) throws IOException;

	/**
	 * Discover the resources matching at least one of the requests in the
	 * given scope
	 * 
	 * @param request
	 *            resource descriptions to match
	 * @param timeout
	 *            search duration in seconds (bounded between 1 and 60)
	 * @param scope
	 *            scope bit mask
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResource(ResourceDescription[] request, int timeout, int scope) throws IOException;

	/**
	 * Discover the resources matching the request with the default scope,
	 * stopping as soon as enough results are found
	 * 
	 * @param request
	 *            resource description to match
	 * @param minResults
	 *            minimum number of results to return
	 * @param timeout
	 *            maximum search duration in seconds
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResourceWithMinResult(ResourceDescription request, int minResults, int timeout) throws IOException;

	/**
	 * Discover the resources matching at least one of the requests with the
	 * default scope, stopping as soon as enough results are found
	 * 
	 * @param request
	 *            resource descriptions to match
	 * @param minResults
	 *            minimum number of results to return
	 * @param timeout
	 *            maximum search duration in seconds
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResourceWithMinResult(ResourceDescription[] request, int minResults, int timeout) throws IOException;

	/**
	 * Discover the resources matching the request in the given scope,
	 * stopping as soon as enough results are found
	 * 
	 * @param request
	 *            resource description to match
	 * @param minResults
	 *            minimum number of results to return
	 * @param timeout
	 *            maximum search duration in seconds
	 * @param scope
	 *            scope bit mask
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResourceWithMinResult(ResourceDescription request, int minResults, int timeout, int scope) throws IOException;

	/**
	 * Discover the resources matching at least one of the requests in the
	 * given scope, stopping as soon as enough results are found
	 * 
	 * @param request
	 *            resource descriptions to match
	 * @param minResults
	 *            minimum number of results to return
	 * @param timeout
	 *            maximum search duration in seconds
	 * @param scope
	 *            scope bit mask
	 * @return vector of matching resource descriptions
	 * @throws IOException
	 */
	public Vector discoverResourceWithMinResult(ResourceDescription[] request, int minResults, int timeout, int scope) throws IOException;

	/**
	 * Register a new resource that can be used by other nodes
	 * 
	 * @param userres
	 *            resource description to register
	 * @param timeout
	 *            resource duration in seconds
	 * @param scope
	 *            scope bit mask
	 * @return the uid of the resource, null if the registration failed
	 * @throws IOException
	 */
	public String registerResource(ResourceDescription userres, int timeout, int scope) throws IOException;

	/**
	 * Update a registered resource; its version is incremented
	 * 
	 * @param newRes
	 *            new resource description
	 * @param timeout
	 *            resource duration in seconds
	 * @param scope
	 *            scope bit mask
	 * @return the uid of the resource, null if the update failed
	 * @throws IOException
	 */
	public String updateResource(ResourceDescription newRes, int timeout, int scope) throws IOException;

	/**
	 * Unregister the resource with the given uid
	 * 
	 * @param uid
	 *            uid of the resource
	 * @param scope
	 *            scope bit mask
	 * @return true if at least one scope unregistered the resource
	 * @throws IOException
	 */
	public boolean unregisterResource(String uid, int scope) throws IOException;

	/**
	 * Unregister all resources of the current user
	 * 
	 * @param scope
	 *            scope bit mask
	 * @throws IOException
	 */
	public void unregisterAllPersonal(int scope) throws IOException;

	/**
	 * Remove all records from the user store
	 */
	public void unregisterAllLocal();

	/**
	 * Remove from the user store all resources of users other than the
	 * current one
	 * 
	 * @throws IOException
	 */
	public void unregisterAllLocalFromOthers() throws IOException;

	/**
	 * Remove from the user store all resources of the given owner
	 * 
	 * @param owner
	 *            owner of the resources
	 * @throws IOException
	 */
	public void unregisterAllLocalFromUser(String owner) throws IOException;

	/**
	 * Generate a new unique resource id
	 * 
	 * @return a new uid
	 */
	public String newUid();
}
