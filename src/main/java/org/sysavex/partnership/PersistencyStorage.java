package org.sysavex.partnership;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.partnership.data.Address;
import org.sysavex.partnership.data.Company;
import org.sysavex.partnership.data.ConfigInfo;
import org.sysavex.partnership.data.Device;
import org.sysavex.partnership.data.GroupContainer;
import org.sysavex.partnership.data.GroupItem;
import org.sysavex.partnership.data.GroupMembership;
import org.sysavex.partnership.data.ItemMembership;
import org.sysavex.partnership.data.Param;
import org.sysavex.partnership.data.PersistentObject;
import org.sysavex.partnership.data.Phone;
import org.sysavex.partnership.data.UserProfile;
import org.sysavex.partnership.data.Web;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBFactory;
import org.neodatis.odb.Objects;
import org.neodatis.odb.core.query.IQuery;
import org.neodatis.odb.core.query.criteria.Where;
import org.neodatis.odb.impl.core.query.criteria.CriteriaQuery;

/**
 * The presistency manager
 *
 */
public class PersistencyStorage implements PersistencyInterface 
{
	private static final IbiLoggerInterface LOG = Log.getLog(PersistencyStorage.class.getName());

	/**
	 * Name of the member matched in every by-oid query and delete below. It has to agree with the
	 * field name in the stored classes.
	 */
	private static final String OID         = "oid";
	/**
	 * Appended to the database path to name the defragmentation target, so the copy is written
	 * beside the live file.
	 */
	private static final String SUFFIX_TMP  = "_tmp";

	/**
	 * The path every method opens. Both setters rebuild it from odbDir and odbName, so it stays
	 * consistent only when changed through them. The initial value equals odbName with an empty
	 * directory.
	 */
	private static String odbPath  = "/Sysavex/System/SysavexDatabase.neodatis";	
	private static String odbDir   = "";
	private static String odbName  = "/Sysavex/System/SysavexDatabase.neodatis";	

	/**
	 * Sets the name of the database
	 * 
	 * @param dbName
	 */
	public static void setDatabaseName(String dbName)
	{
		odbName  = dbName;	
		// Plain concatenation with no separator added. Directory "/data" with name "/db.neodatis"
		// gives "/data/db.neodatis", but "/data" with "db.neodatis" gives "/datadb.neodatis".
		// Every method opens the file afresh, so the new path applies from the next call on.
		odbPath  = odbDir + odbName;	
	}

