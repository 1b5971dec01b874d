package org.sysavex.communication.common;

import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.NamingManager;
import org.sysavex.sdp.naming.NamingManagerImpl;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * This class handles all SysaVex communications for the Sender s<br>
 * The state-machine of a IbiSender is like this:<br>
 * <b>-> constructor</b><br>
 * <br>
 * In the constructor you specify a listener for callbacks.<br>
 * The connection with the Receiver is opened in the constructor. Then you can send one or more messages.
 * At the end, the method stop() closes the IbiSender connection and free the resources. Immediate calls e.g. to send()
 * will not work if the connection has been stopped already.
 */
public class IbiSender {
	
	/**The IbiReceiver to create the shared receiver connection and for responses.*/
	private IbiSenderReceiver respReceiver;
	/**The SenderListener who receives the AsyncResponse.*/
	protected SenderListener sndListener;
	
	// again, let's consider a single connection for now
	private Connection conn;
	/**The request identifier.*/
	private int requestIdCounter = 0;
	/**The SenderListerner table based on the requestId.*/
	private Hashtable requestCallbacks = new Hashtable();
	/**The table of pending requests.*/
	private PendingRequestTable pendingRequests;
	/**The number of receiver destinations for this sender.*/
	private int nbReceiver = 0;
	/**The source IbiUrl of this sender*/
	private IBIURL localService;
	/** The logger instance. */
    protected static final IbiLoggerInterface LOG = Log.getLog(IbiSender.class.getName());
	/**Empty Constructor for derived classes. DO NOT USE otherwise.*/
	protected IbiSender(){
	}
	
	/**Constructor.
	 * @param listener the SenderListener for callbacks.
	 * @param remoteServices the ibiurl destinations.
	 * @param localService the unique id.
	 * @param options the CommunicationOptions.
	 * @throws ConnectionFailedException if error occurs.
	 */
	protected IbiSender(SenderListener listener, IBIURL[] remoteServices, IBIURL localService, CommunicationOptions options) throws
        ConnectionFailedException {
		
		// Any failure while setting up, including an invalid destination list or communication
		// mode, is rethrown as ConnectionFailedException. The original message is logged only in
		// debug mode.
		sndListener = listener;
		//set up data structures
		try {
			// set up CM 
			CommunicationManagerImpl.getInstance();
			pendingRequests = new PendingRequestTable();
			this.localService = localService;
			// create a sender connection to destination (role 2 = sender, flow 1 = one way)
			conn = openNewSenderConnection(localService, remoteServices, null, 2, 1, options);
	
			// This counts every entry of remoteServices, including those that
			// openNewSenderConnection dropped as null or invalid. sendRequestResponse compares
			// this count against 1.
			nbReceiver += remoteServices.length;
		}
		catch (Exception e) {
			if(Log.DEBUG_MODE) LOG.fatal(e.getMessage());
			throw new ConnectionFailedException("Could not start " + this.getClass().getName());
		}
	}
	
	/**
	 * Factory for every outgoing message and for decoding duplex sync responses, so overriding it
	 * changes the encoding in both directions.
	 */
	protected NetworkMessage createMessage() {
		return new NetworkMessageXml();
	}

	/**The source Identifier for this sender.
	 * @return The source ibiurl.
	 */
	public IBIURL getSource(){
		return localService;
	}
	
	/**This method adds a new message destination.
	 * @param remoteService the ibiurl destination
	 * @param options the CommunicationOptions for this region in case of multiple gateways.
	 * @return the success code.
	 * @see org.sysavex.communication.common.CommunicationError
	 */
	public int addReceiver(IBIURL remoteService, CommunicationOptions options){
		return addReceivers(new IBIURL[]{remoteService}, options);
	}

