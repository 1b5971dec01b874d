package org.sysavex.communication.common;

import java.util.Vector;

import org.sysavex.communication.netinfo.NetInfoManager;
import org.sysavex.communication.netinfo.NetInfoManagerImpl;
import org.sysavex.communication.proxy.ProxyConnection;
import org.sysavex.communication.proxy.ProxyManager;
import org.sysavex.communication.proxyst.ProxyStManager;
import org.sysavex.communication.socket.SocketManager;
import org.sysavex.communication.udp.DatagramManager;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.NamingManager;
import org.sysavex.sdp.naming.NamingManagerImpl;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * This is the communication manager, which is the core of the communication in
 * SYSAVEX.
 * 
 * Every level in SYSAVEX that needs to establish communication with a remote
 * SYSAVEX peer must use this communication manager. Common usage scenarios for
 * this manager are:
 * 
 * <LI>Client connecting to a server. Opens a connection towards a peer acting
 * in server role and sends messages. The level above (Application or
 * interaction framework level) specifies to which peer the client must connect.
 * <LI>Server receiving data from the client. Listens for incoming requests, on
 * the correct preferred communication mode. Forwards the incoming messages to
 * the upper level (interaction framework or service discovery level or
 * application level).
 * 
 * The usage of the communication manager does not make any assumptions. All
 * assumptions are made at the level above this one.
 * 
 */
public class CommunicationManagerImpl implements CommunicationManager {
  private static final IbiLoggerInterface LOG = Log.getLog(CommunicationManagerImpl.class.getName());
  
  // ///////////////////////////////////////////////////////////////
  // STATIC PARAMETERS
  // ///////////////////////////////////////////////////////////////
  /**
   * The singleton of the communication manager
   */
  private static CommunicationManagerImpl instance = null;

  /**
   * The manager that keeps all the connections opened by the communicationManager
   */
  private ActiveConnectionTable connectionsMng;

  /**
   * The manager that keeps all the pending or garbage connections
   */
  private PendingRequestTable requestsMng;

  /**
   * The the netInfo module that is used to retrieve the networkAdresses
   */
  private NetInfoManager netInfo;

  // ///////////////////////////////////////////////////////////////
  // FIELDS
  // ///////////////////////////////////////////////////////////////
  /**
   * Is the communicationMng started?
   */
  private static boolean isStarted = false;

  /**
   * The default proxy address to be used on the applications
   */
  private static String defaultProxyAddress = null;

  /**
   * The registered receivers
   */
  private Vector receiverList = new Vector();

  /**
   * Communication modes accepted for standard senders and receivers
   */
  private final static CommunicationMode stdModeFilter = new CommunicationMode(new int[]{CommunicationConstants.MODE_SOCKET, CommunicationConstants.MODE_PROXY, CommunicationConstants.MODE_DGRAM});
  /**
   * Communication modes accepted for stream senders and receivers
   */
  private final static CommunicationMode stModeFilter = new CommunicationMode(new int[]{CommunicationConstants.MODE_SOCKET, CommunicationConstants.MODE_DGRAM, CommunicationConstants.MODE_ST_PROXY});
  
  /**
   * Returns the singleton of the communication manager, creating it if needed
   * 
   * @throws RuntimeFailureException
   */
  public static synchronized CommunicationManagerImpl getInstance() throws RuntimeFailureException {
    // Synchronized so two callers cannot both build a manager. If the constructor throws, instance
    // stays null and the next call tries again.
    if (instance == null) instance = new CommunicationManagerImpl();
    return instance;
  }

  public static boolean isStarted() {
    return isStarted;
  }

