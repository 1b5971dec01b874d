package org.sysavex.communication.common;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.DynamicThreadPool;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * The receiver class should be used by each component in listener mode.
 * A receiver will always start a connection object. This connection object
 * could eventually be shared with other already opened listeners which
 * have: the same destination Id, all the same options. In the last case
 * the listener will not establish again the complete connections
 * it will only add the additional local information.
 * In the case no similar connection could be reused the
 * whole communication stack will be opened with all possible
 * plugins available.
 *
 */
public class IbiReceiver {

	/**
	 * options for the communication operation of this receiver instance
	 */
	protected CommunicationOptions options;

	/**
	 * local service information
	 */
	protected IBIURL localService;
	
	/**
	 * the listener implemented externaly
	 */
	protected ReceiverListener recListener;
	
	/**
	 * the internal connection object
	 */
	protected Connection conn;

	/**
	 * the address of the proxy to use for the network communication
	 */
	protected String proxyAddress;

	/**
	 * the callback for the connection stack
	 */
	protected MessageCallback callback;
	
	/**
	 * logger
	 */
	protected static final IbiLoggerInterface LOG = Log.getLog(IbiReceiver.class.getName());

	/**
	 * maximum number of threads
	 */
	private final static int MAX_THREADS = 30;
	
	boolean isStarted;
	
	/**
	 * thread pool used for single and multiple request. 
	 * All sync/async request are handled within this pool.
	 */
	protected DynamicThreadPool threadPool;
	
	protected IbiReceiver(){
		
	}
	
	/**
	 * constructor for IbiReceiver
	 * @param listener - the listener to use for notification
	 * @param localService - the localservice information
	 * @param proxyAddress - the address of the localhost proxy to be used for the communication
	 * @param options - the communication options
	 * @throws ConnectionFailedException
	 */
	protected IbiReceiver(
			final ReceiverListener listener,
			IBIURL localService, 
			String proxyAddress, 
			final CommunicationOptions options) throws ConnectionFailedException {
		// set the options of the receiver
		this.options = options;
		this.localService = localService;
		this.recListener = listener;
		this.proxyAddress = proxyAddress;
		
		// Built before start(), which passes it to openNewReceiverConnection.
		callback = new MessageCallback() {
			public void receivedMessage(final int connectionId, final int tag, 
					final DataBuffer msg) {
				// decode the message
				NetworkMessage request = new NetworkMessageXml();
				request.decode(msg);
				
				// Messages from senders the listener rejects are dropped here and never reach the
				// thread pool.
				if (!recListener.acceptSenderConnection(
						IbiReceiver.this, request.getSenderId())) {
					if (Log.DEBUG_MODE) {
						LOG.warn("Did receive unauthorized message");
					}
					return;
				}
				
				processRequestInThread(connectionId, request, tag);
			}
			
			// A non-zero status removes that plugin from the connection's live pool; only losing
			// the last one stops the receiver, and stop() runs before the listener is told.
			public synchronized void connectionStatus(int connectionId, int statusCode, PluginInterface plugin) {
				if(!isStarted){
					return;
				}
				if(statusCode!=0 && conn.getPlginInterfacesArray().contains(plugin)){
					conn.getPlginInterfacesArray().removeElement(plugin);
					if(conn.getPlginInterfacesArray().size()==0){
						stop();
						recListener.connectionStatus(IbiReceiver.this, statusCode);
					}

				}
			}
		};
		
		// start the receiver
		if (!start()) {
			// A receiver that could not open its connection is never handed out.
			throw new ConnectionFailedException(
					"Could not start " + getClass().getName());
		}
	}