	/**This method adds new message destinations.
	 * @param remoteServices the multiple ibiurl destinations
	 * @param options the CommunicationOptions for this region in case of multiple gateways.
	 * @return the success code.
	 * @see org.sysavex.communication.common.CommunicationError
	 */
	public int addReceivers(IBIURL[] remoteServices, CommunicationOptions options){
		// Return codes: -1 for a null or empty list, -5 when no connection is open, -13 when the
		// manager throws, otherwise the manager's result.
		if(remoteServices==null || remoteServices.length==0)
			return -1;

		if(conn==null || conn.getConnectionId()<0)
			return -5;
		
		try {
            CommunicationManagerImpl comMgr = CommunicationManagerImpl.getInstance();
            int result = comMgr.addReceivers(conn, remoteServices, options);
            // nbReceiver grows only on a non-negative result, so failed additions do not block
            // sendRequestResponse.
            if(result >= 0){
                nbReceiver += remoteServices.length;
            }
            return result;
        }
        catch (Exception e) {
            return -13;
        }
	}

	/**
	 * This method allows to send a generic message to a remote device.
	 * This method returns immediately.
	 * @param message the byte array to send
	 * @return the success code.
	 * @see org.sysavex.communication.common.CommunicationError
	 */
	public int send(byte[] message){
		// Requires an open conn. The protected no-arg constructor leaves it null.
		String sourceId = conn.getSourceId().toString();

		NetworkMessage netMsg = createMessage();
		// Ids are the decimal counter value shared by all send methods, e.g. "0", then "1". Past
		// Integer.MAX_VALUE they wrap to negative numbers, which Integer.parseInt still accepts.
		netMsg.setMsgId(""+requestIdCounter++);
		netMsg.setSenderId(sourceId);
		netMsg.setMsgType("MsgTypeRequest");
		netMsg.setMsgOperation("SendData");
		netMsg.addPayloadRaw("payload", message);
		
		return sendNetworkMessage(netMsg);
	}

	/**
	 * Sends over every plugin interface and returns the lowest code. For example, codes 0, -3 and
	 * -5 give -5. With no interfaces the result is 0.
	 */
	protected int sendNetworkMessage(NetworkMessage msg){
		byte[] encodedMsg = msg.encode();
		int result = 0;
		for (int i=0; i<conn.getPluginInterfacesNumber(); ++i) {
			int localResult = conn.getPluginInterface(i).sendData(new DataBuffer(encodedMsg, encodedMsg.length));
			if (localResult < result) result = localResult;
		}
		return result;
	}

	/**This method allows to send sync message and read for the response inside.
	 * This method expects one receiver connection! You cant use it if you have more than one receivers:).
	 * @param message the byte array to send
	 * @return the response data.
	 * @throws ConnectionFailedException if error occurs.
	 */
	public synchronized byte[] sendRequestResponse(byte[] message) throws ConnectionFailedException{
		// Only one destination is supported, since a single blocking wait cannot collect several
		// responses.
		if(nbReceiver>1) 
			throw new ConnectionFailedException("This methond does not support more than one receiver");
		
		String sourceId = conn.getSourceId().toString();

		NetworkMessage netMsg = createMessage();
		int requestId = requestIdCounter++;
		netMsg.setMsgId(""+requestId);
		netMsg.setSenderId(sourceId);
		netMsg.setMsgType("MsgTypeRequest");
		netMsg.setMsgOperation("SendRequestData");
		netMsg.addPayloadRaw("payload", message);
		// IbiSenderReceiver routes the response back to this sender through this payload. It must
		// match the key registered with getInstance.
		netMsg.addPayload("senderConnectionId", ""+conn.getConnectionId());
		netMsg.addPayload("sync", "true");


		PluginInterface currentInterface = null;
		byte[] encodedMsg = netMsg.encode();

		// duplex mode?
		for (int i=0; i<conn.getPluginInterfacesNumber(); ++i) {
			currentInterface = conn.getPluginInterface(i);
			// The first duplex interface whose response decodes gives the result. If decoding
			// fails, the next interface is tried, then the async path.
			if(currentInterface!=null && currentInterface.isDuplex()){
				DataBuffer resp = currentInterface.sendSyncRequest(new DataBuffer(encodedMsg, encodedMsg.length));
				NetworkMessage netMsgResp = createMessage();
				if (netMsgResp.decode(resp)){
					return netMsgResp.getPayloadRaw(0);
				}
			}
		}

		// non duplex mode, wait for response by async mode
		if(respReceiver==null)
			//receiver unique for all the IbiSender for same source uri
			respReceiver = IbiSenderReceiver.getInstance(this, localService, conn.getConnectionId()); 

		//added only now, afther send failed! in duplex mode there is no need for it
		pendingRequests.setPendingRequest(""+requestId);	
	
		// The pending entry is created before sending so that a response arriving before sendData
		// returns is kept. receivedResponse stores only responses for pending ids.
		for (int i=0; i<conn.getPluginInterfacesNumber(); ++i) {
			currentInterface = conn.getPluginInterface(i);
			if(currentInterface!=null && ! currentInterface.isDuplex()){
				int ok = currentInterface.sendData(new DataBuffer(encodedMsg, encodedMsg.length));
				// Blocks until a response arrives or getResponseData throws. Only the first
				// non-duplex interface reporting 0 is waited on.
				if (ok == 0) return getResponseData(conn, requestId);
			}
		}
		// Null means no interface accepted the message. The pending entry stays registered.
		return null;
	}
	
	
	/**This method send a message and for the response the SenderListener.response is called.
	 * This method is thread-safe.
	 * @param message the byte array to send
	 * @return the success-code.
	 * @throws ConnectionFailedException if error occurs.
	 */
	public synchronized int sendRequest(byte[] message) throws ConnectionFailedException{
		// Uses the constructor's listener, which must not be null here: Hashtable.put throws
		// NullPointerException for a null value.
		return sendRequest(message, sndListener);
	}
	
