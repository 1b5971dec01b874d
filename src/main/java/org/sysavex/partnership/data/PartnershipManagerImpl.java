/*
 * Keeps users, groups, group memberships and group root items in four in-memory tables that are
 * filled from a persistent storage loaded by reflection, and writes each change to both the
 * storage and the table. Callers reach it through one lazily built instance. The table and group
 * operations are synchronized on that instance, while getMembers and the filter and active-profile
 * methods are not. The create methods only mint unsaved objects with ids such as
 * root#millis#counter or user_group, and the update methods validate those ids before storing a
 * cloned object. A configuration object tracks the active personal profile, the personal profile
 * ids, and the named filters that decide which parts of a profile are exported for each partner.
 */
package org.sysavex.partnership.data;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.partnership.PartnershipManager;
import org.sysavex.partnership.PersistencyInterface;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/*
 *  This class implements the PartnershipManager API.
 */

public class PartnershipManagerImpl implements PartnershipManager {
    /**
     * Used only by the id checks for a UserProfile, and only for debug traces guarded by
     * Log.DEBUG_MODE.
     */
    private static final IbiLoggerInterface LOG = Log.getLog(PartnershipManagerImpl.class.getName());

    /**
     * Default group. createDefaultItems creates it, and updateUserProfile gives every newly stored
     * profile a membership in it.
     */
    private static final String CONTACT_GROUP_ID = "Contact";

	/**
	 * Built by getInstance and reset to null by terminateInstance, so the next getInstance call
	 * builds a fresh instance and reloads from storage.
	 */
	private static PartnershipManagerImpl singleton=null;
	/**
	 * Every mutating operation writes here as well as to the matching table, and the tables are
	 * loaded from it once at construction.
	 */
	private PersistencyInterface persistentStorage;
	/**
	 * Group oid mapped to its GroupContainer.
	 */
	private Hashtable groups;
	/**
	 * User oid mapped to its UserProfile. A profile oid is the bare user id, and its sub-objects
	 * use that id as their prefix.
	 */
	private Hashtable users;
	/**
	 * Membership oid of the form user_group mapped to its GroupMembership. For example, "u1_g1".
	 */
	private Hashtable memberships;
	/**
	 * Root item oid mapped to the GroupItem tree. Only roots are keys, and child items live inside
	 * their root.
	 */
	private Hashtable items;
	/**
	 * Appended to every generated id so that two ids minted in the same millisecond still differ.
	 * It increments for the lifetime of the instance and is never reset.
	 */
	private int counter=0;
	/**
	 * Loaded or created by initConfiguration and replaced by deleteAll. It holds the active
	 * profile id, the personal profile ids, the filters and the partner-to-filter map.
	 */
	private ConfigInfo pmConfig=null;

	private static final String MSG_NULL_PARAM="null parameter";
	private static final String MSG_UNKNOWN_GROUP="unknown group";
	private static final String MSG_UNKNOWN_USER="unknown user";
	private static final String MSG_NULL_SUBOBJECT="Null sub-object";

    /**
	 * private constructor 
	 */
	private PartnershipManagerImpl() 
	{
		// The storage class is chosen by name at run time. Any of the three caught exceptions ends
		// the process with status -1, so in those cases no instance is ever returned.
		try {
			// use reflection to instantiate the persistent storage
			persistentStorage=(PersistencyInterface) Class.forName("org.sysavex.partnership.PersistencyStorage").newInstance();
			// Must run before preloadInformation, because every load call reads from this storage.
			persistentStorage.initPersistentStorage();
		} 
		catch (InstantiationException e) {
			// if an exception should be raised -> a shutdown should be performed 
			System.exit(-1);

		} 
		catch (IllegalAccessException e) {
			// if an exception should be raised -> a shutdown should be performed 
			System.exit(-1);
		} 
		catch (ClassNotFoundException e) {
			// if an exception should be raised -> a shutdown should be performed 
			System.exit(-1);
		}

		// Tables must be loaded first. When no config is stored, initConfiguration calls
		// createDefaultItems, which writes into these tables.
		preloadInformation();
		initConfiguration();
	}

    /** 
	 * returns the (singleton) instance of this class
	 * @return the instance of the Partnership manager
	 */
	public static synchronized PartnershipManagerImpl getInstance()
	{
		// The method is synchronized, so concurrent first calls cannot build two instances.
		if (singleton==null)
			singleton=new PartnershipManagerImpl();
		return singleton;
	}

    /** 
	 * Terminates the singleton instance of this class
	 */
	public static synchronized void terminateInstance()
	{
		if(null==singleton)
			return;
		// Only the in-memory tables are emptied and the storage is left untouched. The next
		// getInstance therefore reloads everything that was saved.
		singleton.groups.clear();
		singleton.users.clear();
		singleton.memberships.clear();
		singleton.items.clear();
		singleton=null;
	}

	//Object constructors
	public synchronized Param createParam(String ownerId) 
		throws InvalidParameterException{
		// create the Param
 		checkInvalidCharactersRoot(ownerId);		
		// Id is the owner id plus time and counter. For example, owner "u1" at millis 1000 with
		// counter 0 gives "u1#1000#0".
		Param res=
			new Param(newId(ownerId));
		return res;
	}

	/* (non-Javadoc) creates an Address object.
	 * @see org.sysavex.partnership.PartnershipManager#createAddress(java.lang.String)
	 * @see Address
	 */
	@Override
	public synchronized Address createAddress(String userId) 
		throws InvalidParameterException{
		// The address is not stored here. It is persisted only as part of a profile passed to
		// updateUserProfile, whose id check requires the prefix before the first '#' to equal that
		// profile's oid.
		checkInvalidCharactersRoot(userId);		
		Address res=new Address();
		res.setOid(newId(userId));
		return res;

	}

	/* (non-Javadoc) creates an Company object.
	 * @see org.sysavex.partnership.PartnershipManager#createCompany(java.lang.String)
	 * @see Company
	 */
	@Override
	public synchronized Company createCompany(String userId) 
		throws InvalidParameterException{
		// Same pattern as createAddress: the oid is prefixed by userId so that it passes the
		// profile id check later.
		checkInvalidCharactersRoot(userId);		
		Company res=new Company();
		res.setOid(newId(userId));
		return res;
	}

	/* (non-Javadoc) creates a Device object.
	 * @see org.sysavex.partnership.PartnershipManager#createDevice(java.lang.String)
	 * @see Device
	 */
	@Override
	public synchronized Device createDevice(String userId) 
		throws InvalidParameterException
	{
		// The device oid is prefixed by userId, which checkValidIds later matches against the
		// enclosing profile.
		checkInvalidCharactersRoot(userId);
		Device res=new Device();
		res.setOid(newId(userId));
		return res;
	}
	
	/* (non-Javadoc) creates a GroupContainer object.
	 * @see org.sysavex.partnership.PartnershipManager#createGroupContainer(java.lang.String)
	 * @see GroupContainer
	 */
	@Override
	public synchronized GroupContainer createGroupContainer(String groupId) 
		throws InvalidParameterException
	{
		checkInvalidCharactersRoot(groupId);
		// Throws "existing group" when the id is already in the table or the storage knows it, and
		// returns normally only for an unknown id.
		checkNewGroup(groupId);
		// The root item id is derived from the group id. For example, "g1" gives "g1#1000#4",
		// which satisfies the prefix check in the two-argument updateGroup.
		GroupItem item=createGroupItem(groupId);
		GroupContainer res=new GroupContainer(item);
		// The group oid is the bare group id, without time or counter, so it can serve as the
		// table key and as the prefix of its items.
		res.setOid(groupId);
		return(res);
	}
	
	/* (non-Javadoc) creates a GroupItem object.
	 * @see org.sysavex.partnership.PartnershipManager#createGroupItem(java.lang.String)
	 * @see GroupItem
	 */
	@Override
	public synchronized GroupItem createGroupItem(String groupId) throws
	InvalidParameterException{
		checkInvalidCharactersRoot(groupId);
		GroupItem res=new GroupItem();
		// The item oid is prefixed by groupId. Child items built this way pass checkValidIds
		// against that group.
		res.setOid(newId(groupId));
		return res;
	}