	private void processRequestInThread(final int connectionId, 
			final NetworkMessage request, final int tag) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					processRequest(connectionId, request, tag);
				} catch (ConnectionFailedException e) {
					e.printStackTrace();
				} catch (MalformedIbiurlException e) {
					e.printStackTrace();
				}
			}
		};
		threadPool.execute(task);
	}
	
	private void processRequest(
			final int connectionId, 
			final NetworkMessage request, 
			final int tag) throws ConnectionFailedException, MalformedIbiurlException {
	
		// extract the message Id
		int messageId = Integer.parseInt(request.getMsgId());
	
		// Only "SendRequestData" expects a reply; any other operation is delivered as data with
		// raw payload 0.
		if (request.getMsgOperation().equals(
				"SendRequestData")) {
			byte[] respData = this.recListener.receivedMessageRequest(
					this, request.getSenderId(), messageId, tag,
					request.getPayloadRaw(0));
			
			String sync = request.getPayload(
					"sync");
			// Only the exact string "true" makes the request synchronous.
			boolean isSync = (sync.equals("true"));
			
			NetworkMessage resp = new NetworkMessageXml(
					messageId + "",
					localService.toString(),
					request.getSenderId(),
					"MsgTypeResponse",
					"SendResponseData");
	
			resp.addPayloadRaw(
					"payload", 
					respData);
			resp.addPayload("senderConnectionId",request.getPayload("senderConnectionId"));

			// -5 stays in place when no duplex plugin answers, so the code falls back to a
			// separate sender below.
			int ok = -5;
			
			if (isSync) {
				// try the duplex (P2P) communication channels of the plugins
				// until one of them sent the response. Only the socket reader delivers
				// with this connection's id (UDP and the relay give 0, and ids start at 1),
				// so a request that came another way is not answered on socket #tag.
				for (int i = 0; i < conn.getPluginInterfacesNumber(); i++) {
					PluginInterface pif = conn.getPluginInterface(i);
					if (pif.isDuplex() && connectionId == conn.getConnectionId()) {
						byte[] encodedMsg = resp.encode();
						ok = pif.sendSyncResponse(
								new DataBuffer(encodedMsg, 
								encodedMsg.length), tag);
					}
					// Tested for every plugin, but ok only changes after a duplex send, and 0
					// means the reply went out.
					if (ok == 0) {
						// the response was sent of the duplex
						// interface. We can stop here
						return;
					}
				}
			}
			
			// create a sender to send response
			IbiReceiverSender respSender = new IbiReceiverSender(
					localService, new IBIURL(request.getSenderId()), options);
			// The status is not used further; the temporary sender is always stopped after one
			// message.
			ok = respSender.sendNetworkMessage(resp);
	
			respSender.stop();
		} else {
			// receive the data message
			this.recListener.receivedMessageData(
					this, 
					request.getSenderId(), 
					messageId, 
					request.getPayloadRawDb(0));
		}
	
	}
	
	/**
	 * get the local identifier
	 * @return
	 */
	public IBIURL getSource(){
		return localService;
	}
	
	public synchronized boolean start() {
		try{
			if(isStarted) {
				return true;
			}
			// create threads
			threadPool = new DynamicThreadPool(2, MAX_THREADS, 0, 2);
			
			CommunicationManagerImpl comMgr = CommunicationManagerImpl
					.getInstance();
				
			conn = comMgr.openNewReceiverConnection(
									callback, 
									localService, 
									proxyAddress, 
									options);
			
			// A null connection leaves isStarted false, so start() returns false and the
			// constructor throws.
			if(conn !=null){
				isStarted = true;
			}		
			return isStarted;
		} catch (Exception e) {
			if(Log.DEBUG_MODE) {
				LOG.fatal(e.getMessage());
			}
			return false;
		}
	}
	
	/**
	 * Returns 0 if already stopped, -5 on RuntimeFailureException, otherwise the status from
	 * closeReceiverConnection.
	 */
	public synchronized int stop() {
		try{
			if(!isStarted) {
				return 0;
			}
			// stop all threads
			if (threadPool != null) {
				threadPool.shutdown();
			}
			CommunicationManagerImpl commMgr = CommunicationManagerImpl
					.getInstance();
			int returnStatus = commMgr.closeReceiverConnection(conn);
			commMgr.removeIbiReceiver(this);
			// Cleared only after the close returns, so a RuntimeFailureException leaves the
			// receiver marked started and a later stop() tries again.
			isStarted = false;
			return returnStatus;
		} catch (RuntimeFailureException e) {
			return -5;
		}
	}
	
	/**
	 * Returns the communication role of this receiver.
	 */
	public int getCommRole() {
		// Always 1, whatever role was set on the connection.
		return CommunicationConstants.ROLE_RECEIVER;
	}
	
	public ReceiverListener getListener(){
		return recListener;
	}
}