  private CommunicationManagerImpl() throws RuntimeFailureException {
    if(Log.DEBUG_MODE) LOG.debug("Creating communication manager");
    connectionsMng = new ActiveConnectionTable();
    requestsMng = new PendingRequestTable();
    try {
      netInfo = NetInfoManagerImpl.getInstance();
      netInfo.registerCallback(this, "CommMgr");
    } catch (Exception e) {
      if (Log.DEBUG_MODE) LOG.fatal("Could not load NetInfoManager class " + e.getMessage());
      throw new RuntimeFailureException("Could not load NetInfoManager class " + e.getMessage());
    }
    // Reached only after the netInfo lookup and callback registration succeeded; a failure above
    // leaves isStarted false.
    isStarted = true;
  }

  public IbiSender createSender(IBIURL localService, IBIURL remoteService, CommunicationOptions options,
      SenderListener listener) throws ConnectionFailedException {
    // TODO getMode() may return other modes in the future -> must filter this
    // to two communication modes to create the correct instance
    CommunicationMode cm = options.getCommunicationMode();
    // Every mode must be in stdModeFilter {1, 3, 4}. Proxy stream mode 5 is refused here and
    // accepted only by the stream variants. An empty mode list passes this check.
    if (cm.isSubset(stdModeFilter)) return new IbiSender(listener, new IBIURL[]{remoteService}, localService, options);
    else
      throw new ConnectionFailedException("Invalid communication mode!");
  }

  public IbiSender createSender(IBIURL localService, IBIURL[] remoteServices, CommunicationOptions options,
      SenderListener listener) throws ConnectionFailedException {
    // TODO getMode() may return other modes in the future -> must filter this
    // to two communication modes to create the correct instance
    CommunicationMode cm = options.getCommunicationMode();
    if (cm.isSubset(stdModeFilter)) return new IbiSender(listener, remoteServices, localService, options);
    else
      throw new ConnectionFailedException("Invalid communication mode!");
  }

  public IbiReceiver createReceiver(IBIURL localService, CommunicationOptions options, String proxyAddress,
      ReceiverListener listener) throws ConnectionFailedException {
    // TODO getMode() may return other modes in the future -> must filter this
    // to two communication modes to create the correct instance
    CommunicationMode cm = options.getCommunicationMode();
    if (cm.isSubset(stdModeFilter))
      return new IbiReceiver(listener, localService, proxyAddress, options);
    else
      throw new ConnectionFailedException("Invalid communication mode!");
  }

  public IbiStSender createStSender(IBIURL source, CommunicationOptions options, String proxyAddress,
      SenderListener listener) throws ConnectionFailedException {
    // TODO getMode() may return other modes in the future -> must filter this
    // to two communication modes to create the correct instance
    CommunicationMode cm = options.getCommunicationMode();
    // Stream variants accept {1, 4, 5}: proxy mode 3 is refused here and proxy stream mode 5 is
    // allowed.
    if (cm.isSubset(stModeFilter))
      return new IbiStSender(listener, source, options, proxyAddress);
    else
      throw new ConnectionFailedException("Invalid communication mode!");
  }

  public IbiStReceiver createStReceiver(IBIURL localService, CommunicationOptions options, String proxyAddress,
      ReceiverListener listener) throws ConnectionFailedException {
    // TODO getMode() may return other modes in the future -> must filter this
    // to two communication modes to create the correct instance
    CommunicationMode cm = options.getCommunicationMode();
    if (cm.isSubset(stModeFilter))
      return new IbiStReceiver(listener, localService, proxyAddress, options);
    else
      throw new ConnectionFailedException("Invalid communication mode!");
  }

  // ///////////////////////////////////////////////////////////////
  // INTERFACE CHANGES
  // ///////////////////////////////////////////////////////////////
  public void interfaceChange(String name, String ipaddress) {
    // Only logs, and only in debug mode; no connection is touched by this or the two methods
    // below.
    if(Log.DEBUG_MODE) LOG.warn("MOB SUPPORT NOT IMPLEMENTED Interface " + name + " changed to " + ipaddress);
  }

  public void interfaceDown(String name) {
    if(Log.DEBUG_MODE) LOG.warn("MOB SUPPORT NOT IMPLEMENTED Interface " + name + " down");
  }

