package org.sysavex.sdp.manager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.sysavex.sdp.data.ResourceContainer;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Runs as the cleaner task of its own Timer. Entries are spread over NB_CONCURENT_LISTS sub-lists,
 * each guarded by its own monitor. Methods that also hold this instance's monitor take it before
 * any sub-list monitor, and new code should keep that order.
 */
public class DiscoveryStore extends TimerTask implements DiscoveryStoreInterface {  
	protected static IbiLoggerInterface LOG = Log.getLog(DiscoveryStore.class.getName());
	/**
	 * Shared by all instances. The uid also carries instanceID, which keeps uids from different
	 * stores apart.
	 */
	protected static int cptUid = 1;
    protected String instanceID = "";
    
    protected int cleanerDelay;
    
	protected static int NB_CONCURENT_LISTS = 20;
	protected Vector[] descrLists;


	protected Timer cleanerTimer;
	protected static int MILLIS_PER_SECOND = 1000;
    
	/**
	 * only sub classes can be instanciated
	 */
	protected DiscoveryStore() {
		
	}
	
	public DiscoveryStore(String instanceID, int cleanerDelay) {
		if (Log.DEBUG_MODE)
			LOG.info(
				"Create DiscoveryStore");
    	this.instanceID = instanceID;
		this.cleanerDelay = cleanerDelay;
    }
    
    public void init() {
		descrLists = new Vector[NB_CONCURENT_LISTS];
		for (int x = 0; x< NB_CONCURENT_LISTS; x++)
			descrLists[x] = new Vector();
		cleanerTimer = new Timer();
		// Delay and period are in seconds: cleanerDelay 5 gives a run every 5000 ms, the first
		// after 5000 ms. cleanerDelay must be positive because Timer rejects a zero period. A
		// TimerTask can be scheduled only once, so init must run once per instance.
		cleanerTimer.schedule(this, cleanerDelay * MILLIS_PER_SECOND, cleanerDelay * MILLIS_PER_SECOND);
    }
    
    protected synchronized void saveResource(ResourceContainer resource) {
    	
    }
    protected synchronized void deleteResource(ResourceContainer resource) {
    	
    }
    
    public String getInstanceID() {
    	return instanceID;
    }
    
    
    /**
     * add (or modify) a ressource in the local discovery store
     * @param userId the id of the user that own the resource (set "" if local node is owner)
     * @param res the resource description to be added
     * @param timeout the resource duration as sent by the peer, only applied if positive
     * @param isLocal indicates if this is a local resource (set to false for model resources in SDPManager)
     * @param checkVersion indicated if we only update the entry if the version is more recent
     * @return the uid of the resource added
     */
    public synchronized String addResource(String userId, ResourceDescription res, int timeout, boolean isLocal, boolean checkVersion) {
    	// Stays null for a fresh uid. Otherwise it holds the existing container, which is updated
    	// in place and stays in its sub-list.
    	ResourceContainer newDescr = null;
        if (Log.DEBUG_MODE)
        	LOG.info(" - register resource "+ res.getUID());

    	try {
    		// the uid is empty, generate a new one
    		if (res.getUID() == null || res.getUID().equals(""))	{
    			String newuid = newUid();	
    			res.setUID(newuid);
    		} else // look for a previous version with the same uid in the cache
    		{
    			if (Log.DEBUG_MODE)
    				LOG.info(" - remove previous version");
    			// A remote update must come from the same userId as the stored entry, and a null
    			// userId never matches. Local updates skip that check. With checkVersion, an equal
    			// or older version is refused. Both refusals return null.
    			newDescr = this.getResource(res.getUID());
    			if (newDescr != null) {
	    			// this is the same uid, but a different user: FAIL
	    			if (!isLocal && (userId == null || !userId.equals(newDescr.getUserId())))
	    			{
	    				return null;  // security alert
	    			}
	    			// only update with a newer version
	    			if (checkVersion && res.getVersion() <= newDescr.getRes().getVersion())
	    			{
	    				return null;
	    			}   	
    			}
    		}
    		if (newDescr == null) {
		        // The sub-list is picked from the clock, so 1234 ms lands in list 14. This only
		        // spreads lock contention, so lookups by uid must scan every list.
		        newDescr = new ResourceContainer();
		        // Filled before it enters its sub-list, as getMatchingResources, which does not
		        // take this instance's monitor, may meet it there at once.
		        newDescr.setRes(res);
		        newDescr.setLocal(isLocal);
		        newDescr.setUserId(userId);
		        // select the vector to add the resource in
		        int listNb = (int)(System.currentTimeMillis() % NB_CONCURENT_LISTS);
		        synchronized (descrLists[listNb]) {
			        if (Log.DEBUG_MODE)
			            LOG.trace(" - added to sub list "+listNb);
			        descrLists[listNb].addElement(newDescr);
				}
	    	} else {
	    		// the stored copy of the previous version is replaced by the one saved below
	    		deleteResource(newDescr);
	    	}

        	newDescr.setRes(res);
        	newDescr.setLocal(isLocal);
        	// A timeout of zero or less leaves the container's current duration as it is.
        	if (timeout > 0)
        		newDescr.setDuration(timeout);
        	newDescr.setUserId(userId);
            saveResource(newDescr);
    		return newDescr.getRes().getUID();
    	}
    	catch (Exception e) {
			// Any exception is logged and reported as null, the same value used for a refused
			// update.
			if (Log.DEBUG_MODE)
				LOG.error("ERROR : could not register resource "+e.getMessage());
			e.printStackTrace();
		}
        return null;  
    }