	/**This method send a message and for the response the SenderListener.response is called.
	 * This method is thread-safe.
	 * @param message the byte array to send.
	 * @param callback the async-SenderListener for callback.
	 * @return the success code.
	 * @throws ConnectionFailedException if error occurs.
	 */
	public synchronized int sendRequest(byte[] message, SenderListener callback) throws ConnectionFailedException{
		
		// Lazily joins or creates the receiver shared by all senders of localService. Failure
		// propagates as ConnectionFailedException before anything is sent.
		if(respReceiver==null)
			//receiver unique for all the IbiSender for same source uri
			respReceiver = IbiSenderReceiver.getInstance(this, localService, conn.getConnectionId()); 
		
		String sourceId = conn.getSourceId().toString();

		NetworkMessage netMsg = createMessage();
		int requestId = requestIdCounter++;
		netMsg.setMsgId(""+requestId);
		netMsg.setSenderId(sourceId);
		netMsg.setMsgType("MsgTypeRequest");
		netMsg.setMsgOperation("SendRequestData");
		netMsg.addPayloadRaw("payload", message);
		netMsg.addPayload("senderConnectionId", ""+conn.getConnectionId());
		netMsg.addPayload("sync", "false");

		byte[] encodedMsg = netMsg.encode();
		PluginInterface currentInterface = null;
		
		pendingRequests.setPendingRequest(netMsg.getMsgId());//added before! not after, maybe duplex?
		// The callback is registered before sending, so receivedResponse finds it even for an
		// immediate response. It must not be null.
		requestCallbacks.put(netMsg.getMsgId(), callback);
		
		// Unlike send(), this stops at the first interface that accepts the message.
		for (int i=0; i<conn.getPluginInterfacesNumber(); ++i) {		
			currentInterface = conn.getPluginInterface(i);
			if(currentInterface!=null){
				int ok = currentInterface.sendData(new DataBuffer(encodedMsg));
				if (ok == 0) 
					return 0;
			}
		}
		// On failure the pending entry and callback are left registered.
		return -5;
	}
	