  public void interfaceUp(String name, String ipaddress) {
    if(Log.DEBUG_MODE) LOG.warn("MOB SUPPORT NOT IMPLEMENTED Interface " + name + " up with " + ipaddress);
  }

  // ///////////////////////////////////////////////////////////////
  // ACCESSOR METHODS
  // ///////////////////////////////////////////////////////////////
  protected ActiveConnectionTable getConnectionsMng() {
    return connectionsMng;
  }

  protected PendingRequestTable getRequestsMng() {
    return requestsMng;
  }

  // ///////////////////////////////////////////////////////////////
  // TERMINATE
  // ///////////////////////////////////////////////////////////////
  /**
   * Terminate the communication manager.
   * <ul>
   * <li>Terminates the connection and request tables</li>
   * <li>Terminates all the proxy connections</li>
   * </ul>
   */
  public static synchronized void terminateInstance() {
    // Does nothing when there is no instance. Afterwards getInstance builds a fresh manager with
    // new tables, and isStarted reads false until then.
    if (instance == null) return;
    if (instance.connectionsMng != null) instance.connectionsMng.terminate();
    if (instance.requestsMng != null) instance.requestsMng.terminate();
    instance.connectionsMng = null;
    instance.requestsMng = null;
    ProxyConnection.terminateAll();
    instance = null;
    isStarted = false;
  }
  // ///////////////////////////////////////////////////////////////
  // FACTORY METHODS
  // ///////////////////////////////////////////////////////////////

  /**
   * Creates a Socket, Proxy, Proxy stream or Datagram interface for the provided mode.
   * @param mode The mode to instantiate
   * @return An instance of the interface matching the given mode, null if the mode is unknown.
   */
  protected static PluginInterface createInterfaceForMode(int mode) {
    // Any other value gives null. Modes built through CommunicationMode.addMode are always one of
    // these four.
    if (mode == CommunicationConstants.MODE_SOCKET)
      return new SocketManager();
    else if (mode == CommunicationConstants.MODE_PROXY)
      return new ProxyManager();
    else if(mode == CommunicationConstants.MODE_ST_PROXY)
      return new ProxyStManager();
    else if(mode == CommunicationConstants.MODE_DGRAM)
      return new DatagramManager();
    else
      return null;
  }

  /**
   * Retrives an ibiReceiver instance from the given sourceId
   * 
   * @param sourceId
   *          the sourceId to search for
   * 
   * @return the matching ibicooReceiver if found, null otherwise
   */
  protected IbiReceiver getIbiReceiverFromSourceId(IBIURL sourceId) {
    // Null slots are skipped and the first receiver whose source equals sourceId wins. sourceId
    // must not be null, since equals is called on it.
    for (int i = 0; i < receiverList.size(); i++) {
      Object rec = receiverList.elementAt(i);
      if (rec != null) {
        IbiReceiver ibiRec = (IbiReceiver) rec;
        if (sourceId.equals(ibiRec.getSource())) return ibiRec;
      }
    }
    return null;
  }

  /**
   * Adds a new receiver to the receive list
   * 
   * @param rec
   *          the receiver to be added
   */
  protected void addIbiReceiver(IbiReceiver rec) {
    receiverList.addElement(rec);
  }

  /**
   * Removes a receiver from the receive list
   * 
   * @param rec
   *          the receiver to be removed
   */
  protected void removeIbiReceiver(IbiReceiver rec) {
    receiverList.removeElement(rec);
  }

  /**
   * Removes a connection from the connection table
   * 
   * @param connectionId
   *          the id to be removed
   */
  protected void deleteConnection(int connectionId) {
    connectionsMng.deleteConnection(connectionId);
  }

