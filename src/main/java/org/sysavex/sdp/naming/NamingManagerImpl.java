/*
 * Maps IBIURL strings to network endpoints (IP addresses, TCP and UDP ports, proxy address) by
 * publishing and querying "address" resources in a discovery store named "NamingStore" through one
 * DiscoveryManagerImpl. Registration builds a ResourceDescription with createNamingResource and
 * passes it to registerResource. Lookups build request descriptions, call
 * discoverResourceWithMinResult, and turn the answers back into ResolvInfo objects through the
 * get...FromDescription helpers and newInfo. Loop registrations are kept in loopVector and
 * re-published by run, which a Timer calls every 20 seconds, so caller threads and the timer
 * thread share that vector and every later access locks it. One instance lives in a static field,
 * created lazily by getInstance and cleared by terminateInstane.
 */
package org.sysavex.sdp.naming;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;
import org.sysavex.sdp.manager.DiscoveryStore;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Manager for IBIURL resolution
 *
 */
public class NamingManagerImpl extends TimerTask  implements NamingManager {
	private static final IbiLoggerInterface LOG = Log.getLog(NamingManagerImpl.class.getName());

	/**
	 * The single instance; null until the first getInstance and again after terminateInstane.
	 */
	private static NamingManagerImpl mgr;
	/**
	 * Scope passed to loop registrations and network lookups; starts at 3 and can only be changed
	 * to a value from 1 to 7.
	 */
	private static int defaultScopeMode = 3;
	
	/**
	 * ResolvInfo entries that run re-registers; registerMappingLoop removes older entries for the
	 * same IBIURL string before adding one. It is also the lock guarding itself.
	 */
	private Vector loopVector = new Vector();
	private DiscoveryManagerImpl sdmgr; 
	/**
	 * Runs this object as its task; cancelled by terminateInstane or when run hits an unexpected
	 * exception.
	 */
	private Timer cleanerTimer;

	/**
	 * Synchronized so that two first callers cannot build two instances, each with its own timer.
	 */
	public synchronized static NamingManager getInstance() {
		if (mgr == null) {
			mgr = new NamingManagerImpl();
		}
		return mgr;
	}

	/*
	 * Use getInstance()
	 */
	private NamingManagerImpl() {
		// Every method here addresses the store by the name "NamingStore", so it is added once,
		// when the single instance is built.
		DiscoveryManagerImpl.addStore(new DiscoveryStore("NamingStore", 20));
		sdmgr = DiscoveryManagerImpl.getInstance();

		//re-register the looped resources every 20 seconds
		cleanerTimer = new Timer();
		// The first run comes 20 s after construction, then every 20 s. A TimerTask can only be
		// scheduled once, which is why terminateInstane drops the instance so that getInstance
		// builds a new one.
		cleanerTimer.schedule(this, 20000, 20000);

		if (Log.DEBUG_MODE) LOG.info(" -  resolver started");
	}

	/**
	 * Values outside 1..7 are silently ignored; for example, 0 or 8 leave the current mode
	 * unchanged.
	 */
	public static void setDefaultScopeMode(int scopeMode) {
		if (scopeMode>0 && scopeMode<=7) {
			defaultScopeMode = scopeMode;
		}
	}

	/**
	 * With useCache false, discoverIBIURL skips the scope-4 query and asks only with
	 * defaultScopeMode.
	 */
	@Override
    public ResolvInfo forceUpdate(String ibiurlStr, int timeout) throws MalformedIbiurlException {
		return discoverIBIURL(ibiurlStr, timeout, false);
    }
	