    private ResourceContainer getResource(String uid) {
        if (Log.DEBUG_MODE)
        	LOG.info(" - get resource from its uid");
        
		// Reads the sub-lists without their monitors. The only caller, addResource, holds this
		// instance's monitor, as does every method that removes entries.
		for (int x = 0; x < NB_CONCURENT_LISTS; x++) {
			Vector descrList = descrLists[x];
			for (int y = 0; y < descrList.size(); y++) {
				ResourceContainer resource = (ResourceContainer) descrList.elementAt(y);
				// Containers with no description yet are skipped.
				if (resource.getRes()!=null && resource.getRes().getUID().equals(uid)) {
					return resource;
				}
			}
		}
		return null;
	}

    /**
     * remove all cached resources
     */
    public synchronized boolean cleanCachedEntries() 
    {
        if (Log.DEBUG_MODE)
    	    LOG.info(" - unregister all remote descriptions");

        for (int x = 0; x< NB_CONCURENT_LISTS; x++) {
	        synchronized (descrLists[x]) {	    
				Vector descrList = descrLists[x];
				// check if present in the vector of known ressources
				for (int y = 0; y < descrList.size(); y++) {
					ResourceContainer tmpDescr = (ResourceContainer) descrList
							.elementAt(y);
					if (!tmpDescr.isLocal()) {
						// Stepping y back re-examines the element shifted into slot y. The other
						// removal loops use the same pattern.
						descrList.removeElementAt(y--);
						deleteResource(tmpDescr);
					}
				}
			}
		}
		return true;  
    }
    
    /**
     * return all matching registered resources by this node excluding the external resources (local only, not dedicated for cache management)
     * @param request
     * @param isLocalRequest indicates if this is request from a local service (don't include remote matches)
     * @return vector of descriptions
     */
    public  Vector getMatchingResources(ResourceDescription request, int timeout, 
			boolean isLocalRequest) {
    	ResourceDescription[] requests = new ResourceDescription[1];
    	requests[0] = request;
    	return getMatchingResources(requests, timeout, isLocalRequest);
    }
    