  /**
   * Check if the provided connection preference is valid
   * 
   * @param connectionPref
   *          the connection preference to check
   * @return true if the preference is valid, false otherwise
   */
  protected static boolean isValidCommunicationMode(int connectionPref) {
    // Each decimal digit is one mode, read from the lowest digit, and only 1 and 3 are accepted.
    // Example: 31 gives digit 1, then digit 3, and is valid; 14 fails on digit 4; 0 and negative
    // values fail at once.
    if (connectionPref <= 0) return false;
    // each decimal digit is one mode
    while (connectionPref > 0) {
      int mode = connectionPref % 10;
      if (mode != 1 && mode != 3) return false;
      connectionPref = connectionPref / 10;
    }
    return true;
  }

  /**
   * Retrieves the list of all the netowrks adresses
   * 
   * @return A vector containluing all the network adresses
   */
  protected Vector getNetworkAdresses() {
    return netInfo.getNetworkAdresses();
  }

  /**
   * Retrieves a receiver connection by its ID
   * 
   * @param destinationId
   *          the destination ibiurl
   * @return the matching connection, null if the connection is not already
   *         there
   */
  private Connection getReceiverConnection(IBIURL destinationId) {
    return connectionsMng.getReceiverConnection(destinationId);
  }

  /**
   * Retrieves a multicast sender connection by its ID
   * 
   * @param sourceId
   *          the source ibiurl
   * @return the matching connection, null if the connection is not already
   *         there
   */
  Connection getSenderMulticastConnection(IBIURL sourceId) {
    return connectionsMng.getSenderMulticastConnection(sourceId);
  }

  /**
   * Add a connection to the manager.
   * 
   * @param conn
   *          the connection to add
   */
  private int addConnection(Connection conn) {
    return connectionsMng.addConnection(conn);
  }

  /**
   * Closes this sender connection
   * 
   * @param conn
   *          the connection to close
   * @return 0, or -1 if the connection is null
   */
  protected int closeSenderConnection(Connection conn) {
    int returnCode = 0;
    if (conn == null) return -1;
    // The table entry is removed only when terminate() reports true. Otherwise the connection
    // stays listed and 0 is still returned.
    if (conn.terminate()) instance.deleteConnection(conn.getConnectionId());
    return returnCode;
  }

  /**
   * Closes this receiver connection and unregisters its source
   * 
   * @param conn
   *          the connection to close
   * @return 0, or -1 on failure
   */
  protected int closeReceiverConnection(Connection conn) {
    int returnCode = 0;
    try {
      NamingManager namingResolver = NamingManagerImpl.getInstance();
      if (conn == null) return -1;
      // Unregistering the source and removing the table entry both depend on terminate() returning
      // true. A null connection gives -1, and so does a malformed ibiurl from the naming manager.
      if (conn.terminate()) {
        namingResolver.unregisterDestination(conn.getSourceId());
        instance.deleteConnection(conn.getConnectionId());
      }
    } catch (MalformedIbiurlException e) {
      returnCode = -1;
    }
    return returnCode;
  }

