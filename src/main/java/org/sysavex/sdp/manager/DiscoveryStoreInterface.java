package org.sysavex.sdp.manager;

import java.util.Vector;

import org.sysavex.sdp.data.ResourceDescription;

/**
 * Store of resource descriptions used by the discovery manager
 */
public interface DiscoveryStoreInterface {

	/**
	 * Initialise the store
	 */
	public void init();

	/**
	 * Terminate the store
	 */
	public void terminate();

	/**
	 * Returns the id of this store
	 * 
	 * @return store instance id
	 */
	public String getInstanceID();

	/**
	 * Add (or modify) a resource in the store
	 * 
	 * @param userId
	 *            id of the user owning the resource
	 * @param res
	 *            resource description to add
	 * @param timeout
	 *            resource duration in seconds
	 * @param isLocal
	 *            true if this is a local resource
	 * @param checkVersion
	 *            true to update only with a newer version
	 * @return the uid of the resource, null if refused
	 */
	public String addResource(String userId, ResourceDescription res, int timeout, boolean isLocal, boolean checkVersion);

	/**
	 * Returns the stored resources matching at least one of the requests
	 * 
	 * @param requests
	 *            resource descriptions to match
	 * @param timeout
	 *            search duration in seconds
	 * @param isLocalRequest
	 *            true if the request comes from a local service
	 * @return vector of matching resource descriptions
	 */
	public Vector getMatchingResources(ResourceDescription[] requests, int timeout, boolean isLocalRequest);

	/**
	 * Remove the resource with the given uid
	 * 
	 * @param uid
	 *            uid of the resource
	 * @return true if the resource was removed
	 */
	public boolean removeResource(String uid);

	/**
	 * Remove all resources
	 * 
	 * @return true
	 */
	public boolean unregisterAll();

	/**
	 * Remove all resources owned by the given user
	 * 
	 * @param userId
	 *            id of the owner
	 */
	public void unregisterAllOwner(String userId);

	/**
	 * Remove all resources not owned by the given user
	 * 
	 * @param userId
	 *            id of the user whose resources are kept
	 */
	public void unregisterAllFromOthers(String userId);
}