	/**
	 * One-off registration with the caller's timeout. It is not added to loopVector, so run never
	 * refreshes it. An empty proxyAddress is accepted; a null one is rejected.
	 */
	@Override
	public boolean registerDestinationSingle(IBIURL ibi, Vector addrs, int port, int udpPort, String proxyAddress, int timeout) throws MalformedIbiurlException, InvalidParameterException {
		if (ibi==null || !ibi.isValidIbiurl()) {
			throw new MalformedIbiurlException();
		}
		if (addrs==null || port<0) {
			if (Log.DEBUG_MODE) LOG.error("ERROR, invalid addr parameters");
			throw new InvalidParameterException();
		}
		if (proxyAddress==null) {
			if (Log.DEBUG_MODE) LOG.error("ERROR, invalid proxy parameters");
			throw new InvalidParameterException();
		}
		String ibiStr = ibi.toString();
	
		if (Log.DEBUG_MODE) LOG.info("register mapping single for "+ibiStr+" proxy "+proxyAddress+" port "+port);
		// Each element is cast to String even when debug logging is off, so a non-String address
		// throws ClassCastException here.
		for (int x=0; x<addrs.size(); x++) {
			String addr=(String)addrs.elementAt(x);
			if (Log.DEBUG_MODE) LOG.info("   - addr "+addr);
		}
		
		ResourceDescription request = createNamingResource(ibiStr, addrs, port, udpPort, proxyAddress);
		if (request != null) {
			String resuid = "";
			try {
				// A non-empty proxy address registers with scope 6, an empty one with scope 4;
				// defaultScopeMode is not used on this path.
				if (!proxyAddress.equals("")) {
					resuid = sdmgr.registerResource("NamingStore", request, timeout, 6);
				}
				else {
					resuid = sdmgr.registerResource("NamingStore", request, timeout, 4);
				}
				// Success means the store returned a uid equal to the IBIURL string. A null or
				// different uid falls through to the false result.
				if (resuid!=null && resuid.equals(ibiStr)) {
					if (Log.DEBUG_MODE) LOG.trace(" - register single ok "+resuid);
					
					return true;
				}
				else {
					if (Log.DEBUG_MODE) LOG.trace(" - 1 failed to register naming resource "+resuid);
				}
			}
			catch (IOException e) {
				if (Log.DEBUG_MODE) LOG.trace(" - 2 failed to register naming resource "+resuid);
			}
		}
		else {
			if (Log.DEBUG_MODE) LOG.trace(" - failed to create naming resource");
		}
		if (Log.DEBUG_MODE) LOG.trace(" - register single failed");
		return false;
	}

	/**
	 * Registers with timeout 60 and defaultScopeMode. On success it keeps a ResolvInfo in
	 * loopVector, so run re-publishes the mapping every 20 s until it is unregistered or the
	 * manager is terminated.
	 */
	@Override
	public boolean registerMappingLoop(IBIURL ibi, Vector addrs, int port, int udpPort, String proxyAddress) throws MalformedIbiurlException, InvalidParameterException {
		if (ibi==null || !ibi.isValidIbiurl()) {
			throw new MalformedIbiurlException();
		}
		String ibiStr = ibi.toString();

		if (addrs==null || port<0) {
			if (Log.DEBUG_MODE) LOG.error("ERROR, invalid addr parameters");
			throw new InvalidParameterException();
		}
		if (proxyAddress==null) {
			if (Log.DEBUG_MODE) LOG.error("ERROR, invalid proxy parameters");
			throw new InvalidParameterException();
		}

		if (Log.DEBUG_MODE) LOG.info("register mapping loop for user "+ibi.getUserid()+" term "+ibi.getTermid()+" app "+ibi.getAppid()+" proxy "+proxyAddress+" port "+port);
		for (int x=0; x<addrs.size(); x++) {
			String addr=(String)addrs.elementAt(x);
			if (Log.DEBUG_MODE) LOG.info("   - addr "+addr);
		}
		
		// The remove, register and add steps all run under the lock, so run cannot re-publish a
		// half-replaced entry.
		synchronized (loopVector) {
			// Decrementing x after a removal keeps the index on the element that shifted into slot
			// x. For [A, A, B] and A: slot 0 is removed, x goes back to 0, the next A is removed,
			// and B stays.
			for (int x=0; x<loopVector.size(); x++) {
				ResolvInfo info=(ResolvInfo)loopVector.elementAt(x);
				if (ibiStr.equals(info.getIbiurlStr())) {
					if (Log.DEBUG_MODE) LOG.info(" - previous registration removed");
					loopVector.removeElementAt(x);
					x--;
				}				
			}
			if (Log.DEBUG_MODE) LOG.debug(" - loop register for uid "+ibiStr);

			ResolvInfo info=new ResolvInfo();
			info.setVersion(System.currentTimeMillis());
			info.setIpaddresses(addrs);
			info.setPort(port);
			info.setUdpPort(udpPort);
			info.setProxyAddress(proxyAddress);
			info.setIbiurlStr(ibiStr);
			// Same value as the registration below, so run renews with the timeout used at first
			// registration.
			info.setTimeout(60);
			
			ResourceDescription request = createNamingResource(ibiStr, addrs, port, udpPort, proxyAddress);
			if (request != null) {
				String resuid = "";
				try {
					resuid = sdmgr.registerResource("NamingStore", request, 60, defaultScopeMode);
					if (resuid!=null && resuid.equals(ibiStr)) {
						if (Log.DEBUG_MODE) LOG.trace(" - res registered "+resuid);
						
						// Added only on success. A previous entry for the same IBIURL is already
						// gone, so a failed re-registration also stops the old mapping from being
						// refreshed.
						loopVector.addElement(info);	
						if (Log.DEBUG_MODE) LOG.info(" - register loop ok");
						return true;
					}
					else {
						if (Log.DEBUG_MODE) LOG.error(" - 3 failed to register naming resource "+resuid);
					}
				}
				catch (IOException e) {
					if (Log.DEBUG_MODE) LOG.error(" - 4 failed to register naming resource "+resuid);
				}
			}
			else {
				if (Log.DEBUG_MODE) LOG.error(" - failed to create naming resource");
			}
		}
		if (Log.DEBUG_MODE) LOG.info(" - register failed");
		return false;
	}

