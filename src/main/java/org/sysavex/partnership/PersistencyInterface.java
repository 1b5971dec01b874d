package org.sysavex.partnership;

import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.partnership.data.ConfigInfo;
import org.sysavex.partnership.data.GroupContainer;
import org.sysavex.partnership.data.GroupItem;
import org.sysavex.partnership.data.GroupMembership;
import org.sysavex.partnership.data.UserProfile;

/**
 * Persistent storage of the partnership objects. The tables returned by the
 * load methods are keyed by oid.
 */
public interface PersistencyInterface
{
	/**
	 * Deletes the given objects
	 */
	public void deleteObjects(Vector groups, Vector items, Vector users, Vector memberships);

	/**
	 * Saves the given objects
	 */
	public void saveObjects(Vector groups, Vector items, Vector users, Vector memberships);

	/**
	 * Deletes every stored object
	 */
	public void deleteAllObjects();

	/**
	 * Loads the manager configuration
	 * 
	 * @return the configuration, or null when none is stored
	 */
	public ConfigInfo loadConfig();

	/**
	 * Saves the manager configuration, replacing the stored one
	 * 
	 * @param cfg the configuration
	 */
	public void saveConfig(ConfigInfo cfg);

	/**
	 * Prepares the storage for use
	 */
	public void initPersistentStorage();

	/**
	 * Deletes a group
	 * 
	 * @param group the group
	 */
	public void deleteGroup(GroupContainer group);

	/**
	 * Deletes a membership
	 * 
	 * @param membership the membership
	 */
	public void deleteMembership(GroupMembership membership);

	/**
	 * Deletes a user profile
	 * 
	 * @param profile the profile
	 */
	public void deleteProfile(UserProfile profile);

	/**
	 * Loads the groups
	 * 
	 * @return oid to GroupContainer
	 */
	public Hashtable loadGroups();

	/**
	 * Loads the memberships
	 * 
	 * @return oid to GroupMembership
	 */
	public Hashtable loadMemberships();

	/**
	 * Loads the user profiles
	 * 
	 * @return oid to UserProfile
	 */
	public Hashtable loadProfiles();

	/**
	 * Saves a group, replacing the one with the same oid
	 * 
	 * @param group the group
	 */
	public void saveGroup(GroupContainer group);

	/**
	 * Saves a membership, replacing the one with the same oid
	 * 
	 * @param membership the membership
	 */
	public void saveMembership(GroupMembership membership);

	/**
	 * Saves a user profile, replacing the one with the same oid
	 * 
	 * @param profile the profile
	 */
	public void saveProfile(UserProfile profile);

	/**
	 * Deletes a root item and its tree
	 * 
	 * @param item the root item
	 */
	public void deleteRootItem(GroupItem item);

	/**
	 * Gets a stored group
	 * 
	 * @param oid the group oid
	 * @return the group, or null
	 */
	public GroupContainer getGroup(String oid);

	/**
	 * Gets a stored user profile
	 * 
	 * @param oid the user oid
	 * @return the profile, or null
	 */
	public UserProfile getUser(String oid);

	/**
	 * Loads the root items
	 * 
	 * @return oid to GroupItem
	 */
	public Hashtable loadRootItems();

	/**
	 * Saves a root item and its tree, replacing the one with the same oid
	 * 
	 * @param item the root item
	 */
	public void saveRootItem(GroupItem item);
}
