package org.sysavex.communication.common;

import java.util.Vector;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageBin;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.NamingManager;
import org.sysavex.sdp.naming.NamingManagerImpl;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Manage publication connection : personalized sender connection for every receiver of the publish.
 */
public class IbiStSender extends IbiSender {

  /**
   * Reused buffer where to code passed data.
   */
  private DataBuffer reusableBuffer;
  /**
   * Initial size in bytes of the reusable encoding buffer; it grows for a larger message.
   */
  private static final int MAX_PACKET = 5000;

  /**
   * Used to construct message with the same parameter.
   */
  private NetworkMessageBin reusableMessage;

  /**
   * Cache of connections, one per receiver this sender is talking to.
   */
  private Vector connections;

  /**
   * Keep track of connection interface in order to allow for transparent implementation differences between both classes.
   */
  private Vector connInterfaces;

  /**
   * Counter keeping track of identifiers.
   * Used as messages identifiers when sending.
   */
  private int requestIdCounter = 0;

  /**
   * Internal reference to the source hosting componetn id.
   */
  private IBIURL source;

  /**
   * Customized options by users that overrides the default (internal classes) mechanisms.
   */
  private CommunicationOptions options;

  private String proxy;

  protected final static IbiLoggerInterface LOG = Log.getLog(IbiStSender.class.getName());

  /**
   * Creates a new instance of IbiStSender.
   *
   * @param listener the listener to notify of sending results
   * @param source the id of calling source
   * @param options specific communication options like the connection mode to use
   * @param proxy if any a proxy address
   *
   * @throws ConnectionFailedException
   */
  public IbiStSender(SenderListener listener, IBIURL source, CommunicationOptions options, String proxy) throws ConnectionFailedException {
    this.connections = new Vector();
    this.connInterfaces = new Vector();
    this.source = source;
    this.sndListener = listener;
    this.options = options;
    // One buffer and one message serve every send, so each send overwrites what the previous one
    // encoded.
    this.reusableBuffer = new DataBuffer(new byte[MAX_PACKET], MAX_PACKET);
    this.reusableMessage = new NetworkMessageBin();
    // These header fields are set once here; send only changes the id, the payload and the sender
    // id.
    this.reusableMessage.setMsgType("MsgTypeRequest");
    this.reusableMessage.setMsgOperation("SendRequestData");
    this.reusableMessage.addPayload("p", "none");
    this.proxy = proxy;
  }

  /**
   * The source of this sender: it keeps its own, IbiSender's stays unset.
   */
  @Override
  public IBIURL getSource() {
    return source;
  }

  /**
   * Allow for subcalss change.
   */
  @Override
  protected NetworkMessage createMessage() {
    // Always the same instance, so callers share and modify one message object.
    return reusableMessage;
  }

  /**
   * Allow for specific sub-class method.
   */
  @Override
  protected int sendNetworkMessage(NetworkMessage msg) {
    // Stays 0 when there is no plugin or every plugin returned 0.
    int ok = 0;

    PluginInterface pgi;
    // The size is read under the same lock as the elements, so the loop bound matches what it
    // reads.
    synchronized (connInterfaces) {
      int ifNum = connInterfaces.size();
      for (int i = 0; i < ifNum; i++) {
        pgi = (PluginInterface) connInterfaces.elementAt(i);
        // The message is encoded into the shared buffer again before each plugin call. A message
        // that does not fit gets a buffer of its encoded size.
        if (!msg.encode(reusableBuffer)) {
          reusableBuffer = new DataBuffer(msg.encode());
          msg.encode(reusableBuffer);
        }
        int sendOk = pgi.sendData(reusableBuffer);
        // keep the last non-zero result
        if (sendOk != 0) {
          ok = sendOk;
        }
      }
    }
    return ok;
  }

  /**
   * Opens a new sender towards the specified destination.
   *
   * @param destination Id of the receiver to add
   * @throws ConnectionFailedException
   */
  public void addReceiver(IBIURL destination) throws ConnectionFailedException {
    // Every receiver is opened with this sender's source, proxy and options and the same role and
    // flow values.
    openNewSender(source, destination, proxy, 2, 2, options);
  }

  public synchronized int send(DataBuffer db) {
    // Encapsulate the message to send
    NetworkMessageBin netMsg = (NetworkMessageBin) createMessage();
    // Ids are the decimal counter, starting at "0"; past Integer.MAX_VALUE the int wraps to
    // negative ids.
    netMsg.setMsgId("" + requestIdCounter++);
    // Payload slot 0 receives the caller's data.
    netMsg.resetPayload(0, db);
    netMsg.setSenderId(source.toString());
    return sendNetworkMessage(netMsg);
  }

