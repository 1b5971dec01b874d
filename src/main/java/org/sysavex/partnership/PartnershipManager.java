package org.sysavex.partnership;

import java.util.Vector;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.partnership.data.Address;
import org.sysavex.partnership.data.Company;
import org.sysavex.partnership.data.Device;
import org.sysavex.partnership.data.Filter;
import org.sysavex.partnership.data.GroupContainer;
import org.sysavex.partnership.data.GroupItem;
import org.sysavex.partnership.data.GroupMembership;
import org.sysavex.partnership.data.ItemMembership;
import org.sysavex.partnership.data.Param;
import org.sysavex.partnership.data.Phone;
import org.sysavex.partnership.data.UserProfile;
import org.sysavex.partnership.data.Web;

/**
 * The partnership manager: user profiles, groups, memberships, group items
 * and the filters applied to exported profiles.
 * <p>
 * Objects made by the create methods are not stored; they are stored by the
 * update method of the enclosing object. Getters return copies.
 */
public interface PartnershipManager
{
	// Object constructors

	/**
	 * Creates a Param whose id belongs to the given owner
	 * 
	 * @param ownerId id of the owning profile or group
	 * @return the new Param
	 */
	public Param createParam(String ownerId) throws InvalidParameterException;

	/**
	 * Creates an Address whose id belongs to the given user
	 * 
	 * @param userId id of the owning user
	 * @return the new Address
	 */
	public Address createAddress(String userId) throws InvalidParameterException;

	/**
	 * Creates a Company whose id belongs to the given user
	 * 
	 * @param userId id of the owning user
	 * @return the new Company
	 */
	public Company createCompany(String userId) throws InvalidParameterException;

	/**
	 * Creates a Device whose id belongs to the given user
	 * 
	 * @param userId id of the owning user
	 * @return the new Device
	 */
	public Device createDevice(String userId) throws InvalidParameterException;

	/**
	 * Creates a group with the given id; the id must not be in use
	 * 
	 * @param groupId id of the new group
	 * @return the new GroupContainer, without root item
	 */
	public GroupContainer createGroupContainer(String groupId) throws InvalidParameterException;

	/**
	 * Creates a GroupItem whose id belongs to the given group
	 * 
	 * @param groupId id of the owning group
	 * @return the new GroupItem
	 */
	public GroupItem createGroupItem(String groupId) throws InvalidParameterException;

	/**
	 * Creates the membership of a user in a group
	 * 
	 * @param userId id of the member
	 * @param groupId id of the group
	 * @return the new GroupMembership
	 */
	public GroupMembership createGroupMembership(String userId, String groupId) throws InvalidParameterException;

	/**
	 * Creates the registration of a user to a group item
	 * 
	 * @param userId id of the member
	 * @param groupItemId id of the group item
	 * @return the new ItemMembership
	 */
	public ItemMembership createItemMembership(String userId, String groupItemId) throws InvalidParameterException;

	/**
	 * Creates a Phone whose id belongs to the given user
	 * 
	 * @param userId id of the owning user
	 * @return the new Phone
	 */
	public Phone createPhone(String userId) throws InvalidParameterException;

	/**
	 * Creates a user profile with the given id; the id must not be in use
	 * 
	 * @param userId id of the new user
	 * @return the new UserProfile
	 */
	public UserProfile createUserProfile(String userId) throws InvalidParameterException;

	/**
	 * Creates a Web address whose id belongs to the given user
	 * 
	 * @param userId id of the owning user
	 * @return the new Web
	 */
	public Web createWeb(String userId) throws InvalidParameterException;

	// User profiles

	/**
	 * Stores a new or changed user profile
	 * 
	 * @param user the profile to store
	 */
	public void updateUserProfile(UserProfile user) throws InvalidParameterException;

	/**
	 * Deletes a user profile and its memberships
	 * 
	 * @param userId id of the user
	 */
	public void deleteUserProfile(String userId) throws InvalidParameterException;

	/**
	 * Gets a user profile
	 * 
	 * @param userId id of the user
	 * @return a copy of the profile
	 */
	public UserProfile getUserProfile(String userId) throws InvalidParameterException;

	/**
	 * Gets the profiles of the members of a group
	 * 
	 * @param groupId id of the group
	 * @return Vector of UserProfile
	 */
	public Vector getMembers(String groupId) throws InvalidParameterException;

	/**
	 * Gets the profiles of the members of a group, except the active personal profile
	 * 
	 * @param groupId id of the group
	 * @return Vector of UserProfile
	 */
	public Vector getPartners(String groupId) throws InvalidParameterException;

	/**
	 * Gets the active personal profile
	 * 
	 * @return a copy of the profile
	 */
	public UserProfile getActivePersonalProfile() throws InvalidParameterException;

	/**
	 * Makes a profile the active personal profile
	 * 
	 * @param userId id of the user
	 */
	public void setActivePersonalProfile(String userId) throws InvalidParameterException;

	/**
	 * Marks a profile as personal
	 * 
	 * @param userId id of the user
	 */
	public void setProfilePersonal(String userId) throws InvalidParameterException;

	// Groups

	/**
	 * Deletes a group and its memberships
	 * 
	 * @param groupId id of the group
	 */
	public void deleteGroup(String groupId) throws InvalidParameterException;

	/**
	 * Stores a new or changed group
	 * 
	 * @param group the group to store
	 */
	public void updateGroup(GroupContainer group) throws InvalidParameterException;

	/**
	 * Stores a group together with its item tree
	 * 
	 * @param group the group to store
	 * @param rootItem root of the group's item tree
	 */
	public void updateGroup(GroupContainer group, GroupItem rootItem) throws InvalidParameterException;