	/**
	 * Unregister addresses for ibiurl
	 */
	@Override
	public boolean unregisterDestination(IBIURL ibi) throws MalformedIbiurlException {
		// The local loop entry is removed first so run stops re-publishing it. The store is then
		// asked to remove the resource with scope 6. An IOException returns false, but the loop
		// entry stays removed either way.
		if (ibi==null || !ibi.isValidIbiurl()) {
			throw new MalformedIbiurlException();
		}
		String ibiStr = ibi.toString();
		synchronized (loopVector) {
			for (int x=0; x<loopVector.size(); x++) {
				ResolvInfo info=(ResolvInfo)loopVector.elementAt(x);
				if (ibiStr.equals(info.getIbiurlStr())) {
					loopVector.removeElementAt(x);
					x--;
				}				
			}
		}
		try {
			return sdmgr.unregisterResource("NamingStore", ibi.toString(), 6);
		}
		catch (IOException e) {
			return false;
		}
	}


	/**
	 * Delegates to the string form of discoverIBIURL; the rest only logs. Returns null when
	 * nothing matched locally or on the network.
	 */
	@Override
	public ResolvInfo solveDestination(IBIURL ibi, int timeout, boolean useCache) throws MalformedIbiurlException {
		if (ibi==null || !ibi.isValidIbiurl()) {
			throw new MalformedIbiurlException();
		}
		String ibiStr = ibi.toString();

		if (Log.DEBUG_MODE) LOG.trace("solve destination mapping for uid "+ibiStr);
		ResolvInfo info=discoverIBIURL(ibiStr, timeout, useCache);

		if (info==null) {
			if (Log.DEBUG_MODE) LOG.trace(" - could not find in local store/network");
		}
		else {
			if (Log.DEBUG_MODE) LOG.debug(" - resolved "+ibiStr+" as ");
			if (Log.DEBUG_MODE) LOG.debug("   - " + info.getProxyAddress()+" tcp port:"+info.getPort()+", udp port:"+info.getUdpPort());
			for (int x=0; x<info.getIpaddresses().size(); x++) {
				String addr=(String)info.getIpaddresses().elementAt(x);
				if (Log.DEBUG_MODE) LOG.debug("   - addr "+addr);
			}
		}
		return info;
	}


	/**
	 * Fixed timeout of 10 with the cache allowed. A malformed IBIURL is turned into null, so
	 * callers see it the same way as an unresolved one.
	 */
	@Override
	public ResolvInfo solveDestination(IBIURL ibiurl) throws MalformedIbiurlException {
		int timeout = 10;
		if (Log.DEBUG_MODE) LOG.trace("resolve ibiurl "+ibiurl);

		ResolvInfo resolvInfo = null;
		try {
			resolvInfo = solveDestination(ibiurl, timeout, true);
		} catch (MalformedIbiurlException e) {
			return null;
		}
		if (resolvInfo == null) {
			if (Log.DEBUG_MODE) LOG.debug("  = could not resolve ibiurl "+ibiurl);
		}

		return resolvInfo;
	}
	