  /**
   * Adds destinations to the sender connection on each of its plugin interfaces
   * 
   * @param destinationsId
   * @return the result of the last plugin interface
   * @throws ConnectionFailedException
   */
  protected int addReceivers(Connection conn, IBIURL[] destinationsId, CommunicationOptions options)
      throws ConnectionFailedException {
    if (conn == null) throw new ConnectionFailedException("Connection is null");
    NamingManager namingResolver = NamingManagerImpl.getInstance();
    int returnCode;
    Vector destinationList = new Vector();
    // Null and invalid ibiurls are dropped silently. The call fails only when none is left.
    for (int i = 0; i < destinationsId.length; i++) {
      IBIURL destinationId = destinationsId[i];
      if (destinationId == null || !destinationId.isValidIbiurl()) continue;
      destinationList.addElement(destinationId);
    }
    if (destinationList.size() == 0) throw new ConnectionFailedException("Invalid destination ID.");
    destinationsId = new IBIURL[destinationList.size()];
    for (int i = 0; i < destinationList.size(); i++) {
      destinationsId[i] = (IBIURL) destinationList.elementAt(i);
    }

    // ==============================================
    // solve destination ID
    Vector resolvInfos = null;
    try {
      // A malformed ibiurl is swallowed here and shows up as a null result, which the check below
      // turns into a ConnectionFailedException.
      resolvInfos = namingResolver.solveMultipleDestinations(destinationsId, 10, true);
    } catch (MalformedIbiurlException e) {
    }

    if (resolvInfos == null) {
      throw new ConnectionFailedException("  = could not resolve ibiurl " + destinationsId);
    }

    ResolvInfo[] resolvInfosArray = new ResolvInfo[resolvInfos.size()];
    for (int i = 0; i < resolvInfos.size(); i++) {
      resolvInfosArray[i] = (ResolvInfo) resolvInfos.elementAt(i);
    }

    CommunicationMode realMode = new CommunicationMode();
    returnCode = 0;
    // Every plugin receives the full resolved list, through the multicast or the unicast call
    // depending on the plugin. Only the code of the last plugin is returned; earlier codes are
    // overwritten. No plugin is dropped when an addition fails, so realMode gets the mode of every
    // plugin again: plugin i runs mode i of the connection.
    for (int i = 0; i < conn.getPluginInterfacesNumber(); i++) {
      PluginInterface plug = conn.getPluginInterface(i);
      if (plug.isMulticast())
        returnCode = plug.addMulticastReceivers(resolvInfosArray, options);
      else
        returnCode = plug.addUnicastReceivers(resolvInfosArray, options);
      realMode.addMode(conn.getCommunicationMode().getMode(i));
    }

    // A connection with no plugin interface fails here even if resolution worked.
    if (conn.getPluginInterfacesNumber() > 0) {
      conn.setCommunicationMode(realMode);
      return returnCode;
    } else {
      throw new ConnectionFailedException("Could not establish a sender connection to " + destinationsId);
    }
  }

  /**
   * Creates a new receiver connection on sourceId using the default proxy
   * address
   * 
   * @return the created connection
   * @throws ConnectionFailedException
   */
  protected Connection openNewReceiverConnection(MessageCallback cb, IBIURL sourceId, CommunicationOptions options)
      throws ConnectionFailedException {
    // Uses the address given to setDefaultProxyAddress, which may be null; the overload below
    // turns null into an empty string.
    return openNewReceiverConnection(cb, sourceId, defaultProxyAddress, options);
  }