	/**
	 * Sets the directory where to save the database
	 * 
	 * @param dirName
	 */
	public static void setDatabaseDirectory(String dirName)
	{
		odbDir  = dirName;	
		odbPath  = odbDir + odbName;	
	}

	
	/**
	 * Removes all objects of a given class and their children
	 * 
	 * @param odb
	 * @param delclass
	 */
	private void deleteObjectsFromClass(ODB odb, Class delclass)
	{
		boolean inMemory = false;
		IQuery query = new CriteriaQuery( delclass);
        Objects objects = odb.getObjects(query, inMemory );
		while(objects.hasNext()) 
		{
			// deleteCascade also removes the objects this one references. There is one commit
			// after the loop, so if a delete throws, commit is not reached here.
			odb.deleteCascade(objects.next());
		}
		odb.commit();
		return;
	}

	
	/**
	 * Removes all objects of a given class without deleting their children.
	 * 
	 * @param odb
	 * @param delclass
	 */
	private void deleteObjectsFromClassNoCascade(ODB odb, Class delclass)
	{
		boolean inMemory = false;
		IQuery query = new CriteriaQuery( delclass);
        Objects objects = odb.getObjects(query, inMemory );
		while(objects.hasNext()) 
		{
			// Plain delete leaves referenced objects in the store.
			odb.delete(objects.next());
		}
		odb.commit();
		return;
	}

	
	/**
	 * Removes all objects of a given class and their children - uses a where clause
	 * 
	 * @param odb
	 * @param delclass
	 */
	private void deleteObjectsFromClassAndMember(ODB odb, Class delclass, String memberName, String memberValue)
	{
		boolean inMemory = false;
		// Every object of the class whose member equals the value is removed, so several objects
		// sharing one oid all go.
		IQuery query = new CriteriaQuery( delclass, Where.equal(memberName, memberValue) );
        Objects objects = odb.getObjects(query, inMemory );
		while(objects.hasNext()) 
		{
			odb.deleteCascade(objects.next());
		}
		odb.commit();
		return;
	}

	
	/**
	 * Currently does nothing.
	 */
	@Override
	public void deleteObjects(Vector groups, Vector items, Vector users, Vector memberships)
	{
		
	}
	
	
	/**
	 * Currently does nothing.
	 * 
	 * @param groups
	 * @param items
	 * @param users
	 * @param memberships
	 */
	@Override
	public void saveObjects(Vector groups, Vector items, Vector users, Vector memberships)
	{
		
	}

	
	/**
	 * Deletes all core database objects from the database
	 */
	@Override
	public void deleteAllObjects()
	{
		ODB odb = null;
		
		try
		{
			odb = ODBFactory.open(odbPath);
			// Each helper commits its own class before the next starts. A failure partway leaves
			// the earlier classes already deleted. Cascades from earlier classes may already have
			// removed objects of later classes, so later calls can find nothing. GroupItem alone
			// is deleted without cascade.
			deleteObjectsFromClass(odb, UserProfile.class);
			deleteObjectsFromClass(odb, Address.class);
			deleteObjectsFromClass(odb, Company.class);
			deleteObjectsFromClass(odb, Device.class);
			deleteObjectsFromClass(odb, Phone.class);
			deleteObjectsFromClass(odb, Web.class);
			deleteObjectsFromClass(odb, GroupContainer.class);
			deleteObjectsFromClassNoCascade(odb, GroupItem.class);
			deleteObjectsFromClass(odb, GroupMembership.class);
			deleteObjectsFromClass(odb, ItemMembership.class);
			deleteObjectsFromClass(odb, Param.class);
			deleteObjectsFromClass(odb, ConfigInfo.class);
		}
		finally
		{
			// odb stays null when open throws, so close is skipped.
			if(odb!=null)
			{
				odb.close();
			}
		}		
	}
	
	
	/**
	 * Currently does nothing.
	 * 
	 */
	public void deleteAllNonCoreObjects()
	{
	}
	
	
	/**
	 * Loads the system configuration
	 * 
	 * @return	ConfigInfo
	 */
	@Override
	public ConfigInfo loadConfig()
	{
		ODB odb = null;
		
		try
		{
			odb = ODBFactory.open(odbPath);
			IQuery query = new CriteriaQuery(ConfigInfo.class);
			Objects objects = odb.getObjects( query );
			
			// Returns null on an empty store. Only the first ConfigInfo is returned, and
			// saveConfig keeps it to one.
			if(objects.hasNext()==false)
			{
				return null;
			}
			
			return (ConfigInfo)objects.next();
		}
		finally
		{
			if(odb!=null)
			{
				odb.close();
			}
		}		
	}
	
	
	/**
	 * Saves the system configuration
	 * 
	 * @param cfg
	 */
	@Override
	public void saveConfig(ConfigInfo cfg)
	{
		ODB odb = null;
		
		try
		{
			odb = ODBFactory.open(odbPath);
			// Remove every stored ConfigInfo first so loadConfig finds only this one. The delete
			// is committed on its own, so if store then fails, no configuration is left.
			deleteObjectsFromClass(odb, ConfigInfo.class);
			odb.store(cfg);
		}
		finally
		{
			if(odb!=null)
			{
				odb.close();
			}
		}		
	}
	