	/**
	 * Supports wildcard IBIURLs. Each returned description becomes one ResolvInfo. The helpers
	 * never return null, so newInfo always yields an entry. No match, or a null ibiurl, gives an
	 * empty vector.
	 */
	@Override
	public Vector solveMultipleDestinations(IBIURL ibiurl, int timeout, boolean useCache) throws MalformedIbiurlException {
		if (Log.DEBUG_MODE) LOG.trace("resolve multiple ibiurl "+ibiurl);

		Vector finalRes = new Vector();
		Vector res = discoverIBIURL(ibiurl, timeout, useCache);
		for (int x=0; x<res.size(); x++) {
			ResourceDescription tmpDescr = (ResourceDescription)res.elementAt(x);
			Vector addrs = getIPAddressesFromDescription(tmpDescr);
			int port = getPortFromDescription(tmpDescr);
			int udpPort = getUdpPortFromDescription(tmpDescr);
			String proxyAddr = getProxyAddressFromDescription(tmpDescr);
			String newibiurl = getIbiUrlFromDescription(tmpDescr);
			
			ResolvInfo tmpResolv = newInfo(newibiurl,addrs,port,udpPort,proxyAddr);
			finalRes.addElement(tmpResolv);
		}
		
		return finalRes;
	}
	
	/**
	 * All IBIURLs are sent in one discovery call. The array and its elements must be non-null,
	 * because discoverIBIURLs reads each element's parts.
	 */
	@Override
	public Vector solveMultipleDestinations(IBIURL[] ibiurls, int timeout, boolean useCache) throws MalformedIbiurlException {
		if (Log.DEBUG_MODE) LOG.trace("resolve multiple ibiurl "+ibiurls);

		Vector finalRes = new Vector();
		Vector res = discoverIBIURLs(ibiurls, timeout, useCache);
		for (int x=0; x<res.size(); x++) {
			ResourceDescription tmpDescr = (ResourceDescription)res.elementAt(x);
			Vector addrs = getIPAddressesFromDescription(tmpDescr);
			int port = getPortFromDescription(tmpDescr);
			int udpPort = getUdpPortFromDescription(tmpDescr);
			String proxyAddr = getProxyAddressFromDescription(tmpDescr);
			String newibiurl = getIbiUrlFromDescription(tmpDescr);
			
			ResolvInfo tmpResolv = newInfo(newibiurl,addrs,port,udpPort,proxyAddr);
			finalRes.addElement(tmpResolv);
		}
		return finalRes;
	}

	/**
	 * Cancels the timer, forgets the loop entries and drops the singleton. Resources already
	 * published in the store are not unregistered here.
	 */
	public synchronized static void terminateInstane() {
		if (mgr == null) return;
		if (Log.DEBUG_MODE) LOG.trace("Terminate naming manager...");

		mgr.cleanerTimer.cancel();
		synchronized (mgr.loopVector) {
			mgr.loopVector.removeAllElements();
		}		
		mgr = null;
	}