	/* (non-Javadoc) creates a GroupMembership object.
	 * @see org.sysavex.partnership.PartnershipManager#createGroupMembership(java.lang.String, java.lang.String)
	 * @see GroupMembership
	 */
	@Override
	public synchronized GroupMembership createGroupMembership(String userId,
			String groupId) throws InvalidParameterException{
		checkInvalidCharactersRoot(groupId);
		checkInvalidCharactersRoot(userId);
		// The membership id is deterministic, for example "u1_g1", so the same pair always maps to
		// the same id. Duplicates are rejected against the in-memory table only.
		String membId = newMembId(userId,groupId);
		if (this.memberships.containsKey(membId))
			throw new InvalidParameterException("existing membership");
		GroupMembership res=new GroupMembership();
		res.setUserId(userId);
		res.setGroupId(groupId);
		res.setOid(membId);
		return res;
	}

	/* (non-Javadoc) creates a ItemMembership object.
	 * @see org.sysavex.partnership.PartnershipManager#createItemMembership(java.lang.String, java.lang.String)
	 * @see ItemMembership
	 */
	@Override
	public synchronized ItemMembership createItemMembership(String userId,
			String groupItemId) throws InvalidParameterException{
		// The item id contains '#', so it needs the check that allows that character. Its part
		// before the first '#' is then taken as the group id.
		checkInvalidCharactersNotRoot(groupItemId);
		// For "g1#1000#4" this gives "g1". An id without '#' gives null, and the next check
		// rejects null with "null parameter".
		String groupId= getRootId(groupItemId);		
		checkInvalidCharactersRoot(groupId);
		checkInvalidCharactersRoot(userId);		

		ItemMembership res=new ItemMembership();
		// The oid joins user and group, for example "u1#g1#1000#5". The item membership is not
		// stored here and is only kept inside a GroupMembership's registrations.
		res.setOid(newId(userId,groupId));
		res.setGroupItemId(groupItemId);
		return res;
	}

	/* (non-Javadoc) creates a Phone object.
	 * @see org.sysavex.partnership.PartnershipManager#createPhone(java.lang.String)
	 * @see Phone
	 */
	@Override
	public synchronized Phone createPhone(String userId) 
		throws InvalidParameterException{
		// The phone oid carries userId as its prefix, as required for profile sub-objects.
		checkInvalidCharactersRoot(userId);		
		Phone res= new Phone();
		res.setOid(newId(userId));
		return res;
	}

	/* (non-Javadoc) creates a UserProfile object.
	 * @see org.sysavex.partnership.PartnershipManager#createUserProfile(java.lang.String)
	 * @see UserProfile
	 */
	@Override
	public synchronized UserProfile createUserProfile(String userId) 
		throws InvalidParameterException{
		checkInvalidCharactersRoot(userId);
		// Rejects ids known to the table or to storage, so a profile that exists only in storage
		// still counts as existing.
		checkNewUser(userId);		
		UserProfile res= new UserProfile();
		// The profile oid is the bare user id, which is the root every sub-object oid must start
		// with.
		res.setOid(userId);
	    return res;
	}

	/* (non-Javadoc) creates a Web object.
	 * @see org.sysavex.partnership.PartnershipManager#createWeb(java.lang.String)
	 * @see Web
	 */
	@Override
	public synchronized Web createWeb(String userId) 
		throws InvalidParameterException{
		// The web oid carries userId as its prefix for the profile id check.
		checkInvalidCharactersRoot(userId);
		Web res= new Web();
		res.setOid(newId(userId));
		return res;
	}

	/* (non-Javadoc) updates a UserProfile object.
	 * @see org.sysavex.partnership.PartnershipManager#updateUserProfile(org.sysavex.partnership.data.UserProfile)
	 * @see UserProfile
	 * Update is a convenient operation for creation in one call
	 * For created elements, it is mandatory to call this operation on the enclosing object (ie. use updateUserProfile)
	 */
	@Override
	public synchronized void updateUserProfile(UserProfile user) 
	throws InvalidParameterException{
		if(user==null)
			throw new InvalidParameterException(MSG_NULL_PARAM);
		// Validation runs before any write, so a rejected profile leaves the tables and the
		// storage unchanged.
		checkInvalidCharactersRoot(user.getOid());
		// One shared set of used ids across all sub-object lists, so an oid reused anywhere in the
		// profile is rejected as a duplicate.
		checkValidIds(user,new Hashtable());
		// Chooses between a first insertion and an update of a profile already in the table.
		UserProfile currentObj= (UserProfile) users.get(user.getOid());
		if(currentObj==null)
		{
			try{
				// The table holds its own UserProfile filled from the argument via clone rather
				// than the caller's instance.
				UserProfile tmpUser=new
				UserProfile();
				tmpUser.clone(user);
				this.persistentStorage.saveProfile(tmpUser);
				users.put(user.getOid(),tmpUser);

				// Every new profile joins the Contact group. If "u1_Contact" already exists, this
				// throws, the catch below prints it, and the profile stays saved without a new
				// membership.
				GroupMembership tmpMember = createGroupMembership(tmpUser.getOid(),CONTACT_GROUP_ID);
				this.memberships.put(tmpMember.getOid(),tmpMember);
				persistentStorage.saveMembership(tmpMember);
			}
			catch(Exception e){e.printStackTrace();}
		}
		else
			try{
				// For an existing profile, storage receives the caller's object and the cached
				// entry is refreshed in place via clone.
				persistentStorage.saveProfile(user);
				currentObj.clone(user);			 
			}
		catch(Exception e){e.printStackTrace();}

	}
	/* (non-Javadoc) deletes a UserProfile object.
	 * @see org.sysavex.partnership.PartnershipManager#deleteUserProfile(java.lang.String)
	 * @see UserProfile
	 */
	@Override
	public synchronized void deleteUserProfile(String userId) throws
	InvalidParameterException{		
		checkInvalidCharactersRoot(userId);

		// Removes the profile, then every membership whose user is userId, from both the storage
		// and the table.
		UserProfile tmpObj= (UserProfile) users.get(userId);
		this.persistentStorage.deleteProfile(tmpObj);
		users.remove(userId);
		Enumeration e=memberships.elements();
		while(e.hasMoreElements()){
			GroupMembership tmpMember=(GroupMembership)e.nextElement();
			if(tmpMember.getUserId().equals(userId))
			{
				persistentStorage.deleteMembership(tmpMember);
				memberships.remove(tmpMember.getOid());
			}
		}
	}

 	/* (non-Javadoc) gets a UserProfile object.
	 * @see org.sysavex.partnership.PartnershipManager#getUserProfile(java.lang.String)
	 * @see UserProfile
	 */
	@Override
	public synchronized UserProfile getUserProfile(String userId) 
	throws InvalidParameterException{
		checkInvalidCharactersRoot(userId);
		// The caller receives a separate UserProfile filled by clone. Edits to it reach the table
		// only through updateUserProfile.
		if(!users.containsKey(userId))
		    throw new InvalidParameterException(MSG_UNKNOWN_USER);
		UserProfile tmpObj= new UserProfile();
		tmpObj.clone((UserProfile) users.get(userId));
		return tmpObj;
	}
	
	 /* (non-Javadoc) gets the full profiles of members of a group
	 * @see org.sysavex.partnership.PartnershipManager#getMembers(java.lang.String)
	 * @see UserProfile
	 */ 
	@Override
	public Vector getMembers(String groupId) throws
	InvalidParameterException{
		checkInvalidCharactersRoot(groupId);
		// Only groups already in the table are accepted. Unlike getMembership, storage is not
		// consulted.
		if(!groups.containsKey(groupId))
		    throw new InvalidParameterException(MSG_UNKNOWN_GROUP);
		Vector res=new Vector();
		Enumeration e=memberships.elements();
		while(e.hasMoreElements()){
			GroupMembership tmpMember=(GroupMembership)e.nextElement();
			if(tmpMember.getGroupId().equals(groupId))
			{
				// A membership whose user is no longer in the table is dropped from the table here
				// but not from storage, and it is left out of the result.
				UserProfile srcProf = (UserProfile) users.get(tmpMember.getUserId());
				if (srcProf!=null)
				{
					UserProfile resProf=new UserProfile();
					resProf.clone(srcProf);
					res.addElement(resProf);
				}
				else
					memberships.remove(tmpMember.getOid());
			}
		}
		return res;
	}
	