	/**This method closes the IbiSender connection and free the respective resources.
	 * @return the success code.
	 */
	public synchronized int stop(){
		// ok1 stays 0 when no shared receiver was ever created.
		int ok1 = 0;
		int ok2 = 0;
		try {
			if(respReceiver!=null)
				ok1 = respReceiver.stop(localService, ""+conn.getConnectionId());
			
			CommunicationManagerImpl commMgr = CommunicationManagerImpl.getInstance();
            ok2 = commMgr.closeSenderConnection(conn);
            
            // Success only when both steps return 0. For example, ok1 = 0 and ok2 = -3 gives -5.
            if (ok1 != ok2 || ok1 != 0) return -5;
            else return 0;
            
		} 
        catch(RuntimeFailureException e) {
            return -5;
        }
	}

	
	/**This method would wait till response is received and return it.
	 * Called inside the sendRequestResponse() method.
	 * @param conn the sender connection
	 * @param requestId the request identifier
	 * @return the response data
	 * @throws ConnectionFailedException if error occurs.
	 */
	private byte[] getResponseData(Connection conn, int requestId) throws ConnectionFailedException{
		// Guards against a receiver-role connection (role 1) being used to wait for responses.
		if(conn==null) 
			throw new ConnectionFailedException("The connection does not exist");
		
		// role 1 = receiver
		if(conn.getCommunicationRole() == CommunicationConstants.ROLE_RECEIVER)
			throw new ConnectionFailedException("Wrong communication role.");
	
		// A null result, whatever its cause, is turned into ConnectionFailedException instead of a
		// null return.
		NetworkMessage responseMsg = pendingRequests.waitPendingResponse(""+requestId, 
				conn.getOptions().getMaxCommTimeoutSeconds());
		
		if(responseMsg!=null) {
			// for now let's support only raw message payloads
			return responseMsg.getPayloadRaw(0);
		} else {
			throw new ConnectionFailedException("Got empty response message.");
		}
	}

	/**This method is called from IbiSenderReceiver to notify to the IbiSender for his response received.
	 * @param connectionId the id for this sender connection.
	 * @param msg the networkmessage.
	 */
	protected void receivedResponse(int connectionId, NetworkMessage msg){
		// async case: look for an existing callback to be triggered
		SenderListener listner = (SenderListener)requestCallbacks.remove(msg.getMsgId());
		// A registered callback takes precedence. remove() ensures a later duplicate response with
		// the same id is not delivered to it again. The id must be numeric for parseInt.
		if(listner!=null){//callback sendRequest
			listner.receivedMessageResponse(this, msg.getSenderId(), Integer.parseInt(msg.getMsgId()), 
					msg.getPayloadRaw(0));
		}
		else if (pendingRequests.isPendingRequest(msg.getMsgId())){//blocking sendRequestResponse
			// Hands the response to the thread blocked in getResponseData. Responses for unknown
			// ids are dropped.
			pendingRequests.addPendingResponse(msg);
			return;
		}
	}
	
	/**This method notifies the SenderListener about the connection status.
	 * @param code the status code.
	 * @param message the message.
	 */
	private void notifyConnectionStatus(int code, String message){
		// The listener is optional; without one, status updates are dropped.
		if(sndListener!=null)
			sndListener.connectionStatus(this, code, message);
	}

	/**This method is called internally with IBIURLs and tries to open a new sender connection.
	 * This is wrt a single destination.
	 * @param sourceId the source id
	 * @param destinationId the ibiurl destination id
	 * @param forcedProxyAddress the proxy address to force, or null
	 * @param role the communication role
	 * @param commFlow the communication flow
	 * @param options the CommunicationOptions
	 * @return connection
	 * @throws ConnectionFailedException if error occurs.
	 */
	protected Connection openNewSenderConnection(IBIURL sourceId, IBIURL destinationId, 
			String forcedProxyAddress, int role, int commFlow, CommunicationOptions options) throws ConnectionFailedException {
		
		// Wraps a single destination as a one-element array.
		IBIURL[] destinations = new IBIURL[1];
		destinations[0] = destinationId;
		return openNewSenderConnection(sourceId, destinations, forcedProxyAddress, role, commFlow, options);
	}