	/**
	 * Set the address of the remote registration server.
	 */
	@Override
	public boolean setRemoteRepository(String repositoryAddress) {
		// False only when the discovery manager throws IOException.
		try {
			sdmgr.setRemoteRepository(repositoryAddress);
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Set the authentication parameters to log on the remote registration server
	 */
	@Override
	public void setAuthenticationLoginPassword(String userLogin, String userPassword) {
		// Credentials are held by the shared AuthenticationManager, not by this class.
		AuthenticationManager.getInstance().setUserLogin(userLogin);
		AuthenticationManager.getInstance().setUserPassword(userPassword);
	}
	
	
	/**
	 * Timer callback. It re-publishes each loop entry with its stored timeout and the current
	 * defaultScopeMode, so a later setDefaultScopeMode affects the next refresh. Registration
	 * failures are only logged and retried on the next tick. Entries whose description cannot be
	 * built are dropped for good.
	 */
	@Override
	public void run() {
        try {
			// The lock is held across the network calls, so registerMappingLoop and
			// unregisterDestination wait until the whole round finishes.
			synchronized (loopVector) {
				for (int x=0; x<loopVector.size(); x++) {
					ResolvInfo info=(ResolvInfo)loopVector.elementAt(x);
					try {
						ResourceDescription request = createNamingResource(info.getIbiurlStr(), info.getIpaddresses(), 
								info.getPort(), info.getUdpPort(), info.getProxyAddress());
						if (request != null) {
							try {
								String resuid = sdmgr.registerResource("NamingStore", request, info.getTimeout(), defaultScopeMode);
								if (resuid!=null && resuid.equals(info.getIbiurlStr())) {
									if (Log.DEBUG_MODE) LOG.trace(" - loop resource registered "+resuid);
								}
								else {
									if (Log.DEBUG_MODE) LOG.trace("- loop register destination failed "+resuid);
								}
							}
							catch (IOException e) {
								if (Log.DEBUG_MODE) LOG.trace("- loop register destination failed ");
							}
						}
					}
					catch (MalformedIbiurlException e) {
						// Same index correction as in registerMappingLoop.
						loopVector.removeElementAt(x);
						x--;
					} catch (InvalidParameterException e) {
						loopVector.removeElementAt(x);
						x--;
					}
				}
			}
        }
        catch (Exception ex) {
        	if (Log.DEBUG_MODE) LOG.error("resolver registration loop ended with error: "+ex.getMessage());
			// Any other exception stops all future refreshes for this instance.
			cleanerTimer.cancel();
        }
        if (Log.DEBUG_MODE) LOG.warn("resolver registration loop ended");
	}
	


	/**
	 * Builds one "ipaddr" parameter per address, in order, then port, udpport, proxyaddr, ibiurl
	 * and the IBIURL parts service, user, app, path and terminal. Two addresses give 11
	 * parameters. These names must match those read by the get...FromDescription helpers and those
	 * queried by discoverIBIURLs. Ports are stored as decimal strings. A null addrs is reported as
	 * MalformedIbiurlException.
	 */
	private ResourceDescription createNamingResource(String ibiurlStr, Vector addrs, int port, int udpPort, String proxyAddr) throws MalformedIbiurlException, InvalidParameterException {
		IBIURL ibi = new IBIURL(ibiurlStr);
		if (addrs==null) {
			throw new MalformedIbiurlException();
		}
		ResourceDescription descr = new ResourceDescription();
		descr.setResType("address");
		descr.setUID(ibiurlStr);
		Vector params = new Vector();
		
		for (int x=0; x<addrs.size(); x++) {
			ResourceParam tmpParam = new ResourceParam();
			tmpParam.setName("ipaddr");
			tmpParam.setValue((String)addrs.elementAt(x));
			params.addElement(tmpParam);
		}
		ResourceParam tmpParam = new ResourceParam();
		tmpParam.setName("port");
		tmpParam.setValue(""+port);
		params.addElement(tmpParam);
		
		tmpParam = new ResourceParam();
		tmpParam.setName("udpport");
		tmpParam.setValue(""+udpPort);
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("proxyaddr");
		tmpParam.setValue(proxyAddr);
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("ibiurl");
		tmpParam.setValue(ibiurlStr);
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("service");
		tmpParam.setValue(ibi.getService());
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("user");
		tmpParam.setValue(ibi.getUserid());
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("app");
		tmpParam.setValue(ibi.getAppid());
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("path");
		tmpParam.setValue(ibi.getPath());
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("terminal");
		tmpParam.setValue(ibi.getTermid());
		params.addElement(tmpParam);

		descr.setParams(DiscoveryUtils.toResourceParamArray(params));
		return descr;
	}

	/**
	 * Exact-UID lookup that needs at least one result. With useCache it first asks with scope 4
	 * and falls back to defaultScopeMode on null, empty or IOException; without it, only
	 * defaultScopeMode is used. Only the first answer is converted. The returned IBIURL comes from
	 * the "ibiurl" parameter, or "" if that parameter is absent.
	 */
	private ResolvInfo discoverIBIURL(String ibiurlStr, int timeout, boolean useCache) throws MalformedIbiurlException {
		int minResult = 1;
		ResourceDescription request = new ResourceDescription();
		request.setResType("address");
		request.setUID(ibiurlStr);
		Vector res = null;

		if (Log.DEBUG_MODE) LOG.trace("discoverIBIURL for uid "+ibiurlStr+" ("+request.getUID()+")");
		if (useCache) {
			try {
				res = sdmgr.discoverResourceWithMinResult("NamingStore", request, minResult, timeout, 4);
			} catch (IOException e) {
				res = null;
			}
		}
		
		if (res == null || res.size() == 0) {
			try {
				res = sdmgr.discoverResourceWithMinResult("NamingStore", request, minResult, timeout, defaultScopeMode);
			} catch (IOException e) {
				res = null;
			}
		}

		if (res == null || res.size() == 0) {
			return null;
		}
		// FIXME multiple answers
		ResourceDescription tmpDescr = (ResourceDescription)res.elementAt(0);
		Vector addrs = getIPAddressesFromDescription(tmpDescr);
		int port = getPortFromDescription(tmpDescr);
		int udpPort = getUdpPortFromDescription(tmpDescr);
		String proxyAddr = getProxyAddressFromDescription(tmpDescr);
		
		String finalIbiurl = getIbiUrlFromDescription(tmpDescr);
		return newInfo(finalIbiurl,addrs,port,udpPort,proxyAddr);
	}
	
	/**
	 * A null IBIURL gives an empty vector; otherwise it is wrapped as a one-element array.
	 */
	private Vector discoverIBIURL(IBIURL ibiurl, int timeout, boolean useCache) throws MalformedIbiurlException {
		if (ibiurl==null) return new Vector();
		return discoverIBIURLs(new IBIURL[] {ibiurl}, timeout, useCache);
	}

	/*
	 * discover multiple resources using a wildcard system
	 */
	private Vector discoverIBIURLs(IBIURL[] ibiurls, int timeout, boolean useCache) throws MalformedIbiurlException {
		// One request per IBIURL. If any part is exactly "*", the UID is left unset and the query
		// uses only the parts that are neither empty nor "*". For example, service "chat", user
		// "u1", app "*" and empty terminal and path give the parameters service=chat and user=u1.
		// Otherwise the request matches on the full IBIURL string. The minimum result count equals
		// the number of requests.
		ResourceDescription[] requests = new ResourceDescription[ibiurls.length];
		for (int i=0; i<ibiurls.length; i++) {
			IBIURL ibi = ibiurls[i];
			ResourceDescription request = new ResourceDescription();
			// Only a whole part equal to "*" counts as a wildcard; a part such as "ab*" takes the
			// UID path.
			if (ibi.getAppid().equals("*") || ibi.getService().equals("*") || ibi.getTermid().equals("*") || ibi.getUserid().equals("*") || ibi.getPath().equals("*")) {
				// can't send ibiurl because of the wildcard
				Vector params = new Vector();
				if (!ibi.getService().equals("") && !ibi.getService().equals("*")) {
					ResourceParam param = new ResourceParam();
					param.setName("service");
					param.setValue(ibi.getService());
					params.addElement(param);
				}
				if (!ibi.getUserid().equals("") && !ibi.getUserid().equals("*")) {
					ResourceParam param = new ResourceParam();
					param.setName("user");
					param.setValue(ibi.getUserid());
					params.addElement(param);
				}
				if (!ibi.getAppid().equals("") && !ibi.getAppid().equals("*")) {
					ResourceParam param = new ResourceParam();
					param.setName("app");
					param.setValue(ibi.getAppid());
					params.addElement(param);
				}
				if (!ibi.getTermid().equals("") && !ibi.getTermid().equals("*")) {
					ResourceParam param = new ResourceParam();
					param.setName("terminal");
					param.setValue(ibi.getTermid());
					params.addElement(param);
				}
				if (!ibi.getPath().equals("") && !ibi.getPath().equals("*")) {
					ResourceParam param = new ResourceParam();
					param.setName("path");
					param.setValue(ibi.getPath());
					params.addElement(param);
				}
				request.setParams(DiscoveryUtils.toResourceParamArray(params));
			}
			else {
				request.setUID(ibi.toString());
			}

			request.setResType("address");
			requests[i] = request;
		}
		
		Vector res = null;
		if (useCache) {
			try {
				// With the cache allowed, 4 is ORed into the scope; for example, 3 becomes 7 and 2
				// becomes 6.
				int scope = defaultScopeMode | 4;
				scope = scope>7 ? defaultScopeMode : scope;
				res = sdmgr.discoverResourceWithMinResult("NamingStore", requests, requests.length, timeout, scope);
			} catch (IOException e) {
				if (Log.DEBUG_MODE) LOG.debug(e.toString());
			}
		}
		else {
			try {
				res = sdmgr.discoverResourceWithMinResult("NamingStore", requests, requests.length, timeout,  defaultScopeMode);
			} catch (IOException e) {
				if (Log.DEBUG_MODE) LOG.debug(e.toString());
			}
		}
		
		// An IOException or null answer becomes an empty vector, so callers can loop without a
		// null check.
		return res != null ? res : new Vector();
	}
	
	/**
	 * Collects every non-null "ipaddr" value in parameter order; returns an empty vector when
	 * there is none.
	 */
	private Vector getIPAddressesFromDescription(ResourceDescription descr)
    {
        Vector res = new Vector();
        ResourceParam[] params = descr.getParams();
        
        for (int x=0; x<params.length; x++) {
            ResourceParam param=params[x];
            if (param.getName().equals("ipaddr")) {
                String ipStr = param.getValue();
                if (ipStr!=null) {
                    res.addElement(ipStr);
                }
            }
        }
        return res;
    }
	
	/**
	 * Returns the first non-null "port" value as an int. A null-valued parameter is skipped and
	 * the search goes on. Returns -1 when the value is absent or unparseable, such as "80x".
	 */
	private int getPortFromDescription(ResourceDescription descr)
    {
        ResourceParam[] params = descr.getParams();
        
        for (int x=0; x<params.length; x++) {
            ResourceParam param=params[x];
            if (param.getName().equals("port")) {
                String portStr = param.getValue();
                if (portStr!=null) {
                    try {
                        return Integer.parseInt(portStr);
                    }
                    catch (Exception e) {
                    	if (Log.DEBUG_MODE) LOG.error("Could not parse int for port number"+e.getMessage());
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

	/**
	 * Same rules as the TCP port, for "udpport"; -1 when it is absent or unparseable.
	 */
	private int getUdpPortFromDescription(ResourceDescription descr)
    {
        ResourceParam[] params = descr.getParams();
        
        for (int x=0; x<params.length; x++) {
            ResourceParam param=params[x];
            if (param.getName().equals("udpport")) {
                String portStr = param.getValue();
                if (portStr!=null) {
                    try {
                        return Integer.parseInt(portStr);
                    }
                    catch (Exception e) {
                    	if (Log.DEBUG_MODE) LOG.error("Could not parse int for UDP port number"+e.getMessage());
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

	/**
	 * Returns the first non-null "proxyaddr" value, else "", which is the same empty value that
	 * selects scope 4 in registerDestinationSingle.
	 */
	private String getProxyAddressFromDescription(ResourceDescription descr)
    {
        ResourceParam[] params = descr.getParams();
        
        for (int x=0; x<params.length; x++) {
            ResourceParam param=params[x];
            if (param.getName().equals("proxyaddr")) {
                String addrStr = param.getValue();
                if (addrStr!=null) {
                    return addrStr;
                }
            }
        }
        return "";
    }
	
	/**
	 * Returns the first non-null "ibiurl" value, else "", which newInfo still accepts because it
	 * rejects only null.
	 */
	private String getIbiUrlFromDescription(ResourceDescription descr)
    {
        ResourceParam[] params = descr.getParams();
        
        for (int x=0; x<params.length; x++) {
            ResourceParam param=params[x];
            if (param.getName().equals("ibiurl")) {
                String addrStr = param.getValue();
                if (addrStr!=null) {
                    return addrStr;
                }
            }
        }
        return "";
    }

	/**
	 * Creates a new ResolvInfo
	 * 
	 * @param ibiurlStr ibiurl
	 * @param addrs ip addresses
	 * @param port tcp port
	 * @param udpPort udp port
	 * @param proxyAddr proxy address
	 * @return the new ResolvInfo, or null if a parameter is null
	 */
	private ResolvInfo newInfo(String ibiurlStr, Vector addrs, int port, int udpPort, String proxyAddr) {
		// The version is stamped with the current time in milliseconds. No timeout is set here,
		// unlike the loop entries built in registerMappingLoop.
		if (ibiurlStr==null) {
			if (Log.DEBUG_MODE) LOG.error("invalid parameters for creating ResolvInfo (ibiurlStr)");
			return null;
		}
		if (addrs==null) {
			if (Log.DEBUG_MODE) LOG.error("invalid parameters for creating ResolvInfo (addrs)");
			return null;
		}
		if (proxyAddr==null) {
			if (Log.DEBUG_MODE) LOG.error("invalid parameters for creating ResolvInfo (proxyAddr)");
			return null;
		}
		ResolvInfo info=new ResolvInfo();
		info.setVersion(System.currentTimeMillis());
		info.setIbiurlStr(ibiurlStr);
		info.setIpaddresses(addrs);
		info.setPort(port);
		info.setUdpPort(udpPort);
		info.setProxyAddress(proxyAddr);
		
		return info;
	}

}