	/* (non-Javadoc) gets all members, except myself from a group
	 * @see org.sysavex.partnership.PartnershipManager#getPartners(java.lang.String)
	 * @see UserProfile
	 */ 
	@Override
	public synchronized Vector getPartners(String groupId) throws
	InvalidParameterException{
		checkInvalidCharactersRoot(groupId);
		if(!groups.containsKey(groupId))
		    throw new InvalidParameterException(MSG_UNKNOWN_GROUP);
		// The active personal profile is excluded, so the result lists the other members of the
		// group.
		String puserId = this.getActivePersonalProfile().getOid();
		Vector res=new Vector();
		Enumeration e=memberships.elements();
		while(e.hasMoreElements()){
			GroupMembership tmpMember=(GroupMembership)e.nextElement();
			// Filters on both group id and user id.
			if(tmpMember.getGroupId().equals(groupId) && !tmpMember.getUserId().equals(puserId))
			{
				UserProfile srcProf = (UserProfile) users.get(tmpMember.getUserId());
				UserProfile resProf=new UserProfile();
				resProf.clone(srcProf);
				res.addElement(resProf);
			}
		}
		return res;
	}

	 /* (non-Javadoc) gets the active personal profile
	 * @see org.sysavex.partnership.PartnershipManager#getActivePersonalProfile()
	 * @see UserProfile
	 */ 
	@Override
	public UserProfile getActivePersonalProfile() throws
	InvalidParameterException{
		// A null config yields null instead of an exception.
		if (this.pmConfig == null)
			return null;
		// Goes through getUserProfile, so it throws "unknown user" if the active id is not in the
		// table.
		return this.getUserProfile(pmConfig.activePersonalProfileId);
	}

	 /* (non-Javadoc) sets the active personal profile
	 * @see org.sysavex.partnership.PartnershipManager#setActivePersonalProfile(String)
	 */
	@Override
	public void setActivePersonalProfile(String userId) throws
	InvalidParameterException{
		checkInvalidCharactersRoot(userId);
		// Throws only when neither the table nor storage knows the user. It does not load the user
		// into the table, which is why the table check follows.
		preloadUser(userId);
		if (!users.containsKey(userId))
			throw new InvalidParameterException("Invalid user id");
		//by default if we switch profile it is personal
		if (!pmConfig.personalProfileIds.contains(userId))
		{
			pmConfig.personalProfileIds.addElement(userId);
		}
		pmConfig.activePersonalProfileId=userId;
		persistentStorage.saveConfig(pmConfig);
	}
	
	/**
	 * Marks a known user as personal without changing which profile is active. The config is saved
	 * only when the list actually grows.
	 */
	public void setProfilePersonal(String userId) throws
	InvalidParameterException{
		checkInvalidCharactersRoot(userId);
		preloadUser(userId);
		if (!users.containsKey(userId))
			throw new InvalidParameterException("Invalid user id");		
		if (!pmConfig.personalProfileIds.contains(userId))
		{
			pmConfig.personalProfileIds.addElement(userId);
			persistentStorage.saveConfig(pmConfig);
		}
	}

	/* (non-Javadoc) deletes a Group object.
	 * @see org.sysavex.partnership.PartnershipManager#deleteGroup(java.lang.String)
	 * @see GroupContainer
	 */
	@Override
	public synchronized void deleteGroup(String groupId) throws
	InvalidParameterException{
		checkInvalidCharactersRoot(groupId);
		if(!groups.containsKey(groupId))
		    throw new InvalidParameterException(MSG_UNKNOWN_GROUP);
		// Removes the group and every membership of that group from both storage and table. The
		// root item in the items table is not touched here.
		GroupContainer tmpObj= (GroupContainer) groups.get(groupId);
		persistentStorage.deleteGroup(tmpObj);
		groups.remove(groupId);
		Enumeration e=memberships.elements();
		while(e.hasMoreElements()){
			GroupMembership tmpMember=(GroupMembership)e.nextElement();
			if(tmpMember.getGroupId().equals(groupId))
			{
				persistentStorage.deleteMembership(tmpMember);
				memberships.remove(tmpMember.getOid());
			}
		}
	}

	/* (non-Javadoc) updates a Group object.
	 * @see org.sysavex.partnership.PartnershipManager#updateGroup(org.sysavex.partnership.data.GroupContainer)
	 * @see GroupContainer
	 */
	@Override
	public synchronized void updateGroup(GroupContainer group) throws
	InvalidParameterException{
		if(group==null)
			throw new InvalidParameterException(MSG_NULL_PARAM);
		String groupId;
		checkInvalidCharactersRoot(group.getOid());
		// Two copies are made. tmpGroup is read for the root-id checks and groupCopy is what gets
		// stored.
		GroupContainer tmpGroup=new
		GroupContainer();
		tmpGroup.clone(group);
		
		groupId = tmpGroup.getOid();

		GroupContainer groupCopy=new
		GroupContainer();
		groupCopy.clone(tmpGroup);
		
		GroupContainer currentObj= (GroupContainer) groups.get(groupId);

		// A new group is accepted here only without a root item, meaning an empty root id. Groups
		// with trees go through the two-argument updateGroup.
		if(currentObj==null)
		{
			String newRootId=tmpGroup.getRootItemId();
			if(!newRootId.equals(""))
				throw new InvalidParameterException("Cannot update group with invalid root item");
			persistentStorage.saveGroup(groupCopy);
			groups.put(groupId,groupCopy);
		}
		else
		{
			String oldRootId=currentObj.getRootItemId();
			String newRootId=tmpGroup.getRootItemId();
			// An existing group may keep its root id or clear it to "", but it cannot switch to a
			// different root.
			if(!oldRootId.equals(newRootId) && !newRootId.equals(""))
				throw new InvalidParameterException("Cannot update group with modified root item");
			// Clearing the root removes every item registration from the group's memberships,
			// since they would point into a tree that is gone.
			if(newRootId.equals("") && !oldRootId.equals(""))
			{
				removeAllItemMemberships(groupId);
			}

			// Replaces the group by deleting the old record and then saving the copy, both in
			// storage and in the table.
			persistentStorage.deleteGroup(currentObj);
			groups.remove(groupId);
			persistentStorage.saveGroup(groupCopy);
			groups.put(groupId,groupCopy);
		}

	}

	/* (non-Javadoc) updates a Group object and its corresponding tree items members.
	 * @see org.sysavex.partnership.PartnershipManager#updateGroup(org.sysavex.partnership.data.GroupContainer, org.sysavex.partnership.data.GroupItem)
	 * @see GroupContainer
	 */
	@Override
	public synchronized void updateGroup(GroupContainer group,GroupItem rootItem) throws
	InvalidParameterException{
		if (group==null || rootItem==null)
			throw new InvalidParameterException(MSG_NULL_PARAM);
		String groupId;
		checkInvalidCharactersRoot(group.getOid());
		checkInvalidCharactersNotRoot(rootItem.getOid());
		// A loose first check. checkValidIds then requires the part before the first '#' of every
		// item in the tree to equal the group id. For example, group "g1" accepts "g1#1000#4",
		// while "g10#1000#4" passes startsWith but fails there.
		if (!rootItem.getOid().startsWith(group.getOid()))
			throw new InvalidParameterException("invalid oid");
		// Walks the whole tree, so a foreign prefix or a repeated id anywhere in it rejects the
		// update before anything is written.
		checkValidIds(rootItem,group.getOid(),new Hashtable());

		groupId = group.getOid();

		GroupContainer groupCopy=new
		GroupContainer();
		groupCopy.clone(group);
		GroupItem rootItemCopy=new
		GroupItem();
		rootItemCopy.clone(rootItem);
		// The stored group is pointed at the new root, whatever root id the passed group carried.
		groupCopy.setRootItem(rootItemCopy.getOid());

		GroupContainer currentObj= (GroupContainer) groups.get(groupId);

		if(currentObj==null)
		{
			// For a new group, the group and its root tree are both saved and cached.
			persistentStorage.saveGroup(groupCopy);
			groups.put(groupId,groupCopy);
			persistentStorage.saveRootItem(rootItemCopy);
			items.put(rootItemCopy.getOid(),rootItemCopy);
		}
		else
		{
			String oldRootId=currentObj.getRootItemId();
			// The group record is rewritten only when the root id changes. The tree itself is
			// always replaced below.
			if(!oldRootId.equals(rootItemCopy.getOid()))
			{
				persistentStorage.deleteGroup(currentObj);
				groups.remove(groupId);
				persistentStorage.saveGroup(groupCopy);
				groups.put(groupId,groupCopy);
			}

			// With an old tree, item registrations for ids present in the old tree but absent from
			// the new one are stripped from every membership of the group before the old tree is
			// deleted.
			if(!oldRootId.equals(""))
			{
				GroupItem tmpObjItem= (GroupItem)
				items.get(oldRootId);
				Vector removedItemsIds = getRemovedItemIds(tmpObjItem,rootItemCopy);
				removeItemMemberships(groupId,removedItemsIds);
				persistentStorage.deleteRootItem(tmpObjItem);
				items.remove(tmpObjItem.getOid());
			}
			// The new tree is saved even when its id equals the old one, because its children may
			// differ.
			persistentStorage.saveRootItem(rootItemCopy);
			items.put(rootItemCopy.getOid(),rootItemCopy);
		}

	}

	
	 /* (non-Javadoc) gets the groups
	 * @see org.sysavex.partnership.PartnershipManager#getGroups()
	 * @see GroupContainer
	 */ 
	@Override
	public synchronized Vector getGroups() throws InvalidParameterException
	{
		// Each group is returned as a separate GroupContainer filled by clone, so callers cannot
		// edit the table through the result.
		Vector res=new Vector();
		Enumeration e=groups.elements();
		while(e.hasMoreElements()){
			GroupContainer tmpGroup=(GroupContainer)e.nextElement();
			GroupContainer tmpGroup2 = new GroupContainer();
			tmpGroup2.clone(tmpGroup);
			res.addElement(tmpGroup2);
		}
		return res;
	}
	