	/**This method is called internally with IBIURLs and tries to open a new sender connection.
	 * This is wrt multiple destinations.
	 * @param sourceId the source id
	 * @param destinationsId the ibiurl destination ids
	 * @param forcedProxyAddress the proxy address to force, or null
	 * @param role the communication role
	 * @param commFlow the communication flow
	 * @param options the CommunicationOptions
	 * @return connection
	 * @throws ConnectionFailedException if error occurs.
	 */
	protected Connection openNewSenderConnection(IBIURL sourceId, IBIURL[] destinationsId, 
			String forcedProxyAddress, int role, int commFlow, CommunicationOptions options) throws ConnectionFailedException {
		NamingManager namingResolver = NamingManagerImpl.getInstance();

		CommunicationMode connectionPref = options.getCommunicationMode();

		//clean list of destinations
		Vector destinationList = new Vector();
		// Null and invalid IBIURLs are skipped rather than rejected. Only an empty result fails.
		for (int i = 0; i < destinationsId.length; i++) {
	        IBIURL destinationId = destinationsId[i];		
	        if (destinationId != null && destinationId.isValidIbiurl())
	        	destinationList.addElement(destinationId);
		}

		if(destinationList.size()==0)
			throw new ConnectionFailedException("Invalid destination ID.");
		
		destinationsId = new IBIURL[destinationList.size()]; 
		for (int i = 0; i < destinationList.size(); i++) {
	        destinationsId[i] = (IBIURL) destinationList.elementAt(i);
		}
		
		if (!connectionPref.isValid()) {
			throw new ConnectionFailedException("Invalid communication mode.");
		}

		// probe for destinations 
		Vector resolvInfos = null;
		try {
			// A malformed IBIURL is swallowed here and reported below through the null check.
			resolvInfos = namingResolver.solveMultipleDestinations(destinationsId, 10, true);
		}
		catch (MalformedIbiurlException mue) {
		}
		if (resolvInfos == null) {
			throw new ConnectionFailedException("  = could not resolve ibiurl " + destinationsId);
		}

		Connection conn = new Connection();

		// as opposed to the IbiReceiver we kind of update the global state of the sender
		ResolvInfo[] resolvInfosArray = new ResolvInfo[resolvInfos.size()];
		for (int i = 0; i < resolvInfos.size(); ++i) {
			ResolvInfo resolvInfo = (ResolvInfo)resolvInfos.elementAt(i);
			// Overrides the proxy on the ResolvInfo objects the resolver returned.
			if (forcedProxyAddress != null) {
				resolvInfo.setProxyAddress(forcedProxyAddress);
			}
			resolvInfosArray[i] = resolvInfo;
		}

		conn.setSourceId(sourceId);
		conn.setPreferredCommunicationMode(connectionPref);
		conn.setCommunicationRole(role);
		conn.setCommunicationFlow(commFlow);
		// The connection keeps its own clone of the options, and each plugin gets another clone,
		// so later changes to the caller's object do not reach them.
		conn.setOptions((CommunicationOptions)options.clone());

		int returnCode = -1;
		
		//this reflects the really open interfaces modes
		CommunicationMode realMode = new CommunicationMode();
		int numSuccess = 0;
		// loop over the CommunicationMode
		for (int i=0; i<connectionPref.size(); ++i) {
			int mode = connectionPref.getMode(i);
			PluginInterface plug = CommunicationManagerImpl.createInterfaceForMode(mode);
			// The listener receives status 0 before every attempt, so it may be called several
			// times.
			notifyConnectionStatus(0, "Opening connection using " + plug.getClass().getName());
			returnCode = plug.startSender(sourceId, conn, resolvInfosArray, (CommunicationOptions)options.clone());
			if (returnCode == 0) {
				conn.addPluginInterface(plug);
				++numSuccess;
				realMode.addMode(mode);
				break;// stop at the first success
			}
		}
		if(numSuccess>0) { 
			conn.setCommunicationMode(realMode);
			return conn;
		}
		else{
			// Each destination is prefixed by ", ", e.g. ", a, b".
			String destErrStr = "";
			if (destinationsId != null) {
				for (int i = 0; i < destinationsId.length; ++i) {
					IBIURL uri = destinationsId[i];
					destErrStr += ", ";
					destErrStr += uri;
				}
			}
			// here we miss all the useful error codes that are returned from plugin interfaces
			throw new ConnectionFailedException("Could not establish a sender connection to " + destErrStr);
		}
	}

}