	/**
	 * Prepares the database for use by defragmenting it into a temporary
	 * file and moving that file back in place
	 */
	@Override
	public void initPersistentStorage()
	{
		ODB  odb = null;
		
		odb = ODBFactory.open(odbPath);
    	// Writes a compacted copy to odbPath + "_tmp", e.g.
    	// "/Sysavex/System/SysavexDatabase.neodatis_tmp". The source is closed before the copy is
    	// moved over it.
    	odb.defragmentTo(odbPath + SUFFIX_TMP);
    	odb.close();

		try {
			Files.move(Paths.get(odbPath + SUFFIX_TMP), Paths.get(odbPath), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LOG.error("Unable to replace the database by its compacted copy: " + e.getMessage());
		}
	}
	
	
	/**
	 * Deletes the objects of a given class with the given oid, together with their children
	 * 
	 * @param className
	 * @param oidValue
	 */
	private void deleteCascadeObject(Class className, String oidValue)
	{
		ODB  odb = null;
		
		try
		{
			odb = ODBFactory.open(odbPath);
            // Cascading, so objects referenced by the matched one are removed too.
            deleteObjectsFromClassAndMember(odb, className, OID, oidValue);
		}
		finally
		{
			if(odb!=null)
			{
				odb.close();
			}
		}
	}	
	
	/**
	 * Deletes a group from the available object store.  Removes all subgroups
	 * and any related association objects.
	 * 
	 * @param group The object defining the group to remove
	 */
	@Override
	public void deleteGroup(GroupContainer group)
	{
		// group must be non-null; its oid selects what is deleted.
		deleteCascadeObject(GroupContainer.class, group.getOid());
	}
	
	
	/**
	 * Remove the given membership.  Removes any related association objects.
	 * 
	 * @param membership The object defining the membership to remove
	 */
	@Override
	public void deleteMembership(GroupMembership membership)
	{
		deleteCascadeObject(GroupMembership.class, membership.getOid());
	}
	
	
	/**
	 * Remove a user.  Removes any related association objects.
	 * 
	 * @param profile The user to remove.
	 */
	@Override
	public void deleteProfile(UserProfile profile)
	{
		deleteCascadeObject(UserProfile.class, profile.getOid());
	}
	
	
	/**
	 * Get a single object from the persistent storage by its OID
	 * 
	 * @param oid
	 * @param className 
	 */
	private Object getObjectsFromClass(Class className, String oid)
	{
		ODB  odb = null;
		
		try
		{
			odb = ODBFactory.open(odbPath);
			IQuery query = new CriteriaQuery(className, Where.equal(OID, oid));
		
			Objects objects = odb.getObjects( query );
			
			// Returns null when nothing matches. When several objects share the oid, only the
			// first is returned.
			if(objects.size() == 0)
			{
				return null;
			}
			
			return objects.getFirst();
		}
		finally
		{
			if(odb!=null)
			{
				odb.close();
			}
		}
	}	
	
	/**
	 * Get a set of stored objects
	 * 
	 * @param className 
	 */
	public Hashtable getAllObjectsFromClass(Class className)
	{
		Hashtable 	res = new Hashtable();
		ODB 		odb = null;
		
		try
		{
			odb = ODBFactory.open(odbPath);
			IQuery 	query   = new CriteriaQuery(className);
			Objects objects = odb.getObjects(query);
		
			while(objects.hasNext())
			{
				Object tmpObj = objects.next();
				// Keyed by oid, so objects sharing an oid collapse to the last one fetched. Every
				// stored object of the class must be a PersistentObject. Hashtable rejects a null
				// key, so a null oid throws here.
				res.put(((PersistentObject)tmpObj).getOid(), tmpObj);
			}
		}
		catch(Exception e)
		{
			return res;
		}
		finally
		{
			if(odb!=null)
			{
				odb.close();
			}
		}
		
		return res;
	}
	

	/**
	 * Loads the set of currently registered group definitions
	 * @return
	 */
	@Override
	public Hashtable loadGroups()
	{
		return getAllObjectsFromClass(GroupContainer.class);
	}
	
	
	/**
	 * Loads the set of existing memberships
	 * 
	 * @return
	 */
	@Override
	public Hashtable loadMemberships()
	{
		return getAllObjectsFromClass(GroupMembership.class);
	}
	
	
	/**
	 * Loads the set of stored profiles
	 * 
	 * @return
	 */
	@Override
	public Hashtable loadProfiles()
	{
		return getAllObjectsFromClass(UserProfile.class);
	}
	

	/**
	 * Saves an object to the data store.
	 * 
	 * @param group The object defining the group to add
	 */
	@Override
	public void saveGroup(GroupContainer group)
	{
		ODB odb = null;
		
		try
		{
			odb = ODBFactory.open(odbPath);
            // Replace by oid: existing copies with this oid are removed, with their references,
            // then the new one is stored. The delete is committed first, so a failed store leaves
            // nothing under that oid.
            deleteObjectsFromClassAndMember(odb, GroupContainer.class, OID, group.getOid());
			odb.store(group);
		}
		finally
		{
			if(odb!=null)
			{
				odb.close();
			}
		}
	}
	
	
	/**
	 * Saves an object to the data store
	 * 
	 * @param membership The object defining the membership to add
	 */
	@Override
	public void saveMembership(GroupMembership membership)
	{
		ODB odb = null;
		
		try
		{
			odb = ODBFactory.open(odbPath);
			// Same replace-by-oid sequence as saveGroup.
			deleteObjectsFromClassAndMember(odb, GroupMembership.class, OID, membership.getOid());
			odb.store(membership);
		}
		finally
		{
			if(odb!=null)
			{
				odb.close();
			}
		}
	}
	
	
	/**
	 * Saves an object to the data store
	 * 
	 * @param profile The user to add.
	 */
	@Override
	public void saveProfile(UserProfile profile)
	{
		ODB odb = null;
		
		try
		{
			odb = ODBFactory.open(odbPath);
			// Same replace-by-oid sequence as saveGroup.
			deleteObjectsFromClassAndMember(odb, UserProfile.class, OID, profile.getOid());
			odb.store(profile);
		}
		finally
		{
			if(odb!=null)
			{
				odb.close();
			}
		}
	}

	
	/**
	 * Deletes a root-level GroupItem from storage.
	 * 
	 * @param item	The item to delete.
	 */
	@Override
	public void deleteRootItem(GroupItem item)
	{
		deleteCascadeObject(GroupItem.class, item.getOid());
	}

	
	/**
	 * Takes a group OID and returns its GroupContainer object
	 * 
	 * @param oid The unique object id of the group
	 * @return The object associated with given group id
	 */
	@Override
	public GroupContainer getGroup(String oid)
	{
		return (GroupContainer)getObjectsFromClass(GroupContainer.class, oid);
	}
	
	
	/**
	 * Get the UserProfile object for a given OID
	 * 
	 * @param oid The unique object id of the target user
	 * @return The target user's profile 
	 */
	@Override
	public UserProfile getUser(String oid)
	{
		return (UserProfile)getObjectsFromClass(UserProfile.class, oid);
	}

	
	/**
	 * Retrieves the set of all stored GroupItem objects, keyed by oid.
	 * 
	 * @return All stored GroupItem objects
	 */
	@Override
	public Hashtable loadRootItems()
	{
		return getAllObjectsFromClass(GroupItem.class);
	}
	
	
	/**
	 * Stores a root-level GroupItem to storage.
	 * 
	 * @param item	The item to save.
	 */
	@Override
	public void saveRootItem(GroupItem item)
	{
		ODB odb = null;
		
		try
		{
			odb = ODBFactory.open(odbPath);
			// Same replace-by-oid sequence as saveGroup.
			deleteObjectsFromClassAndMember(odb, GroupItem.class, OID, item.getOid());
			odb.store(item);
		}
		finally
		{
			if(odb!=null)
			{
				odb.close();
			}
		}
	}
}