	 /* (non-Javadoc) gets a group
	 * @see org.sysavex.partnership.PartnershipManager#getGroup(java.lang.String)
	 * @see GroupContainer
	 */ 
	@Override
	public synchronized GroupContainer getGroup(String groupId)
	throws InvalidParameterException
	{
		checkInvalidCharactersRoot(groupId);
		if(!groups.containsKey(groupId))
		    throw new InvalidParameterException(MSG_UNKNOWN_GROUP);

		// Scans the values for a matching oid. The final throw is reached only if the key maps to
		// a group whose oid differs.
		Enumeration e=groups.elements();
		while(e.hasMoreElements()){
			GroupContainer tmpGroup=(GroupContainer)e.nextElement();
			if(groupId.equals(tmpGroup.getOid()))
			{
				GroupContainer res=new GroupContainer(null);
				res.clone(tmpGroup);
				return res;
			}
		}
		throw new InvalidParameterException("Unknown group");
	}
	
	 /* (non-Javadoc) gets the groups for a user
	 * @see org.sysavex.partnership.PartnershipManager#getUserGroups(java.lang.String)
	 * @see GroupContainer, GroupMembership
	 */ 
	@Override
	public synchronized Vector getUserGroups(String userId) throws
	InvalidParameterException{
		checkInvalidCharactersRoot(userId);
		if(!users.containsKey(userId))
		    throw new InvalidParameterException(MSG_UNKNOWN_USER);
		Vector res=new Vector();
		Enumeration e=memberships.elements();
		while(e.hasMoreElements()){
			GroupMembership tmpMember=(GroupMembership)e.nextElement();
			if(tmpMember.getUserId().equals(userId))
			{
				// Returns a copy of each group the user belongs to, found through the user's
				// memberships.
				GroupContainer tmpGroup=(GroupContainer)groups.get(tmpMember.getGroupId());
				GroupContainer tmpGroup2 = new GroupContainer();
				tmpGroup2.clone(tmpGroup);
				res.addElement(tmpGroup2);
			}
		}
		return res;
	}
	
	 /* (non-Javadoc) gets the root items for a group
	 * @see org.sysavex.partnership.PartnershipManager#getGroupRootItem(java.lang.String)
	 * @see GroupItem, GroupContainer
	 * could be null, if no root item is associated to the group 
	 */ 
	@Override
	public synchronized GroupItem getGroupRootItem(String groupId) throws
	InvalidParameterException{
		checkInvalidCharactersRoot(groupId);
		if(!groups.containsKey(groupId))
		    throw new InvalidParameterException(MSG_UNKNOWN_GROUP);
		GroupContainer tmpObj= (GroupContainer) groups.get(groupId);
		String itemId=tmpObj.getRootItemId();
		// Returns null in two cases: the group has no root id, or the root id is missing from the
		// items table.
		if(itemId.equals(""))
			return null;
		GroupItem tmpObjItem= (GroupItem)
		items.get(itemId);
		if(tmpObjItem==null)
			return(null);
		GroupItem res=
			new GroupItem();
		res.clone(tmpObjItem);
		return(res);
	}
	
	 /* (non-Javadoc) deletes a membership
	 * @see org.sysavex.partnership.PartnershipManager#deleteMembership(java.lang.String, java.lang.String)
	 */ 
	@Override
	public synchronized void deleteMembership(String userId,
			String groupId) throws InvalidParameterException{
		checkInvalidCharactersRoot(userId);
		checkInvalidCharactersRoot(groupId);
		// Builds the same id form as newMembId, so "u1" and "g1" look up "u1_g1".
		String membId = userId+"_"+groupId;
		if(!this.memberships.containsKey(membId))
		    throw new InvalidParameterException("unknown membership");
		GroupMembership tmpObj= (GroupMembership) memberships.get(membId);
		persistentStorage.deleteMembership(tmpObj);
		memberships.remove(membId);
	}

	 /* (non-Javadoc) gets the memberships of a group
	 * @see org.sysavex.partnership.PartnershipManager#getGroupMemberships(java.lang.String)
	 * @see GroupMembership
	 */ 
	@Override
	public synchronized Vector getGroupMemberships(String groupId) throws
	InvalidParameterException{
		checkInvalidCharactersRoot(groupId);
		if(!groups.containsKey(groupId))
		    throw new InvalidParameterException(MSG_UNKNOWN_GROUP);
		Vector res=new Vector();
		Enumeration e=memberships.elements();
		while(e.hasMoreElements()){
			GroupMembership tmpMember=(GroupMembership)e.nextElement();
			if(tmpMember.getGroupId().equals(groupId))
			{
				GroupMembership tmp = new GroupMembership();
				tmp.clone(tmpMember);
				
				res.addElement(tmp);
			}
				
		}
		return res;
	}
	
	 /* (non-Javadoc) users memberships
	 * @see org.sysavex.partnership.PartnershipManager#getUserMemberships(java.lang.String)
	 */ 
	@Override
	public synchronized Vector getUserMemberships(String userId) throws
	InvalidParameterException{
		checkInvalidCharactersRoot(userId);
		if(!users.containsKey(userId))
		    throw new InvalidParameterException(MSG_UNKNOWN_USER);
		Vector res=new Vector();
		Enumeration e=memberships.elements();
		while(e.hasMoreElements()){
			GroupMembership tmpMember=(GroupMembership)e.nextElement();
			if(tmpMember.getUserId().equals(userId))
			{
				GroupMembership tmp = new GroupMembership();
				tmp.clone(tmpMember);
				
				res.addElement(tmp);
			}
		}
		return res;
	}
	
	 /* (non-Javadoc) gets a membership
	 * @see org.sysavex.partnership.PartnershipManager#getMembership(java.lang.String, java.lang.String)
	 */ 
	@Override
	public synchronized GroupMembership getMembership(String userId,String groupId) throws InvalidParameterException{
		checkInvalidCharactersRoot(userId);
		checkInvalidCharactersRoot(groupId);
		// Both checks throw when neither the table nor storage knows the id. The search itself
		// then runs over the in-memory memberships only.
		preloadUser(userId);
		preloadGroup(groupId);
		Enumeration e=memberships.elements();
		while(e.hasMoreElements()){
			GroupMembership tmpMember=(GroupMembership)e.nextElement();
			if(tmpMember.getUserId().equals(userId) && tmpMember.getGroupId().equals(groupId))
			{
				GroupMembership res=new GroupMembership();
				res.clone(tmpMember);
				return res;
			}
		}
		// Reached when both ids are known but no membership links them.
		throw new InvalidParameterException("No membership");
	}
	
	 /* (non-Javadoc) updates a membership
	 * @see org.sysavex.partnership.PartnershipManager#updateMembership(org.sysavex.partnership.data.GroupMembership)
	 */ 
	@Override
	public synchronized void updateMembership(GroupMembership
			membership) throws InvalidParameterException{
		if(membership==null)
			throw new InvalidParameterException();
		// The membership oid is checked with the root character set, so ids containing '#' are
		// rejected.
		checkInvalidCharactersRoot(membership.getOid());
		checkInvalidCharactersRoot(membership.getUserId());
		checkInvalidCharactersRoot(membership.getGroupId());
		
		// Both branches store a fresh clone and save it. put replaces any existing entry with the
		// same oid, so the call acts as insert-or-replace.
		GroupMembership currentObj= (GroupMembership) memberships.get(membership.getOid());
		if(currentObj==null)
		{
			GroupMembership tmpMembership = new GroupMembership();
			tmpMembership.clone(membership);
			persistentStorage.saveMembership(tmpMembership);
			memberships.put(membership.getOid(),tmpMembership);
		}
		else {
			GroupMembership tmpMembership = new GroupMembership();
			tmpMembership.clone(membership);
			persistentStorage.saveMembership(tmpMembership);
			memberships.put(membership.getOid(),tmpMembership);
		}

	}
	

	
	// import export operations