  /**
   * Sends the specified bytes to all receivers added so far.
   *
   * @param message the bytes to be sent
   * @return 0, or the last non-zero result returned by a plugin
   */
  @Override
  public int send(byte[] message) {
    // A null array throws NullPointerException here.
    return send(new DataBuffer(message, message.length));
  }

  @Override
  public synchronized int stop() {

    try {
      CommunicationManagerImpl commMgr = CommunicationManagerImpl.getInstance();

      PluginInterface pgi;
      Connection conn;
      // close all sender connections
      int ifNum = connInterfaces.size();
      // Index i addresses both lists at once. This relies on openNewSender adding one element to
      // each, or none when a multicast plugin is reused.
      for (int i = 0; i < ifNum; i++) {
        pgi = (PluginInterface) connInterfaces.elementAt(i);
        pgi.terminate();
        conn = (Connection) connections.elementAt(i);
        commMgr.closeSenderConnection(conn);
      }
      return 0;
    } catch (RuntimeFailureException ex) {
      // The first RuntimeFailureException ends the loop, and -5 is returned.
      return -5;
    }
  }

  /**
   * Opens a new sender for the specified destination.
   *
   * @param sourceId the source IBIURL
   * @param destinationId the destination IBIURL
   * @param forcedProxyAddress a proxy address to force for any communication between source and destination
   * @param role the communication role of the connection
   * @param commFlow Determines the connection behavior in the communication role
   * @param options the communication options
   * @return true if a sender could be opened or reused
   * @throws ConnectionFailedException
   */
  private boolean openNewSender(IBIURL sourceId, IBIURL destinationId, String forcedProxyAddress, int role, int commFlow,
          CommunicationOptions options) throws ConnectionFailedException {
    // create a new ResourceLocator in order to find the requested destination
    NamingManager namingResolver = NamingManagerImpl.getInstance();
    // Read before any check, so null options throw NullPointerException.
    CommunicationMode connectionPref = options.getCommunicationMode();
    // check input parameters
    if ((destinationId == null) || !destinationId.isValidIbiurl()) {
      throw new ConnectionFailedException("Invalid destination ID.");
    }
    if (!connectionPref.isValid()) {
      throw new ConnectionFailedException("Invalid communication mode.");
    }

    // get the resolver information for the requested destination
    ResolvInfo resolvInfo = null;
    try {
      resolvInfo = namingResolver.solveDestination(destinationId, 10, true);
      if (resolvInfo == null) {
        throw new ConnectionFailedException("  = could not resolve ibiurl " + destinationId);
      }
      if (forcedProxyAddress != null) {
        resolvInfo.setProxyAddress(forcedProxyAddress);
      }
    } catch (MalformedIbiurlException e) {
    }

    // reuse an existing multicast plugin if it accepts the new receiver
    for (int i = 0; i < this.connInterfaces.size(); i++) {
      Object plugObj = this.connInterfaces.elementAt(i);
      if (plugObj != null) {
        PluginInterface plug = (PluginInterface) plugObj;
        if (plug.isMulticast()) {
          int ok = plug.addMulticastReceiver(resolvInfo, options);
          if (ok == 0) {
            return true;
          }
        }
      }

    }
    // no one found ... keep going

    Connection conn;
    conn = new Connection();
    conn.setSourceId(sourceId);
    conn.setPreferredCommunicationMode(connectionPref);
    conn.setCommunicationRole(role);
    conn.setCommunicationFlow(commFlow);
    conn.setOptions((CommunicationOptions) options.clone());

    // we are trying communication modes one by one, keeping the first that starts
    int returnCode = -1;
    int mode;
    PluginInterface plug;
    CommunicationMode realMode = new CommunicationMode();
    int numSuccess = 0;
    // Modes are tried in preference order. The break keeps the first that starts, so realMode
    // holds exactly one mode.
    for (int i = 0; i < connectionPref.size(); i++) {
      mode = connectionPref.getMode(i);
      plug = CommunicationManagerImpl.createInterfaceForMode(mode);

      returnCode = plug.startSender(sourceId, conn, resolvInfo, (CommunicationOptions) options.clone());
      if (returnCode == 0) {
        conn.addPluginInterface(plug);
        if (plug.isMulticast()) {
          plug.addMulticastReceiver(resolvInfo, options);
        }
        numSuccess++;
        realMode.addMode(mode);
        this.connInterfaces.addElement(plug);
        break;
      }
    }
    if (numSuccess > 0) {
      conn.setCommunicationMode(realMode);
      this.connections.addElement(conn);
      return true;
    }
    // Reached when every mode fails or the preference list is empty.
    throw new ConnectionFailedException("Could not establish a sender connection to " + destinationId);
  }
}