    /**
     * look for a group of resources that all match at least one of the request
     * @param requests an array of resources to look for
     * @return an array of matching resources
     */
    public  Vector getMatchingResources(ResourceDescription[] requests, int timeout, 
			boolean isLocalRequest) {
		Vector res = new Vector();

		// get ressource from all sub lists
		for (int x = 0; x< NB_CONCURENT_LISTS; x++) {
			synchronized (descrLists[x]) {	    
				Vector descrList = descrLists[x];
				// check if present in the vector of known ressources
				for (int y = 0; y < descrList.size(); y++) {
					ResourceContainer tmpDescr = (ResourceContainer) descrList
							.elementAt(y);
					// only match with local descr if request is not local
					if (Log.DEBUG_MODE)
						LOG
								.trace(" - check one? islocal (description) "
										+ tmpDescr.isLocal()
										+ ", only match with local descr if request is not local - is local request ? "
										+ isLocalRequest);

					// Local entries can always match. Remote cached entries are considered only
					// for a local request.
					if (tmpDescr.isLocal() || isLocalRequest) {
						ResourceDescription resStored = tmpDescr.getRes();
						if (Log.DEBUG_MODE)
							LOG.trace(" - compare with " + resStored.getUID());
						for (int i = 0; i < requests.length; i++) {
							ResourceDescription request = requests[i];
							if (DescriptionMatcher.matches(request, resStored)) {
								if (Log.DEBUG_MODE)
									LOG.trace(" - yes, add");

								res.addElement(tmpDescr.getRes());
								// A stored description is added once even when several requests
								// match it.
								break; // only add once
							}
						}
					}
				}
			}
		}
		if (Log.DEBUG_MODE)
			LOG.info(" - return matching resources nb "+res.size());
		
		
		return res;
	}
    
   public synchronized boolean unregisterAll() {
       if (Log.DEBUG_MODE)
       	LOG.info(" - unregister all");

       for (int x = 0; x< NB_CONCURENT_LISTS; x++) {
	        synchronized (descrLists[x]) {	    
				Vector descrList = descrLists[x];
				// check if present in the vector of known ressources
				for (int y = 0; y < descrList.size(); y++) {
					ResourceContainer tmpDescr = (ResourceContainer) descrList.elementAt(y);
					descrList.removeElementAt(y--);
					deleteResource(tmpDescr);
				}
			}
		}
		return true;  
    }
    
   public synchronized void  unregisterAllOwner(String userId) {
	   // A null or empty userId removes nothing, so entries registered with "" are never removed
	   // here.
	   if (userId == null || userId.equals(""))
		   return;
       if (Log.DEBUG_MODE)
       	LOG.info(" - unregister all in store from user "+userId);

       for (int x = 0; x< NB_CONCURENT_LISTS; x++) {
	        synchronized (descrLists[x]) {	    
				Vector descrList = descrLists[x];
				// check if present in the vector of known ressources
				for (int y = 0; y < descrList.size(); y++) {
					ResourceContainer tmpDescr = (ResourceContainer) descrList.elementAt(y);
					if (Log.DEBUG_MODE)
						LOG.info(" - compare wih res from user "+tmpDescr.getUserId());
					if (tmpDescr.getUserId().equals(userId)) {
						if (Log.DEBUG_MODE)
							LOG.info(" - removing");
						descrList.removeElementAt(y--);
						deleteResource(tmpDescr);
					}
				}
		   }
	   }
		return;  
    }

   public synchronized void  unregisterAllFromOthers(String userId) {
	   // A null or empty userId removes nothing. Otherwise every entry with another owner is
	   // removed, including those registered with "".
	   if (userId == null || userId.equals(""))
		   return;
       if (Log.DEBUG_MODE)
    	   LOG.info(" - unregister all NOT from user "+userId);

       for (int x = 0; x< NB_CONCURENT_LISTS; x++) {
	        synchronized (descrLists[x]) {	    
				Vector descrList = descrLists[x];
				// check if present in the vector of known ressources
				for (int y = 0; y < descrList.size(); y++) {
					ResourceContainer tmpDescr = (ResourceContainer) descrList.elementAt(y);
					if (!tmpDescr.getUserId().equals(userId)) {
						descrList.removeElementAt(y--);
						deleteResource(tmpDescr);
					}
				}
		   }
	  }
	  return;  
   }
    /**
     * 
     * @param request the resource description matching the services to remove
     */
    public synchronized void removeMatchingCacheEntries(ResourceDescription request) {
    	if (request == null)
    		return;
		if (Log.DEBUG_MODE)
    		LOG.trace(" - discover resource ");

	    for (int x = 0; x< NB_CONCURENT_LISTS; x++) {
	        synchronized (descrLists[x]) {	    
				Vector descrList = descrLists[x];
					for (int y = 0; y < descrList.size(); y++) {
		    			ResourceContainer tmpDescr = (ResourceContainer) descrList.elementAt(y);
						if (DescriptionMatcher.matches(request, tmpDescr.getRes())) {
							// not remove local services (they are owned and registered in caller method)
							if (!tmpDescr.isLocal()) {
					    		descrList.removeElementAt(y--);
					    		deleteResource(tmpDescr);
							}
						}
					}
			}
		}
		return;  
    }