	 /* (non-Javadoc) imports group XML string to a GroupContainer object
	 * @see org.sysavex.partnership.PartnershipManager#importGroup(java.lang.String)
     * @see GroupContainer
	 */ 
	@Override
	public synchronized GroupContainer importGroup(String xmlGroup){
		// Only parses the XML into an object. Nothing is stored until the result is passed to an
		// update method.
		return(XMLUtils.loadGroupContainerFromXMLString(xmlGroup));        
	}
	 /* (non-Javadoc) imports GroupMembership XML string to a GroupMembership object
	 * @see org.sysavex.partnership.PartnershipManager#importMembership(java.lang.String)
     * @see GroupMembership
	 */
	@Override
	public synchronized GroupMembership importMembership(String xmlMembership){
		// Parses only and does not store, which matches the other import methods.
		return(XMLUtils.loadGroupMembershipFromXMLString(xmlMembership)); 
	}
    
	 /* (non-Javadoc) imports UserProfile XML string to a UserProfile object
	 * @see org.sysavex.partnership.PartnershipManager#importUserProfile(java.lang.String)
     * @see UserProfile
	 */ 
	@Override
	public synchronized UserProfile importUserProfile(String xmlProfile){
		return(XMLUtils.loadUserProfileFromXMLString(xmlProfile)); 
	}
    
	 /* (non-Javadoc) imports GroupItem XML string to a GroupItem object
	 * @see org.sysavex.partnership.PartnershipManager#importGroupItem(java.lang.String)
     * @see GroupItem
	 */ 
	@Override
	public synchronized GroupItem importGroupItem(String xmlGroupItem){
		return(XMLUtils.loadGroupItemFromXMLString(xmlGroupItem)); 
	}

    /* (non-Javadoc) exports  a GroupMembership objects to XML
     * @see org.sysavex.partnership.PartnershipManager#exportMembership(org.sysavex.partnership.data.GroupMembership)
     * @see GroupMembership
     */

    @Override
    public synchronized String exportMembership(GroupMembership membership) {
		// Serialises the given object as passed, without looking it up in the tables.
		StringBuffer strbuf = XMLUtils.toXMLString(membership);
		return(strbuf.toString());		
	}

    /* (non-Javadoc) exports  a userProfile to XML
     * @see org.sysavex.partnership.PartnershipManager#exportUserProfile(org.sysavex.partnership.data.UserProfile)
     * @see UserProfile
     */
    @Override
    public synchronized String exportUserProfile(UserProfile user) {
		StringBuffer strbuf = XMLUtils.toXMLString(user);
		return(strbuf.toString());		
	}

	/* (non-Javadoc) exports  a filtered userProfile to XML
	 * @see org.sysavex.partnership.PartnershipManager#exportFilteredUserProfile(org.sysavex.partnership.data.Filter)
	 * @see UserProfile
	 */
	@Override
	public synchronized String exportFilteredUserProfile(Filter filter) throws InvalidParameterException {
		// Exports the pruned copy built by getFilteredProfile rather than the full stored profile.
		UserProfile up = getFilteredProfile(filter);
		StringBuffer strbuf = XMLUtils.toXMLString(up);
		return(strbuf.toString());		
	}

    /* (non-Javadoc) exports  a group to XML
     * @see org.sysavex.partnership.PartnershipManager#exportGroup(org.sysavex.partnership.data.GroupContainer)
     * @see GroupContainer
     */
    @Override
    public synchronized String exportGroup(GroupContainer group) {
		StringBuffer strbuf = XMLUtils.toXMLString(group);
		return(strbuf.toString());		
	}

    /* (non-Javadoc) exports  a groupItem to XML
	 * @see org.sysavex.partnership.PartnershipManager#exportGroupItem(org.sysavex.partnership.data.GroupItem)
     * @see GroupItem
     */
    @Override
    public synchronized String exportGroupItem(GroupItem groupitem) {
		StringBuffer strbuf = XMLUtils.toXMLString(groupitem);
		return(strbuf.toString());		
	}

	@Override
	public synchronized void deleteAll() {
		// Wipes storage and all tables, then saves a fresh config and rebuilds the default group
		// and the default user, which becomes its active personal profile.
		persistentStorage.deleteAllObjects();
		groups.clear();
		users.clear();
		memberships.clear();
		items.clear();

		// A fresh config drops every filter, partner mapping and personal profile id.
		// createDefaultItems then sets a new active profile.
		pmConfig= new ConfigInfo();
		persistentStorage.saveConfig(pmConfig);
		createDefaultItems();
	}

	private void createDefaultItems() {
		try{
			// The default user id comes from the clock, for example "DefaultUser_1000". Because
			// the id differs each time, repeated resets never collide with each other.
			long cpt=System.currentTimeMillis();
			String defaultId = "DefaultUser_"+cpt;
			// Order matters. The Contact group must exist before the profile is stored, because
			// updateUserProfile adds a Contact membership.
			GroupContainer contactGroup = this.createGroupContainer(CONTACT_GROUP_ID);
			this.updateGroup(contactGroup);
			UserProfile initialProfile = this.createUserProfile(defaultId);
			this.updateUserProfile(initialProfile);
			// Makes the new default user the active profile and adds it to the personal profile
			// ids. Any InvalidParameterException in the sequence is swallowed.
			this.setActivePersonalProfile(defaultId);		
		}
		catch(InvalidParameterException e){
		}
				

	}

	private void removeAllItemMemberships(String groupId)
		throws InvalidParameterException
		{
		// getGroupMemberships returns copies. Each copy has its registrations cleared and is
		// written back through updateMembership, which replaces the table entry and saves it.
		Vector memberships = this.getGroupMemberships(groupId);
		for(int x=0;x<memberships.size();x++)
		{
			((GroupMembership)memberships.elementAt(x)).registrations.removeAllElements();
			this.updateMembership((GroupMembership)memberships.elementAt(x));
		}
		}

	private void removeItemMemberships(String groupId, Vector itemIds)
		throws InvalidParameterException
		{
		// Gathers the group's memberships as copies and strips the given item ids from each one.
		Vector memberships = this.getGroupMemberships(groupId);
		this.removeItemMemberships(memberships,itemIds);
		}

	private void removeItemMemberships(Vector memberships, Vector itemIds)
		throws InvalidParameterException
		{
		// Applies the single-membership overload to each copy in turn.
		for(int x=0;x<memberships.size();x++)
		{
			removeItemMemberships((GroupMembership)memberships.elementAt(x),itemIds);
		}
		}

	private void removeItemMemberships(GroupMembership membership, Vector itemIds)
		throws InvalidParameterException
		{
		// On a match the registration is removed and x steps back, so the element shifted into
		// slot x is examined next. For example, registrations [i1, i2] with ids [i1] leaves [i2].
		for(int x=0;x<membership.registrations.size();x++)
		{
			ItemMembership imemb = (ItemMembership)membership.registrations.elementAt(x);
			Enumeration e = itemIds.elements();
			while(e.hasMoreElements())
			{
				String itemId = (String)e.nextElement();
				if(itemId.equals(imemb.getGroupItemId()))
				{
					membership.registrations.removeElementAt(x);
					x--;
				}
			}
			// The membership is written back once per loop pass, so changes are saved as they
			// happen.
			this.updateMembership(membership);
		}
		}

	private Vector getRemovedItemIds(GroupItem origin, GroupItem replacement)
	{
		// Lists ids found in the origin tree but not in the replacement tree. For example, origin
		// [r, a, b] and replacement [r, b, c] give [a].
		Vector res = new Vector();
		Vector ids1 = new Vector();
		this.getItemIds(origin,ids1);
		Vector ids2 = new Vector();
		this.getItemIds(replacement,ids2);
		Enumeration e1,e2;
		String id1,id2;
		e1 = ids1.elements();
		while(e1.hasMoreElements())
		{
			id1 = (String)e1.nextElement();
			boolean found = false;
			e2 = ids2.elements();
			while(e2.hasMoreElements())
			{
				id2 = (String)e2.nextElement();
				if (id2.equals(id1))
				{
					found = true;
					break;
				}
					
			}
			if (!found)
				res.addElement(id1);
		}
		return(res);
	}