  /**
   * Creates a new receiver connection on sourceId and registers it in the
   * naming manager
   * 
   * @param sourceId
   *          the local ibiurl to receive on
   * @param proxyAddress
   *          the proxy address to register, empty if null
   * 
   * @return the created connection
   * @throws ConnectionFailedException
   */
  protected Connection openNewReceiverConnection(MessageCallback cb, IBIURL sourceId, String proxyAddress,
      CommunicationOptions options) throws ConnectionFailedException {

    NamingManager namingResolver = NamingManagerImpl.getInstance();
    CommunicationMode connectionPref = options.getCommunicationMode();

    // ////////////////////////////////////////////
    // Do some checks
    if (sourceId == null || !sourceId.isValidIbiurl())
      throw new ConnectionFailedException("Invalid source ID.");
    if (!connectionPref.isValid())
      throw new ConnectionFailedException("Invalid connection preference.");
    // A null proxy address is stored as an empty string, so the resolvinfo and the naming
    // registration never receive null.
    if (proxyAddress == null) proxyAddress = "";
    // ////////////////////////////////////////////
    int returnCode = -5; // by default...
    ResolvInfo resolvInfo = null;

    // First, check if connection does not already exists
    Connection conn = getReceiverConnection(sourceId);
    // Only one receiver connection per source ibiurl: a second open on the same source throws
    // instead of replacing the first.
    if (conn != null) {
      if(Log.DEBUG_MODE) LOG.warn("Connection for ibiurl: " + sourceId.toString() + " already exists! Doing reset!");
      throw new ConnectionFailedException("Connection already exists!");
    }
    resolvInfo = new ResolvInfo();
    resolvInfo.setIbiurlStr(sourceId.toString());
    resolvInfo.setIpaddresses(getNetworkAdresses());
    resolvInfo.setPort(0);
    resolvInfo.setUdpPort(0);
    resolvInfo.setProxyAddress(proxyAddress);
    // 10 * 1000 = 10000, the ten seconds of the note in milliseconds.
    resolvInfo.setTimeout(10 * 1000); // 10 second
    resolvInfo.setVersion(1);

    // Create a new connection when needed
    conn = new Connection();
    conn.setCommunicationRole(CommunicationConstants.ROLE_RECEIVER);
    conn.setPreferredCommunicationMode(connectionPref);
    conn.setSourceId(sourceId);
    conn.initPluginInterfaces();
    // The resolvinfo is attached before any plugin starts. The naming registration below reads it
    // back from the connection, so whatever a plugin writes into it while starting is what gets
    // registered.
    conn.setResolvInfo(resolvInfo); // immediately set the resolvinfo
    // The connection and each plugin get their own clone of the options, so later setter calls on
    // the caller's options object do not reach them.
    conn.setOptions((CommunicationOptions) options.clone());

    // Do the same for all different communication types
    int successNum = 0;
    CommunicationMode realMode = new CommunicationMode();
    // Modes are tried in the order of the preference. Every mode here went through
    // CommunicationMode.addMode, which keeps only 1, 3, 4 and 5, so createInterfaceForMode never
    // returns null inside this loop. A mode whose startReceiver returns nonzero is dropped, and
    // the connection still opens if any other mode started.
    for (int i = 0; i < connectionPref.size(); i++) {
      int mode = connectionPref.getMode(i);
      PluginInterface plug = createInterfaceForMode(mode);
      returnCode = plug.startReceiver(cb, conn, (CommunicationOptions) options.clone());
      if (returnCode == 0) {
        conn.addPluginInterface(plug);
        successNum++;
        realMode.addMode(mode);
      }
    }

    // This is what we return
    if (successNum > 0) {
      // at least one connection worked
      returnCode = 0;
      // realMode holds only the modes whose plugin started, so it can be narrower than the
      // preference. For example, preference {1, 3} with only mode 1 started gives {1}.
      conn.setCommunicationMode(realMode);
      addConnection(conn);
      // register the resolvinfo of the connection in the naming manager
      ResolvInfo info = conn.getResolvInfo();

      IBIURL ibiurl = null;
      boolean ok = false;
      try {
        ibiurl = new IBIURL(info.getIbiurlStr());
        // A false result from the naming manager becomes a ConnectionFailedException, and so do
        // its malformed-ibiurl and invalid-parameter exceptions.
        ok = namingResolver.registerMappingLoop(ibiurl, info.getIpaddresses(), info.getPort(), info.getUdpPort(), info.getProxyAddress());
        if (!ok) throw new ConnectionFailedException("Could not register ibiurl " + ibiurl);
      } catch (MalformedIbiurlException e) {
        throw new ConnectionFailedException("Could not register malformed ibiurl " + ibiurl);
      } catch (InvalidParameterException e) {
        throw new ConnectionFailedException("Invalid parameter.");
      } finally {
        // a failed registration stops the started plugins and frees the source for a later open
        if (!ok && conn.terminate()) deleteConnection(conn.getConnectionId());
      }
      return conn;
    } else {
      // the connection failed for this type :(
      throw new ConnectionFailedException("Could not establish a receiver connection on " + sourceId);
    }
  }

  /**
   * Changes the default proxyAddress used for the apps.
   * @param proxyURL
   */
  public static void setDefaultProxyAddress(String proxyURL){
    // Affects only receivers opened afterwards through the overload without a proxy address. Null
    // is accepted and ends up as an empty string there.
    defaultProxyAddress = proxyURL;
  }
}