	/**
	 * Gets all groups
	 * 
	 * @return Vector of GroupContainer
	 */
	public Vector getGroups() throws InvalidParameterException;

	/**
	 * Gets a group
	 * 
	 * @param groupId id of the group
	 * @return a copy of the group
	 */
	public GroupContainer getGroup(String groupId) throws InvalidParameterException;

	/**
	 * Gets the groups a user is member of
	 * 
	 * @param userId id of the user
	 * @return Vector of GroupContainer
	 */
	public Vector getUserGroups(String userId) throws InvalidParameterException;

	/**
	 * Gets the root of a group's item tree
	 * 
	 * @param groupId id of the group
	 * @return a copy of the root item, or null when the group has none
	 */
	public GroupItem getGroupRootItem(String groupId) throws InvalidParameterException;

	// Memberships

	/**
	 * Deletes the membership of a user in a group
	 * 
	 * @param userId id of the user
	 * @param groupId id of the group
	 */
	public void deleteMembership(String userId, String groupId) throws InvalidParameterException;

	/**
	 * Gets the memberships of a group
	 * 
	 * @param groupId id of the group
	 * @return Vector of GroupMembership
	 */
	public Vector getGroupMemberships(String groupId) throws InvalidParameterException;

	/**
	 * Gets the memberships of a user
	 * 
	 * @param userId id of the user
	 * @return Vector of GroupMembership
	 */
	public Vector getUserMemberships(String userId) throws InvalidParameterException;

	/**
	 * Gets the membership of a user in a group
	 * 
	 * @param userId id of the user
	 * @param groupId id of the group
	 * @return a copy of the membership
	 */
	public GroupMembership getMembership(String userId, String groupId) throws InvalidParameterException;

	/**
	 * Stores a new or changed membership
	 * 
	 * @param membership the membership to store
	 */
	public void updateMembership(GroupMembership membership) throws InvalidParameterException;

	// Import and export

	/**
	 * Reads a group from XML
	 * 
	 * @param xmlGroup XML made by exportGroup
	 * @return the group, or null for malformed input
	 */
	public GroupContainer importGroup(String xmlGroup);

	/**
	 * Reads a membership from XML
	 * 
	 * @param xmlMembership XML made by exportMembership
	 * @return the membership, or null for malformed input
	 */
	public GroupMembership importMembership(String xmlMembership);

	/**
	 * Reads a user profile from XML
	 * 
	 * @param xmlProfile XML made by exportUserProfile
	 * @return the profile, or null for malformed input
	 */
	public UserProfile importUserProfile(String xmlProfile);

	/**
	 * Reads a group item tree from XML
	 * 
	 * @param xmlGroupItem XML made by exportGroupItem
	 * @return the item, or null for malformed input
	 */
	public GroupItem importGroupItem(String xmlGroupItem);

	/**
	 * Writes a membership as XML
	 * 
	 * @param membership the membership
	 * @return the XML text
	 */
	public String exportMembership(GroupMembership membership);

	/**
	 * Writes a user profile as XML
	 * 
	 * @param user the profile
	 * @return the XML text
	 */
	public String exportUserProfile(UserProfile user);

	/**
	 * Writes as XML the personal profile of a filter, reduced to the oids it lists
	 * 
	 * @param filter the filter
	 * @return the XML text
	 */
	public String exportFilteredUserProfile(Filter filter) throws InvalidParameterException;

	/**
	 * Writes a group as XML
	 * 
	 * @param group the group
	 * @return the XML text
	 */
	public String exportGroup(GroupContainer group);

	/**
	 * Writes a group item tree as XML
	 * 
	 * @param groupitem the root item
	 * @return the XML text
	 */
	public String exportGroupItem(GroupItem groupitem);

	/**
	 * Deletes every stored object and recreates the defaults
	 */
	public void deleteAll();

	// Filters

	/**
	 * Removes from a filter the oids missing from its personal profile
	 * 
	 * @param filter the filter, changed in place
	 * @return true if an oid was removed
	 */
	public boolean cleanFilter(Filter filter) throws InvalidParameterException;

	/**
	 * Creates a filter listing every oid of a personal profile
	 * 
	 * @param filterName name of the filter
	 * @param personalProfile the profile to filter
	 * @return the new Filter, not yet stored
	 */
	public Filter createFilter(String filterName, UserProfile personalProfile) throws InvalidParameterException;

	/**
	 * Deletes a filter and unsets it for every partner
	 * 
	 * @param filter the filter
	 */
	public void deleteFilter(Filter filter) throws InvalidParameterException;

	/**
	 * Gets the stored filters
	 * 
	 * @return Vector of Filter
	 */
	public Vector getFilters() throws InvalidParameterException;

	/**
	 * Gets the filter set for a partner
	 * 
	 * @param partnerId id of the partner
	 * @return the Filter
	 */
	public Filter getFilterForPartner(String partnerId) throws InvalidParameterException;

	/**
	 * Stores a new or changed filter
	 * 
	 * @param filter the filter
	 */
	public void updateFilter(Filter filter) throws InvalidParameterException;

	/**
	 * Sets the filter used for a partner
	 * 
	 * @param userId id of the partner
	 * @param filterName name of a stored filter
	 */
	public void setFilterForPartner(String userId, String filterName) throws InvalidParameterException;

	/**
	 * Unsets the filter used for a partner
	 * 
	 * @param partnerId id of the partner
	 */
	public void unsetFilterForPartner(String partnerId) throws InvalidParameterException;
}