	/**
	 * Collects ids depth-first in pre-order, parent before children. A null child list is treated
	 * as a leaf.
	 */
	private void getItemIds(GroupItem item, Vector ids)
	{
		ids.addElement(item.getOid());
		if (item.getChildItems()!=null)
		{
			Enumeration e = item.getChildItems().elements();
			while(e.hasMoreElements())
				this.getItemIds((GroupItem)e.nextElement(),ids);
		}
	}


	private void initConfiguration(){
		// Reloads the config right after a first save, so pmConfig holds what storage returns.
		// Only then are the default group and user created.
		pmConfig = this.persistentStorage.loadConfig();
		if (pmConfig == null)
		{
			pmConfig=new ConfigInfo();
			this.persistentStorage.saveConfig(pmConfig);
			pmConfig = this.persistentStorage.loadConfig();
			createDefaultItems();
		}
	}

	
	private void preloadInformation(){
		// Each table is whatever the storage returns. All four are read once, at construction.
		items = persistentStorage.loadRootItems();
		groups = persistentStorage.loadGroups();
		users = persistentStorage.loadProfiles();
		memberships = persistentStorage.loadMemberships();
	}

	/**
	 * Root, time and counter joined by '#'. For example, "u1" at millis 1000 with counter 7 gives
	 * "u1#1000#7".
	 */
	private String newId(String firstId){
		return(new
			String(firstId+"#"+System.currentTimeMillis()+"#"+counter++));
	}

	/**
	 * Two roots, then time and counter. For example, "u1", "g1" gives "u1#g1#1000#8".
	 */
	private String newId(String firstId,String secondId){
		return(new
			String(firstId+"#"+secondId+"#"+System.currentTimeMillis()+
				"#"+counter++));
	}
	
	private void checkInvalidCharactersRoot(String
			id) throws InvalidParameterException{
		if(id==null)
			throw
			new InvalidParameterException(MSG_NULL_PARAM);
		// Works on UTF-8 bytes. Any non-ASCII character encodes to negative bytes, which cast to
		// chars far above 'z' and are rejected.
		byte[] stringBytes;
		try
		{
			stringBytes = id.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new InvalidParameterException("Invalid charset");
		}
		for(int x=0;x<stringBytes.length;x++)
		{
			char c = (char)stringBytes[x];
			// Allowed characters are ASCII letters, digits and _ - @ . =, and '#' is excluded. For
			// example, "u1" passes, while "u1#5" is rejected, which keeps root ids free of the
			// separator used by generated ids.
			if ((c<'a' || c>'z') && (c<'A' || c>'Z') && (c<'0' || c>'9') && c!='_' && c!='-' && c!='@' && c!='.' && c!='=')
			{
				throw new InvalidParameterException("Invalid character "+c+" in id, only a-Z A-Z _- @ . = characters allowed");
			}
		}
	}

	private void checkInvalidCharactersNotRoot(String
			id) throws InvalidParameterException{
		if(id==null)
			throw
			new InvalidParameterException(MSG_NULL_PARAM);
		byte[] stringBytes;
		try
		{
			stringBytes = id.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new InvalidParameterException(MSG_NULL_PARAM);
		}
		for(int x=0;x<stringBytes.length;x++)
		{
			char c = (char)stringBytes[x];
			// Same set as the root check plus '#', so generated ids such as "g1#1000#4" pass.
			if ((c<'a' || c>'z') && (c<'A' || c>'Z') && (c<'0' || c>'9') && c!='_' && c!='-' && c!='@' && c!='.' && c!='=' && c!='#')
			{
				throw new InvalidParameterException("Invalid character "+c+" in id, only a-Z A-Z _- @ . = characters allowed");
			}
		}
	}


	/**
	 * Joins with '_', for example "u1_g1". This is the key format used by deleteMembership and the
	 * memberships table.
	 */
	private String newMembId(String firstId,String secondId){
		return(new
			String(firstId+"_"+secondId));
	}
	
	private String getRootId(String
			groupItemId){
		// The prefix up to the first '#'. For example, "g1#1000#4" gives "g1". Returns null when
		// there is no '#'.
		int subIndex = groupItemId.indexOf('#');
		if(subIndex==-1)
			return null;
		else
			return groupItemId.substring(0,subIndex);
	}

	private void checkValidIds(GroupItem item,String rootId, Hashtable usedIds) throws
	InvalidParameterException{
		// Recursive tree check. The shared usedIds map catches an id that appears twice anywhere
		// in the tree, not just among siblings.
		if(item==null)
			throw new
			InvalidParameterException(MSG_NULL_SUBOBJECT);
		
		String subId=item.getOid();
		// The item's own id must carry the root prefix, and so must every child visited below.
		if(!isSubId(rootId,subId))
			throw new
				InvalidParameterException("Invalid id in item "
						+subId+" expecting "+rootId);
		if(usedIds.containsKey(item.getOid()))
				throw new InvalidParameterException("Multiple items with same id");
		usedIds.put(item.getOid(),Boolean.TRUE);
		Enumeration
			e=item.childItems.elements();
		while(e.hasMoreElements()){
			GroupItem tmp=(GroupItem)e.nextElement();
			if(tmp==null)
				throw new
				InvalidParameterException(MSG_NULL_SUBOBJECT);
			checkValidIds(tmp,rootId,usedIds);
		}
	}
	
	
	/**
	 * Checks a flat list of sub-objects and records each oid in the shared map. A null element is
	 * rejected.
	 */
	private void checkValidIds(String rootId, Vector persObjects,Hashtable usedIds) throws
	InvalidParameterException{
		Enumeration
			e=persObjects.elements();
		while(e.hasMoreElements()){
			PersistentObject tmp=(PersistentObject)e.nextElement();
			if(tmp==null)
				throw new
				InvalidParameterException(MSG_NULL_SUBOBJECT);
			String subId=tmp.getOid();
			if(!isSubId(rootId,subId))
				throw new
					InvalidParameterException("Invalid id in sub-object between root "+rootId+" and sub "+subId);
			if(usedIds.containsKey(tmp.getOid()))
					//double entry in the tree
					throw new InvalidParameterException("Multiple items with same id");
			usedIds.put(tmp.getOid(),Boolean.TRUE);
		}
	}

	/**
	 * Single-object form, used for a company's address. It does not check for null itself, and its
	 * caller checks before calling.
	 */
	private void checkValidIds(String rootId,PersistentObject
			persObject,Hashtable usedIds) throws InvalidParameterException{
			String subId=persObject.getOid();
			if(!isSubId(rootId,subId))
				throw new
					InvalidParameterException("Invalid id in sub-object between root "
							+rootId+" and sub "+subId);
			if(usedIds.containsKey(persObject.getOid()))
					throw new InvalidParameterException("Multiple items with same id");
			usedIds.put(persObject.getOid(),Boolean.TRUE);
	}
	
	
	private void checkValidIds(UserProfile user,Hashtable usedIds) throws
	InvalidParameterException
	{
		// Every list uses the same usedIds map. For example, a phone oid reused as a device oid
		// fails as "Multiple items with same id".
		String rootId=user.getOid();
		if(Log.DEBUG_MODE)
			LOG.debug("checking IDs for addresses");				
		checkValidIds(rootId,user.addresses,usedIds);
		if(Log.DEBUG_MODE)
			LOG.debug("checking IDs for phones");				
		checkValidIds(rootId,user.phones,usedIds);
		if(Log.DEBUG_MODE)
			LOG.debug("checking IDs for userCompanies");				
		checkValidIds(rootId,user.userCompanies,usedIds);
		if(Log.DEBUG_MODE)
			LOG.debug("checking IDs for userDevices");				
		checkValidIds(rootId,user.userDevices,usedIds);
		if(Log.DEBUG_MODE)
			LOG.debug("checking IDs for webAddresses");				
		checkValidIds(rootId,user.webAddresses,usedIds);
		// Companies are checked twice, once as a list and once for their nested web addresses,
		// phones and optional address, all against the user's root id.
		Enumeration
			e=user.userCompanies.elements();
		while(e.hasMoreElements())
		{

			if(Log.DEBUG_MODE)
				LOG.debug("checking IDs for companies");				
			Company tmp=(Company)e.nextElement();
			if(tmp==null)
				throw new
				InvalidParameterException(MSG_NULL_SUBOBJECT);
			if(Log.DEBUG_MODE)
				LOG.debug("checking IDs for webAddresses");				
			checkValidIds(rootId,tmp.webAddresses,usedIds);
			if(Log.DEBUG_MODE)
				LOG.debug("checking IDs for phones");				
			checkValidIds(rootId,tmp.phones,usedIds);
			if(tmp.address!=null)
			{
				if(Log.DEBUG_MODE)
					LOG.debug("checking IDs for address");				
				checkValidIds(rootId,tmp.address,usedIds);
			}
		}
		if(Log.DEBUG_MODE)
			LOG.debug("done checking IDs");				

	}

