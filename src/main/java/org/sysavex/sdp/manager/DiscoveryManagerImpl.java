package org.sysavex.sdp.manager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.netinfo.NetInfoCallback;
import org.sysavex.communication.netinfo.NetInfoManager;
import org.sysavex.communication.netinfo.NetInfoManagerImpl;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public final class DiscoveryManagerImpl implements DiscoveryManager,NetInfoCallback{

	private final static IbiLoggerInterface LOG = Log.getLog(DiscoveryManagerImpl.class.getName() );
	
	private static DiscoveryManagerImpl singleton = null;
	private static String defaultRepositoryURL = null;
	//scope bits : 1 local network, 2 remote repository, 4 local store
	private static int defaultScopeMode = 3;

	/**
	 * The stores are shared by all instances and keyed by their instance ID. addStore creates the
	 * table lazily, and terminateInstance sets it back to null.
	 */
	private static Hashtable  stores;

	private DiscoverNetworkInterface netLocalclient;
	private DiscoverNetworkInterface netRemoteclient;

	public static synchronized DiscoveryManagerImpl getInstance(){
		if(singleton == null){
			// The no-argument form always builds the full manager with network clients.
			return getInstance(false);
		}
		return singleton;
	}
	/**
	 * 
	 * @param storeOnly, true means that only the store is registered, no net manager for discovery or publishing
	 * @return
	 * 
	 */
	public static DiscoveryManagerImpl getInstance(boolean storeOnly){
		if(singleton == null){
			if(Log.DEBUG_MODE)LOG.info(" - creating discovery manager ");
			try {
				singleton = new DiscoveryManagerImpl(storeOnly);
				

			} catch (Exception e) {
				if(Log.DEBUG_MODE)LOG.error(" - unable to start discovery manager (libs?)");
				return null;
			}
			
		}else{
			// When an instance already exists, storeOnly is ignored and the existing instance is
			// returned as it is.
			if(Log.DEBUG_MODE)LOG.warn(" Discovery Manager is aleady started");
		}

		return singleton;
	}

	/**
	 * 
	 * @param store store implementing the DiscoveryStoreInterface
	 * 
	 */
	public static boolean addStore(DiscoveryStoreInterface store){
		if(stores == null){
			stores = new Hashtable();
		}

		// If the ID is already present, the existing store is kept and the new one is not
		// initialised.
		if(stores.containsKey(store.getInstanceID())){
			store = null;
			return false;
		}

		// The store is initialised before it becomes visible in the table.
		store.init();
		stores.put(store.getInstanceID(),store);
		return true;
	}

	public static Hashtable getStores(){
		return stores;
	}

	private DiscoveryManagerImpl(boolean storeOnly) throws RuntimeFailureException, IllegalAccessException, InstantiationException, ClassNotFoundException  {
		super();
		// Missing credentials are only logged, and construction goes on.
		if(AuthenticationManager.getInstance().getCurrentUserLogin() == null || AuthenticationManager.getInstance().getCurrentUserPassword() == null || AuthenticationManager.getInstance().getCurrentUserLogin().equals("") || AuthenticationManager.getInstance().getCurrentUserPassword().equals("")){
			if(Log.DEBUG_MODE)LOG.warn("User credentials not set for discovery, continue anyway");
		}
		//add user store as default
		addStore(new DiscoveryStore("UserStore",60));

		if(!storeOnly){
			//local network discovery
			if(Log.DEBUG_MODE)LOG.trace(" - create local net client");
			// Both network clients are loaded by class name. A missing class throws
			// ClassNotFoundException, which getInstance(boolean) turns into a null return.
			// UserStore has already been added by then and stays registered.
			netLocalclient =(DiscoverNetworkInterface) Class.forName("org.sysavex.sdp.net.NetDiscoveryLocal").newInstance();
			netLocalclient.init();
			//servlet remote server discovery
			if(Log.DEBUG_MODE)LOG.trace(" - create remote net client");
			netRemoteclient =(DiscoverNetworkInterface) Class.forName("org.sysavex.sdp.net.NetDiscoveryServlet").newInstance();
			netRemoteclient.init();
			// The default repository is read only at construction time, so
			// setDefaultRemoteRepository must be called before the first getInstance; later
			// changes go through setRemoteRepository.
			if(defaultRepositoryURL != null){
				try {
					netRemoteclient.setRemoteRepository(defaultRepositoryURL);
				} catch (IOException e) {
					if(Log.DEBUG_MODE)LOG.warn("Impossible to init the default remote repository URL");
				}
			}
		}else{
			//no net manager
			if(Log.DEBUG_MODE)LOG.trace(" - no net clients");
			this.netRemoteclient = null;
			this.netLocalclient = null;
		}

	}

	public static synchronized void terminateInstance() {
		if(singleton == null) {
			return;
		}

		// Stores and clients are each shut down in their own try block, so one failure does not
		// stop the others. A store throwing during the loop skips clearing the table.
		try{
			for ( Enumeration e = singleton.stores.keys(); e.hasMoreElements(); ){
				((DiscoveryStoreInterface)singleton.stores.get(e.nextElement())).terminate(); 
			}

			singleton.stores.clear();
			singleton.stores = null;
		}catch(Exception e){
			if(Log.DEBUG_MODE)LOG.error("Could not terminate store " + e.getMessage());
		}

		try{
			if(singleton.netLocalclient != null){
				singleton.netLocalclient.terminate();
			}
		}catch(Exception e){
			if(Log.DEBUG_MODE)LOG.error("Could not terminate net netLocalclient " + e.getMessage());
		}

		try{
			if(singleton.netRemoteclient != null){
				singleton.netRemoteclient.terminate();
			}
		}catch(Exception e){
			if(Log.DEBUG_MODE)LOG.error("Could not terminate net netRemoteclient " + e.getMessage());
		}

		singleton.netRemoteclient = null;
		singleton.netLocalclient = null;

		singleton = null;
	}

	/**
	 * perform a discovery search for the specific request in the user store
	 * the timeout is bounded between 1 and 60 seconds
	 * @param request
	 * @param timeout
	 * @return
	 */
	@Override
	public Vector discoverResource(ResourceDescription request,int timeout) throws IOException{
		return discoverResource("UserStore",request, timeout);
	}

	/**
	 * perform a discovery search for the specific request with the default scope mode
	 * the timeout is bounded between 1 and 60 seconds
	 * @param request
	 * @param timeout
	 * @return
	 */
	public Vector discoverResource(String storeID,ResourceDescription request,int timeout) throws IOException{
		return discoverResource(storeID,request, timeout,  defaultScopeMode);
	}


	@Override
	public Vector discoverResource(ResourceDescription request,int timeout,int scope) throws IOException{
		return discoverResource("UserStore",request, timeout, scope);
	}

	/**
	 * perform a discovery search for the specific request
	 * the timeout is bounded between 1 and 60 seconds
	 * @param request
	 * @param timeout
	 * @param scope
	 * @return an empty vector when request is null
	 */
	public Vector discoverResource(String storeID,ResourceDescription request,int timeout,int scope) throws IOException{
		if(request == null) {
			return new Vector();
		}
		ResourceDescription[] requests = new ResourceDescription[1];
		requests[0] = request;
		return discoverResource(storeID,requests, timeout, scope);
	}

	@Override
	public Vector discoverResource(ResourceDescription[] request,int timeout) throws IOException{
		return discoverResource("UserStore",request, timeout, defaultScopeMode);
	}

	public Vector discoverResource(String storeID,ResourceDescription[] request,int timeout) throws IOException{
		return discoverResource(storeID,request, timeout, defaultScopeMode);
	}

	@Override
	public Vector discoverResource(ResourceDescription[] request,int timeout,int scope) throws IOException{
		return discoverResource("UserStore",request, timeout, scope);
	}

	public Vector discoverResource(String storeID,ResourceDescription[] requests,int timeout,int scope) throws IOException{
		Vector result =null;
		Vector remoteResults = null;
		Vector storeResults = null;
		Vector localResults = null;
		Vector mergedResults = null;
		
		//again a safety net to have a correct answer for the interface
		if(timeout > 60){
			timeout = 60;
		}
		if(timeout < 1){
			timeout = 1;
		}

		// A null array gives null here, while the single-request overloads return an empty vector
		// for a null request.
		if(requests == null){
			if(Log.DEBUG_MODE)LOG.error("Manager : no request return null");
			return result;
		}

		//ask net to do discovery on the remote repository
		if(( (scope & 2) != 0) && this.netRemoteclient != null){
			try {
				remoteResults = this.netRemoteclient.discoverResource(storeID,requests,timeout);
				if(Log.DEBUG_MODE)LOG.trace("Manager : found results nb (net) " + remoteResults.size());
			} catch (IOException e) {
				//like this we continue if only one of the scope is failing
			}
		}else{
			if(Log.DEBUG_MODE)LOG.trace(" - no net remote search");
		}
		
		//local network 
		if(( (scope & 1) != 0) && this.netLocalclient != null){
			try {
				localResults = this.netLocalclient.discoverResource(storeID,requests,timeout);
				if(Log.DEBUG_MODE)LOG.trace("Manager : found results nb (net) " + localResults.size());
			} catch (IOException e) {
				//like this we continue if only one of the scope is failing
			}
		}else{
			if(Log.DEBUG_MODE)LOG.trace(" - no net local search");
		}


		//then search in local repository 
		DiscoveryStoreInterface store = ((DiscoveryStoreInterface)stores.get(storeID) );
		if(((scope & 4) != 0) && store != null ){
			boolean isLocalRequest = true;
			storeResults = store.getMatchingResources(requests, timeout,isLocalRequest);
			if(Log.DEBUG_MODE)LOG.trace("Manager : found results nb (store) " + storeResults.size());
		}else{
			if(Log.DEBUG_MODE)LOG.trace(" - no local search");
		}
		
		// Results are merged remote first, then store, then local network. A scope that was
		// skipped or threw an IOException stays null here, so every selected scope can fail
		// without a throw as long as one gives a vector.
		mergedResults = DiscoveryUtils.removeDescriptionDuplicates(remoteResults,storeResults);
		result = DiscoveryUtils.removeDescriptionDuplicates(mergedResults,localResults);

		//we did not manage to get results for this discover, it's failing on all scope
		if(result == null){
			throw new IOException("Failed to performdiscovery on all selected scopes");
		}

		if(Log.DEBUG_MODE)LOG.debug("Manager : total nb results " + result.size());
		
		// The caller receives a new vector holding copy() of each element, not the elements
		// gathered from the scopes.
		return getVectorCopy(result);
	}



	/**
	 * perform a discovery search for the specific request, stopping as soon as enough results are found
	 * @param request
	 * @param minResults, minimum number of results to return
	 * @param timeout maximum number of seconds to perform the search
	 * @return
	 */
	@Override
	public Vector discoverResourceWithMinResult(ResourceDescription request,int minResults,int timeout) throws IOException {
		return discoverResourceWithMinResult(request,minResults,timeout,defaultScopeMode);
	}

	/**
	 * perform a discovery search for the specific request, stopping as soon as enough results are found
	 * @param request
	 * @param minResults, minimum number of results to return
	 * @param timeout maximum number of seconds to perform the search
	 * @return
	 */
	public Vector discoverResourceWithMinResult(String storeID,ResourceDescription request,int minResults,int timeout) throws IOException {
		return discoverResourceWithMinResult(storeID,request,minResults,timeout,defaultScopeMode);
	}

	/**
	 * perform a discovery search for the specific request, stopping as soon as enough results are found
	 * @param request
	 * @param minResults, minimum number of results to return
	 * @param timeout maximum number of seconds to perform the search
	 * @return
	 */
	@Override
	public Vector discoverResourceWithMinResult(ResourceDescription[] request,int minResults,int timeout) throws IOException {
		return discoverResourceWithMinResult(request,minResults,timeout,defaultScopeMode);
	}

	/**
	 * perform a discovery search for the specific request, stopping as soon as enough results are found
	 * @param request
	 * @param minResults, minimum number of results to return
	 * @param timeout maximum number of seconds to perform the search
	 * @return
	 */
	public Vector discoverResourceWithMinResult(String storeID,ResourceDescription[] request,int minResults,int timeout) throws IOException {
		return discoverResourceWithMinResult(storeID,request,minResults,timeout,defaultScopeMode);
	}

	/**
	 * perform a discovery search for the specific request, stopping as soon as enough results are found
	 * @param request
	 * @param minResults, minimum number of results to return
	 * @param timeout maximum number of seconds to perform the search
	 * @return
	 */
	@Override
	public Vector discoverResourceWithMinResult(ResourceDescription request,int minResults,int timeout,int scope) throws IOException{
		return discoverResourceWithMinResult("UserStore",request,minResults,timeout,  scope);
	}

	/**
	 * perform a discovery search for the specific request, stopping as soon as enough results are found
	 * @param request
	 * @param minResults, minimum number of results to return
	 * @param timeout maximum number of seconds to perform the search
	 * @return an empty vector when request is null
	 */
	public Vector discoverResourceWithMinResult(String storeID,ResourceDescription request,int minResults,int timeout,int scope) throws IOException{
		if(request == null) {
			return new Vector();
		}
		ResourceDescription[] requests = new ResourceDescription[1];
		requests[0] = request;
		return discoverResourceWithMinResult(storeID,requests,minResults,  timeout, scope);
	}

	/**
	 * perform a discovery search for the specific request, stopping as soon as enough results are found
	 * @param request
	 * @param minResults, minimum number of results to return
	 * @param timeout maximum number of seconds to perform the search
	 * @return
	 */
	@Override
	public Vector discoverResourceWithMinResult(ResourceDescription[] request,int minResults,int timeout,int scope) throws IOException{
		return discoverResourceWithMinResult("UserStore",request,minResults,timeout, scope);
	}

	/**
	 * perform a discovery search for the specific request, in order local store, remote repository, local network,
	 * stopping as soon as enough results are found
	 * the timeout is bounded between 1 and 60 seconds
	 * @param request
	 * @param minResults, minimum number of results to return
	 * @param timeout maximum number of seconds to perform the search
	 * @return
	 */
	public Vector discoverResourceWithMinResult(String storeID,ResourceDescription[] requests,int minResults,int timeout,int scope) throws IOException{
		Vector result =null;

		// Unlike the plain discovery, every scope starts from an empty vector. A skipped or
		// failing scope adds nothing, no IOException is raised for it, and a result smaller than
		// minResults is still returned at the end.
		Vector remoteResults = new Vector();
		Vector storeResults = new Vector();
		Vector localResults = new Vector();
		Vector mergedResults = new Vector();

		//again a safety net to have a correct answer for the interface
		if(timeout > 60){
			timeout = 60;
		}
		if(timeout < 1){
			timeout = 1;
		}

		if(requests == null){
			if(Log.DEBUG_MODE)LOG.error("no request return null");
			return result;
		}
		
		//first search in local repository 
		DiscoveryStoreInterface store = ((DiscoveryStoreInterface)stores.get(storeID) );
		if(((scope & 4) != 0) && store != null ){
			boolean isLocalRequest = true;
			storeResults = store.getMatchingResources(requests, timeout,isLocalRequest);
			if(Log.DEBUG_MODE)LOG.trace(" - found SD results nb (store) " + storeResults.size());
		}else{
			if(Log.DEBUG_MODE)LOG.trace(" - no local search");
		}
		// With minResults of 0 or less this returns the store results, possibly empty, and no
		// network search is made, even when the store scope is not selected.
		if(storeResults != null && storeResults.size() >= minResults){
			return getVectorCopy(storeResults);
		}

		
		
		//then ask net to do discovery remotly
		if(storeResults != null && ( (scope & 2) != 0) && this.netRemoteclient != null){
			try {
				remoteResults = this.netRemoteclient.discoverResource(storeID,requests,timeout);
				if(Log.DEBUG_MODE)LOG.trace(" - found SD results nb (net remote) " + remoteResults.size());
			} catch (IOException e) {
				//like this we continue if only one of the scope is failing
				if(Log.DEBUG_MODE)LOG.error("Could not perform discovery on repository");
			}
		}else{
			if(Log.DEBUG_MODE)LOG.trace(" - no net remote discovery - has net client ? " + this.netRemoteclient + " has scope " + (scope & 2)) ;
		}

		// Store and remote results are merged before the size check, so duplicates do not count
		// twice toward minResults.
		mergedResults = DiscoveryUtils.removeDescriptionDuplicates(remoteResults,storeResults);
		if(mergedResults != null && mergedResults.size() >= minResults){
			return getVectorCopy(mergedResults);
		}

		if(mergedResults != null && (mergedResults.size() < minResults) && ( (scope & 1) != 0) && this.netLocalclient != null){
			try {
				localResults = this.netLocalclient.discoverResource(storeID,requests,timeout);
				if(Log.DEBUG_MODE)LOG.trace(" - found SD results nb (net local) "  + localResults.size());
			} catch (IOException e) {
				//like this we continue if only one of the scope is failing
				if(Log.DEBUG_MODE)LOG.error("Could not perform discovery on lan");
			}
		}else{
			if(Log.DEBUG_MODE)LOG.trace(" - no net local discovery");
		}

		result = DiscoveryUtils.removeDescriptionDuplicates(mergedResults,localResults);

		if(result != null && result.size() >= minResults){
			return getVectorCopy(result);
		}

		if(Log.DEBUG_MODE)LOG.info(" - SD total nb discovery results " + result.size());
		for(int x =0;x < result.size() ; x++){
			ResourceDescription tmpRes = (ResourceDescription)result.elementAt(x);
			if(Log.DEBUG_MODE)LOG.trace("    - res " + x +" : " + tmpRes.getUID() + " of name " + tmpRes.getResName() + " and type " + tmpRes.getResType());
		}
		
		return getVectorCopy(result);
	}


	/**
	 * update a registered resource, its version is incremented (and restored if the update failed)
	 * @param newRes
	 * @param timeout
	 * @param scope
	 * @return the uid of the resource, null if the update failed
	 */
	@Override
	public String updateResource(ResourceDescription newRes,int timeout , int scope) throws IOException{
		return updateResource("UserStore",newRes, timeout , scope);
	}

	/**
	 * update a registered resource, its version is incremented (and restored if the update failed)
	 * @param storeID
	 * @param newRes
	 * @param timeout
	 * @param scope
	 * @return the uid of the resource, null if the update failed
	 */
	public String updateResource(String storeID,ResourceDescription newRes,int timeout , int scope) throws IOException{
		// The version is raised before the copy is made in addResource, so the stored and
		// published copy carries the new version. The caller's object is lowered back only when
		// every selected scope failed.
		newRes.setVersion(newRes.getVersion()+1);
		String result = addResource(storeID,newRes, timeout, scope,true);
		if(result == null){
			newRes.setVersion(newRes.getVersion()-1);
		}
		return result;
	}

	/**
	 * register to neighborhood of discovery server a new resources that can be used by other nodes on the network
	 * @param userres
	 * @param timeout
	 * @param scope
	 * @return the uid of the resource, null if the registration failed
	 */
	@Override
	public String registerResource(ResourceDescription userres,int timeout , int scope) throws IOException{
		return addResource("UserStore",userres,timeout ,scope,false);
	}

	/**
	 * register to neighborhood of discovery server a new resources that can be used by other nodes on the network
	 * @param storeID
	 * @param userres
	 * @param timeout
	 * @param scope
	 * @return the uid of the resource, null if the registration failed
	 * @throws IOException 
	 */
	public String registerResource(String storeID,ResourceDescription userres,int timeout , int scope) throws IOException{
		return addResource(storeID,userres,timeout ,scope,false);
	}


	private String addResource(String storeID,ResourceDescription userres,int timeout , int scope , boolean update) throws IOException{
		boolean ok = false;
		//safety guard not to play with user resources at this level
		if(userres == null)return null;
		// All later changes, including a newly assigned UID, go to this copy and not to the
		// caller's object, so the caller only learns a generated UID through the return value.
		ResourceDescription res = userres.copy();
		if(res == null){
			return null;
		}

		if(res.getUID() == null || res.getUID().equals("")){
			res.setUID (newUid());
		}
		

		DiscoveryStoreInterface store = ((DiscoveryStoreInterface)stores.get(storeID) );
		// A local store refusal returns null at once, before any network registration is tried. A
		// store success alone is enough to report success, even if both network scopes then fail.
		if(((scope & 4) != 0) && store != null ){
			String storeResult = store.addResource(AuthenticationManager.getInstance().getCurrentUserLogin(), res, timeout, true, update);
			if(storeResult == null){
				return null;
			}
			ok = true;
		}

		if(((scope & 1) != 0) && this.netLocalclient != null){
			try {
				String netResult = this.netLocalclient.registerResource(storeID,res,timeout,update);
				// A network registration only counts as success when it echoes back the same UID
				// that was sent.
				if(netResult != null && netResult.equals(res.getUID())){
					ok = true;
				}
				
			} catch (IOException e) {
				//like this we continue if only one of the scope is failing
			}
		}

		if(((scope & 2) != 0) && this.netRemoteclient != null){
			try {
				String netResult = this.netRemoteclient.registerResource(storeID,res,timeout,update);
				if(netResult != null && netResult.equals(res.getUID())){
					ok = true;
				}
			} catch (IOException e) {
				//like this we continue if only one of the scope is failing
			}
		}
		
		if(ok){
			return res.getUID();
		}else{
			return null;
		}
	}

	/**
	 * use to set a specific repository, if null or empty, it is ignored
	 * @param repositoryAddress
	 */
	public void setRemoteRepository(String repositoryAddress) throws IOException{
		// Null or empty addresses are ignored. With no remote client, as in store-only mode, this
		// does nothing, and IOExceptions from the client are dropped.
		if(repositoryAddress == null || repositoryAddress.equals("")){
			return;
		}
		if(netRemoteclient != null){
			try {
				netRemoteclient.setRemoteRepository(repositoryAddress);
			} catch (IOException e) {
				//errors are ignored
			}
		}
	}

	/**
	 * use to set a default specific repository, if null or empty, it is ignored
	 * @param repositoryAddress
	 */
	public static void setDefaultRemoteRepository(String repositoryAddress){
		if(repositoryAddress == null || repositoryAddress.equals("")){
			return;
		}
		defaultRepositoryURL = repositoryAddress;
	}

	/**
	 * Scope is a bit mask: 1 local network, 2 remote repository, 4 local store, so any value from
	 * 1 to 7 is accepted. Other values are ignored and the previous default is kept. The initial
	 * default of 3 leaves the local store out of default searches.
	 */
	public static void setDefaultScopeMode(int scopeMode){
		if(scopeMode <= 0 || scopeMode > 7){
			return;
		}
		
		defaultScopeMode = scopeMode;
	}
	
	/**
	 * unregister all resources from current user
	 * works with :
	 * 	- local store scope
	 * 	- local net scope 
	 * 	- remote repository scope
	 * @param scope
	 * @throws IOException
	 */
	@Override
	public void unregisterAllPersonal(int scope)throws IOException{

		// Only UserStore is touched, whatever other stores are registered. Network IOExceptions
		// are not caught here and propagate to the caller.
		DiscoveryStoreInterface store = ((DiscoveryStoreInterface)stores.get( "UserStore" ));
		if(( scope & 4) != 0 && store != null ){
			store.unregisterAllOwner(AuthenticationManager.getInstance().getCurrentUserLogin());
		}

		if(( scope & 1) != 0 && this.netLocalclient != null){
			this.netLocalclient.unregisterAll( "UserStore" );
		}

		if(( scope & 2) != 0 && this.netRemoteclient != null){
			this.netRemoteclient.unregisterAll("UserStore");
		}
	}

	/**
	 * remove all locally registered records from the user store
	 */
	@Override
	public void unregisterAllLocal(){
		DiscoveryStoreInterface store = ((DiscoveryStoreInterface)stores.get( "UserStore" ) );
		if(store != null){
			store.unregisterAll();
		}
	}

	/**
	 * unregister all resources of user that is not the current one
	 * Note : resources registered with other(s) remote repsoitory(ies) are not unregistered
	 */
	@Override
	public void unregisterAllLocalFromOthers() throws IOException{
		DiscoveryStoreInterface store = ((DiscoveryStoreInterface)stores.get( "UserStore" ));
		if(store != null){
			store.unregisterAllFromOthers(AuthenticationManager.getInstance().getCurrentUserLogin());
		}
	}


	/**
	 * unregister all local resources from ownername
	 * @param owner
	 */
	@Override
	public void unregisterAllLocalFromUser(String owner) throws IOException{
		DiscoveryStoreInterface store = ((DiscoveryStoreInterface)stores.get( "UserStore" ));
		if(store != null){
			store.unregisterAllOwner(owner);
		}
	}

	/**
	 * unregister the resource with the given uid locally and on net
	 * @param uid
	 * @param scope
	 * @return true if at least one scope unregistered the resource
	 * @throws IOException 
	 */
	@Override
	public boolean unregisterResource(String uid,int scope) throws IOException{
		return unregisterResource("UserStore",uid,scope);
		}
	
	/**
	 * unregister the resource with the given uid from the given store and on net
	 * @return true if at least one scope unregistered the resource
	*/
	public boolean unregisterResource(String storeID,String uid,int scope) throws IOException{
		boolean ok = false;
		if(uid == null || uid.equals("")){
			if(Log.DEBUG_MODE)LOG.trace("Invalid UID parameter");
			return false;
		}
		
		DiscoveryStoreInterface store = ((DiscoveryStoreInterface)stores.get(storeID ));
		
		// When the store scope is selected but the store ID is not registered, this returns false
		// without trying the network scopes.
		if(( scope & 4) != 0){
			if(store == null){
				if(Log.DEBUG_MODE)LOG.warn("local discovery store not initialized");
				return false;
			}
			// The result is true as soon as any one scope removed the UID; the other scopes are
			// still tried.
			ok |= store.removeResource(uid);
		}

		if(( scope & 1) != 0 && this.netLocalclient != null){
			try {
				ok |= this.netLocalclient.unregisterResource(storeID,uid);
			} catch (IOException e) {
				//like this we continue if only one of the scope is failing
			}
		}

		if(( scope & 2) != 0 && this.netRemoteclient != null){
			try {
				ok |= this.netRemoteclient.unregisterResource(storeID,uid);
			} catch (IOException e) {
				//like this we continue if only one of the scope is failing
			}
		}
		return ok;
	}

	/**
	 * here you find the uid =
	 * 
	 *   "uid_ST_" //unique uid to distinguish other types of uid
	 *  + first network address given by the net info manager
	 *  + "_"
	 *	+ currentTimeInMillisec
	 *  + "_"
	 *  + counter%100
	 *  
	 * @return
	 */
	private static int counter = 0;		//impossible to get negative
	@Override
	public String newUid() {
		String ip = "";
    
    NetInfoManager netinfo = NetInfoManagerImpl.getInstance();
    Vector ips = netinfo.getNetworkAdresses();
    // The first address reported by the net info manager goes into the UID, so at least one
    // address must be present; on an empty vector, elementAt(0) throws
    // ArrayIndexOutOfBoundsException.
    ip = (String)ips.elementAt(0);
        
		String newuid = "uid_ST_" 
			+ ip
			+ "_"
			+ System.currentTimeMillis() 
			+ "_" 
			+ DiscoveryManagerImpl.counter ;
	
	 	// The counter cycles through 0 to 99 and then wraps to 0; for example a counter of 99
	 	// gives a UID ending in "_99" and leaves 0 for the next call. Two UIDs made in the same
	 	// millisecond therefore differ unless a hundred are made in that millisecond.
	 	DiscoveryManagerImpl.counter = ++DiscoveryManagerImpl.counter % 100 ;
	 	if(Log.DEBUG_MODE)LOG.trace("new uid generated for resource " + newuid);
	return newuid;
	}
	
	@Override
	public void interfaceChange(String name, String ipaddress) {
		//do nothing
	}
	
	@Override
	public void interfaceDown(String name) {
		//do nothing
	}
	
	@Override
	public void interfaceUp(String name, String ipaddress) {
		//do nothing
	}
	
	
	/**
	 * The vector must not be null, and every element must be a ResourceDescription.
	 */
	private Vector getVectorCopy(Vector resources){
		ResourceDescription tmpRes;
		Vector copies = new Vector();
		for(int y = 0 ; y < resources.size() ; y++){
			tmpRes = (ResourceDescription)resources.elementAt(y);
			copies.addElement(tmpRes.copy());
		}
		return copies;
	}

}