    public boolean removeResource(String userId, String uid) {
    	// Removal is refused unless userId is non-empty and owns the entry.
    	return removeResource(userId, uid, true) != null;
    }

    public boolean removeResource(String uid) {
		// Removes by uid whatever the owner.
		return removeResource("", uid, false) != null;
	}

    protected synchronized ResourceContainer removeResource(String userId, String uid, boolean checkUserId) {
    	if (checkUserId && (userId == null || userId.equals("")))
    		return null;

    	if (uid == null || uid.equals(""))
        	return null;

    	if (Log.DEBUG_MODE)
    		LOG.info(" - unregister resource "+uid);
    	
    	for (int x = 0; x< NB_CONCURENT_LISTS; x++) {
	        synchronized (descrLists[x]) {
				Vector descrList = descrLists[x];
				// check if present in the vector of known ressources
				for (int y = 0; y < descrList.size(); y++) {
					ResourceContainer tmpDescr = (ResourceContainer) descrList.elementAt(y);
					// Only the first entry with this uid is looked at. If its owner differs, the
					// search stops and nothing is removed.
					if (tmpDescr.getRes().getUID().equals(uid)) {
						if (checkUserId) {
							if (!userId.equals(tmpDescr.getUserId())) {
								return null;   // not same user, don't remove
							}
						}
						// No index step-back is needed because the method returns right after.
						descrList.removeElementAt(y);
						deleteResource(tmpDescr);
						return tmpDescr;
					}
				}
			}
    	}
    	return null;
	}

   /**
     * continuously monitor the list to update 
     * the duration of resources descriptions
     * if one duration is = 0, remove the description
     */
    public void run() {
    if (Log.DEBUG_MODE)
    	LOG.debug("Cleaner of : " + instanceID + " is started with cleaner delay : "+ cleanerDelay);
    
		// decrease the duration of each description
		// and remove it once it reaches 0
		synchronized (this) {
			for (int x = 0; x < NB_CONCURENT_LISTS; x++) {
				synchronized (descrLists[x]) {
					Vector descrList = descrLists[x];
					for (int y = 0; y < descrList.size(); y++) {
						ResourceContainer tmpDescr = (ResourceContainer) descrList
								.elementAt(y);
						// Duration is counted in the cleaner's unit. An entry is dropped on the
						// first run that finds it at zero or below. For example, duration 12 with
						// delay 5 goes to 7, 2 and -3, and the entry is removed on the fourth run.
						int left = tmpDescr.getDuration();
						if (left <= 0) {
							if (Log.DEBUG_MODE)
								LOG.info(" - remove outdated description "
										+ tmpDescr.getRes().getUID());
							descrList.removeElementAt(y--);
						}else {
							left -= cleanerDelay;
							tmpDescr.setDuration(left);
						}
					}
				}
			}			
		}
		if (Log.DEBUG_MODE)
			LOG.warn(" - loop for active resource removal terminated");
	}
	

    
    public synchronized void terminate() {
    	// Entries are cleared before the timer stops. init cannot restart the store afterwards,
    	// because this task has already been scheduled once.
    	unregisterAll();
    	cleanerTimer.cancel();
    }
    

    
    
//////////////////////////////////////////////////////
// Internal utilities
///////////////////////////////////////////////////////
    /**
     * generate unique id
     */
    protected String newUid() {

    	// For example, instanceID "n1" and counter 3 give "uid_n1_ST_3".
    	String newuid = "uid_" + this.instanceID + "_ST" + "_" + cptUid++;
    	if (Log.DEBUG_MODE)
    		LOG.info(" - new uid generated for resource " + newuid);
    	return newuid;
    }
  
}