    /**
     * Compares the part before the first '#' with rootId. For example, root "u1" gives true for
     * "u1#5#0", false for "u10#5#0", and false for "u1" since it has no '#'.
     */
    private boolean isSubId(String rootId,String subId){
    	//subObjId="userId#time#counter"
    	// parse first '#', check if same as UserId
    	int subIndex=subId.indexOf('#');
    	if(subIndex==-1)
    		return false;
    	String subIdRoot=subId.substring(0,subIndex);
    	if(!rootId.equals(subIdRoot))
    		return false;
    	return true;
    }
    
    private void preloadGroup(String groupId) throws InvalidParameterException{
    	// Only tests existence and does not load the group into the table. It throws when neither
    	// the table nor storage knows the id.
    	if(groups.containsKey(groupId))
			return;
    	GroupContainer group=persistentStorage.getGroup(groupId);
		if(group==null)
			throw new InvalidParameterException(MSG_UNKNOWN_GROUP);
    }
    private void checkNewGroup(String
			groupId) throws InvalidParameterException{
    	// Inverts preloadGroup: an unknown group returns normally and a known one throws "existing
    	// group".
    	try{
        	preloadGroup(groupId);
    	}
    	catch(InvalidParameterException e){
    		return;
    	}
    	throw new InvalidParameterException("existing group");
    }
    
    
    private void preloadUser(String userId) throws InvalidParameterException{
    	if(users.containsKey(userId))
			return;
    	UserProfile user=persistentStorage.getUser(userId);
		if(user==null)
			throw new InvalidParameterException(MSG_UNKNOWN_USER);
    }
    private void checkNewUser(String
			userId) throws InvalidParameterException{
    	// Inverts preloadUser: an unknown user passes and a known one throws "existing user".
    	try{
        	preloadUser(userId);
    	}
    	catch(InvalidParameterException e){
    		return;
    	}
    	throw new InvalidParameterException("existing user");
    }

	public boolean cleanFilter(Filter filter) throws InvalidParameterException {
		if (filter == null || filter.getOids()==null || filter.getPersonalProfileId()==null)
			throw new InvalidParameterException("Invalid filter");
		boolean hasChanged = false;
		// Compares the filter against the profile as it is now. Oids of sub-objects deleted since
		// the filter was built are removed from it.
		UserProfile personal = this.getUserProfile(filter.getPersonalProfileId());
		Vector fullOids = this.getAllOids(personal);
		Vector oids = filter.getOids();
		// The filter's own vector is edited in place, stepping x back after each removal. For
		// example, [u1, u1#1#0, u1#2#1] where u1#2#1 is gone becomes [u1, u1#1#0] and returns
		// true.
		for (int x=0; x<oids.size(); x++){
			String tmpOid = (String) oids.elementAt(x);
			if (!this.existOid(fullOids, tmpOid)){
				oids.removeElementAt(x);
				x--;
				hasChanged = true;
			}
		}
		filter.setOids(oids);
		return hasChanged;
	}

	@Override
	public Filter createFilter(String filterName, UserProfile personalProfile) 
		throws InvalidParameterException {
		// The new filter starts with every oid of the profile, so it exposes everything until oids
		// are removed. It is not stored until updateFilter is called.
		Filter tmpFilter = new Filter();
		Vector oids = this.getAllOids(personalProfile);
		tmpFilter.setOids(oids);
		tmpFilter.setPersonalProfileId(personalProfile.getOid());
		tmpFilter.setName(filterName);
		return tmpFilter;
	}

	@Override
	public void deleteFilter(Filter filter) throws InvalidParameterException{
		String partner,filterName;
		// Removes the filter by name and clears every partner mapping that names it, then saves
		// the config once.
		pmConfig.activeFilters.remove(filter.name);
		Enumeration e = pmConfig.partnersFilters.keys();
		while (e.hasMoreElements()){
			partner=(String)e.nextElement();
			filterName = (String)pmConfig.partnersFilters.get(partner);
			if (filterName.equals(filter.getName()))
				pmConfig.partnersFilters.remove(partner);
		}
		persistentStorage.saveConfig(pmConfig);
	}
	
	@Override
	public Vector getFilters()
		throws InvalidParameterException {
		Filter tmpFilter,filter;
		Vector res= new Vector();
		// Returns separate Filter objects filled by clone. Changes to them take effect only
		// through updateFilter.
		Enumeration e =pmConfig.activeFilters.elements();
		while (e.hasMoreElements()){
			filter=(Filter)e.nextElement();
			tmpFilter = new Filter();
			tmpFilter.clone(filter);
			res.addElement(tmpFilter);
		}
		return res;
	}

	@Override
	public Filter getFilterForPartner(String partnerId)
		throws InvalidParameterException {
		if (partnerId == null)
			throw new InvalidParameterException("invalid partner profile");

		// Resolves in two steps: partner id to filter name, then filter name to the stored filter.
		String filterName= (String) pmConfig.partnersFilters.get(partnerId);
		if (filterName == null )
			throw new InvalidParameterException("no filter set for this partner");

		Filter tmpFilter = (Filter) pmConfig.activeFilters.get(filterName);
		// A filter with stale oids is cleaned and saved back. The object returned is the stored
		// filter itself, not a copy.
		boolean hasChanged = this.cleanFilter(tmpFilter);
		if (hasChanged)
			this.updateFilter(tmpFilter);
		if (tmpFilter == null)
			throw new InvalidParameterException("no filter for this user");
		return tmpFilter;
	}

	private UserProfile getFilteredProfile(Filter filter) throws InvalidParameterException {
		if (filter==null || filter.getPersonalProfileId()==null || filter.getOids()==null)
			throw new InvalidParameterException("invalid filter");
		// Stale oids are dropped first and saved, so the export reflects the profile's current
		// sub-objects.
		boolean hasChanged = cleanFilter(filter);
		if (hasChanged)
			updateFilter(filter);
			
		Vector oids = filter.getOids();
		// getUserProfile returns a copy, so the pruning below never changes the cached profile.
		UserProfile personal = getUserProfile(filter.getPersonalProfileId());
		// The filter must list the profile's own oid, otherwise nothing at all is exported.
		if (!existOid(oids, personal.getOid()))
		{
			throw new InvalidParameterException("no profile oid in filter");
		}
		// Keeps only the profile-level params whose oid is in the filter, stepping back after each
		// removal.
		for (int x=0; x<personal.getParams().size(); x++){
			Param el = (Param) personal.getParams().elementAt(x);
			if (!this.existOid(oids, el.getOid())){
				personal.getParams().removeElementAt(x);
				x--;
			}
		}
		// For each address, its params are pruned first, then the address itself is dropped if its
		// oid is absent.
		for (int x=0; x<personal.getAddresses().size(); x++){
			Address el = (Address) personal.getAddresses().elementAt(x);
			for (int z=0; z<el.getParams().size(); z++)
			{
				Param tmpParam = (Param) el.getParams().elementAt(z);
				if (!this.existOid(oids, tmpParam.getOid())){
					el.getParams().removeElementAt(z);
					z--;
				}
			}
			if (!this.existOid(oids, el.getOid())){
				personal.getAddresses().removeElementAt(x);
				x--;
			}
		}
		// A company's params are always pruned. Its phones and web addresses are pruned only when
		// the company itself is kept.
		for (int x=0; x<personal.getUserCompanies().size(); x++){
			Company el = (Company) personal.getUserCompanies().elementAt(x);
			for (int z=0; z<el.getParams().size(); z++)
			{
				Param tmpParam = (Param) el.getParams().elementAt(z);
				if (!this.existOid(oids, tmpParam.getOid())){
					el.getParams().removeElementAt(z);
					z--;
				}
			}
			if (!this.existOid(oids, el.getOid())){
				personal.getUserCompanies().removeElementAt(x);
				x--;
			}
			else
			{
				for (int y=0; y<el.getPhones().size(); y++){
					Phone el2 = (Phone) el.getPhones().elementAt(y);
					for (int z=0; z<el2.getParams().size(); z++)
					{
						Param tmpParam = (Param) el2.getParams().elementAt(z);
						if (!this.existOid(oids, tmpParam.getOid())){
							el2.getParams().removeElementAt(z);
							z--;
						}
					}
					if (!this.existOid(oids, el2.getOid())){
						el.getPhones().removeElementAt(y);
						y--;
					}
				}
				for (int y=0; y<el.getWebAddresses().size(); y++){
					Web el2 = (Web) el.getWebAddresses().elementAt(y);
					for (int z=0; z<el2.getParams().size(); z++)
					{
						Param tmpParam = (Param) el2.getParams().elementAt(z);
						if (!this.existOid(oids, tmpParam.getOid())){
							el2.getParams().removeElementAt(z);
							z--;
						}
					}
					if (!this.existOid(oids, el2.getOid())){
						el.getWebAddresses().removeElementAt(y);
						y--;
					}
				}
			}
		}
		// Profile-level phones are pruned the same way as addresses: params first, then the phone
		// itself.
		for (int x=0; x<personal.getPhones().size(); x++){
			Phone el = (Phone) personal.getPhones().elementAt(x);
			for (int z=0; z<el.getParams().size(); z++)
			{
				Param tmpParam = (Param) el.getParams().elementAt(z);
				if (!this.existOid(oids, tmpParam.getOid())){
					el.getParams().removeElementAt(z);
					z--;
				}
			}
			if (!this.existOid(oids, el.getOid())){
				personal.getPhones().removeElementAt(x);
				x--;
			}
		}
		// Devices follow the same two-level pruning: params, then the device.
		for (int x=0; x<personal.getUserDevices().size(); x++){
			Device el = (Device) personal.getUserDevices().elementAt(x);
			for (int z=0; z<el.getParams().size(); z++)
			{
				Param tmpParam = (Param) el.getParams().elementAt(z);
				if (!this.existOid(oids, tmpParam.getOid())){
					el.getParams().removeElementAt(z);
					z--;
				}
			}
			if (!this.existOid(oids, el.getOid())){
				personal.getUserDevices().removeElementAt(x);
				x--;
			}
		}
		// Profile-level web addresses are the last list pruned, after which the copy holds only
		// oids listed in the filter.
		for (int x=0; x<personal.getWebAddresses().size(); x++){
			Web el = (Web) personal.getWebAddresses().elementAt(x);
			for (int z=0; z<el.getParams().size(); z++)
			{
				Param tmpParam = (Param) el.getParams().elementAt(z);
				if (!this.existOid(oids, tmpParam.getOid())){
					el.getParams().removeElementAt(z);
					z--;
				}
			}
			if (!this.existOid(oids, el.getOid())){
				personal.getWebAddresses().removeElementAt(x);
				x--;
			}
		}
		return personal;
	}
	@Override
	public void updateFilter(Filter filter) throws InvalidParameterException{
		Filter tmpFilter = new Filter();
		// The filter is stored as a clone keyed by name, so saving a filter with an existing name
		// replaces the earlier one.
		tmpFilter.clone(filter);
		pmConfig.activeFilters.put(tmpFilter.name,tmpFilter);
		persistentStorage.saveConfig(pmConfig);
	}

	@Override
	public void setFilterForPartner(String userId,String filterName)
		throws InvalidParameterException {
		// Only names already in activeFilters may be assigned. Each partner maps to at most one
		// filter name.
		if (!pmConfig.activeFilters.containsKey(filterName))
			throw new InvalidParameterException("Invalid filter");
		
		pmConfig.partnersFilters.put(userId,filterName);
		persistentStorage.saveConfig(pmConfig);
	}
	@Override
	public void unsetFilterForPartner(String partnerId)
		throws InvalidParameterException 
	{
		// Removing a partner with no mapping is harmless. The config is saved either way.
		pmConfig.partnersFilters.remove(partnerId);
		persistentStorage.saveConfig(pmConfig);
	}

	/**
	 * Linear search using equals on each list element.
	 */
	private boolean existOid(Vector oids, String oid){
		Enumeration e = oids.elements();
		String id;
		while (e.hasMoreElements()){
			id = (String)e.nextElement();
			if (id.equals(oid)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Collects every oid reachable in the profile, starting with the profile's own oid, and skips
	 * repeats. This list seeds createFilter and is the reference set for cleanFilter.
	 */
	private Vector getAllOids(UserProfile personal)
	{
		Vector oids = new Vector();
		oids.addElement(personal.getOid());
		Param tmpParam;
		for (int z=0; z<personal.getParams().size(); z++)
		{
			tmpParam = (Param) personal.getParams().elementAt(z);
			if (!this.existOid(oids, tmpParam.getOid())){
				oids.addElement(tmpParam.getOid());
			}
		}
		for (int x=0; x<personal.getAddresses().size(); x++){
			Address el = (Address) personal.getAddresses().elementAt(x);
			if (!this.existOid(oids, el.getOid())){
				oids.addElement( el.getOid());
			}
			for (int z=0; z<el.getParams().size(); z++)
			{
				tmpParam = (Param) el.getParams().elementAt(z);
				if (!this.existOid(oids, tmpParam.getOid())){
					oids.addElement(tmpParam.getOid());
				}
			}
		}
		// Company oids, their params, and the oids and params of each nested phone and web address
		// are all added.
		for (int x=0; x<personal.getUserCompanies().size(); x++){
			Company el = (Company) personal.getUserCompanies().elementAt(x);
			if (!this.existOid(oids, el.getOid())){
				oids.addElement( el.getOid());
			}
			for (int z=0; z<el.getParams().size(); z++)
			{
				tmpParam = (Param) el.getParams().elementAt(z);
				if (!this.existOid(oids, tmpParam.getOid())){
					oids.addElement(tmpParam.getOid());
				}
			}
			for (int y=0; y<el.getPhones().size(); y++){
				Phone el2 = (Phone) el.getPhones().elementAt(y);
				if (!this.existOid(oids, el2.getOid())){
					oids.addElement( el2.getOid());
				}
				for (int z=0; z<el2.getParams().size(); z++)
				{
					tmpParam = (Param) el2.getParams().elementAt(z);
					if (!this.existOid(oids, tmpParam.getOid())){
						oids.addElement(tmpParam.getOid());
					}
				}
			}
			for (int y=0; y<el.getWebAddresses().size(); y++){
				Web el2 = (Web) el.getWebAddresses().elementAt(y);
				if (!this.existOid(oids, el2.getOid())){
					oids.addElement( el2.getOid());
				}
				for (int z=0; z<el2.getParams().size(); z++)
				{
					tmpParam = (Param) el2.getParams().elementAt(z);
					if (!this.existOid(oids, tmpParam.getOid())){
						oids.addElement(tmpParam.getOid());
					}
				}
			}
		}
		// The profile's phones, devices and web addresses are added last, each with its params.
		for (int x=0; x<personal.getPhones().size(); x++){
			Phone el = (Phone) personal.getPhones().elementAt(x);
			if (!this.existOid(oids, el.getOid())){
				 oids.addElement(el.getOid());
			}
			for (int z=0; z<el.getParams().size(); z++)
			{
				tmpParam = (Param) el.getParams().elementAt(z);
				if (!this.existOid(oids, tmpParam.getOid())){
					oids.addElement(tmpParam.getOid());
				}
			}
		}
		for (int x=0; x<personal.getUserDevices().size(); x++){
			Device el = (Device) personal.getUserDevices().elementAt(x);
			if (!this.existOid(oids, el.getOid())){
				oids.addElement(el.getOid());
			}
			for (int z=0; z<el.getParams().size(); z++)
			{
				tmpParam = (Param) el.getParams().elementAt(z);
				if (!this.existOid(oids, tmpParam.getOid())){
					oids.addElement(tmpParam.getOid());
				}
			}
		}
		for (int x=0; x<personal.getWebAddresses().size(); x++){
			Web el = (Web) personal.getWebAddresses().elementAt(x);
			if (!this.existOid(oids, el.getOid())){
				oids.addElement(el.getOid());
			}
			for (int z=0; z<el.getParams().size(); z++)
			{
				tmpParam = (Param) el.getParams().elementAt(z);
				if (!this.existOid(oids, tmpParam.getOid())){
					oids.addElement(tmpParam.getOid());
				}
			}
		}
		return oids;
	}
}
