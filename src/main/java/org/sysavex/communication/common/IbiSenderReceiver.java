package org.sysavex.communication.common;

import java.util.Hashtable;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.Log;

/**The receiver shared by the IbiSenders of the same source ibiurl.<br> 
 * The state-machine of a IbiSenderReceiver is like this:<br>
 * <b>-> getInstance()</b> // one per ibiurl<br>
 */
public class IbiSenderReceiver extends IbiReceiver implements MessageCallback {

	/**Hashtable (connectionId, IbiSender) of the registered senders.*/
	private Hashtable registeredIbiSenders = new Hashtable();
	
	/**
	 * The method to get a new or existing private IbiSenderReceiver for the same Sender source ibiurl activity<br>
	 * It allows a single point of communication for send, wait for response and Sender listener callback too.
	 * Forces some communication options.<br>
	 * @param sender the referenced IbiSender
	 * @param sourceId the local service ibiurl
	 * @param senderConnId the IbiSender connection
	 * @return the IbiSenderReceiver
	 * @throws ConnectionFailedException if error occurs.
	 */
	protected static IbiSenderReceiver getInstance(IbiSender sender, IBIURL sourceId, int senderConnId)
	throws ConnectionFailedException {
		// One shared receiver exists per source IBIURL. An existing one with role 1 belongs to a
		// plain IbiReceiver and is refused.
		try{
			CommunicationManagerImpl comMgr = CommunicationManagerImpl.getInstance();
	        IbiReceiver receiver = comMgr.getIbiReceiverFromSourceId(sourceId);
	        if (receiver != null) {
		          	// role 1 = receiver
		          	if(receiver.getCommRole()==CommunicationConstants.ROLE_RECEIVER)
			         	throw new ConnectionFailedException("Ibiurl already in use, as IbiReceiver");
		        	else {
		        		// Any other existing receiver is assumed to be an IbiSenderReceiver.
		        		// Anything else throws ClassCastException.
		        		IbiSenderReceiver senderReceiver = (IbiSenderReceiver) receiver;
		        		senderReceiver.registerNewSender(sender, ""+senderConnId);
		        		return senderReceiver;
		        	}
		    }
		    else {
		    	CommunicationOptions receiverOptions = new CommunicationOptions();
		    	// Modes 1, 3 and 4 are forced regardless of the sender's options, so a receiver
		    	// answers with whichever of its own modes it has (IbiReceiver replies with them).
		    	receiverOptions.setCommunicationMode(new CommunicationMode(new int[] { CommunicationConstants.MODE_SOCKET, CommunicationConstants.MODE_PROXY, CommunicationConstants.MODE_DGRAM }));
		    	IbiSenderReceiver senderReceiverN= new IbiSenderReceiver(sourceId, receiverOptions);
		    	// Registration happens only after the receiver connection opened in the
		    	// constructor; the manager lists it for the next sender of sourceId.
		    	senderReceiverN.registerNewSender(sender, ""+senderConnId);
		    	comMgr.addIbiReceiver(senderReceiverN);

		    	return senderReceiverN;
		    }
		}
		catch (RuntimeFailureException re) { 
		 	// Only RuntimeFailureException is converted here. ConnectionFailedException from
		 	// registration passes through unchanged.
		 	throw new ConnectionFailedException("Could not access CommunicationManager");   	
		}
	}

	/**Private constructor for SenderReceiver.
	 * @param localService the local service ibiurl
	 * @param options the CommunicationOptions
	 * @throws ConnectionFailedException if error occurs.
	 */
	private IbiSenderReceiver(IBIURL localService, CommunicationOptions options) 
	  throws ConnectionFailedException {
		try {
			this.options = options;
			this.localService = localService;
			
			CommunicationManagerImpl comMgr = CommunicationManagerImpl.getInstance();
		
			conn = comMgr.openNewReceiverConnection(this, localService, options);
			isStarted = true;
		} 
		catch (Exception e) {
			e.printStackTrace();
			if(Log.DEBUG_MODE) LOG.fatal(e.getMessage());
			throw new ConnectionFailedException("Could not start " + this.getClass().getName());
		}
	}

	/**Register a new sender for the specific receiver.
	 * @param sender the IbiSender
	 * @param senderConnId the IbiSender connection
	 * @throws ConnectionFailedException in case of a sender already registered for the same connection
	 */
	private void registerNewSender(IbiSender sender, String senderConnId)throws ConnectionFailedException{
		
		// Keyed by the sender's connection id string, the same value IbiSender puts in
		// senderConnectionId.
		if(registeredIbiSenders.containsKey(senderConnId))
			throw new ConnectionFailedException("A ReceiverListener for the same IbiSender exists!");
		else 
			registeredIbiSenders.put(senderConnId, sender);
	}
   
	@Override
	public int getCommRole() {
		// Role 2 distinguishes this from a role-1 IbiReceiver in getInstance.
		return CommunicationConstants.ROLE_SENDER;
	}
	
    /**
     * The receiver stop of the specific sender for a specific region.
     * @param senderConnId the IbiSender connection
     */
	public int stop(IBIURL sourceId, String senderConnId){
		if(registeredIbiSenders.containsKey(senderConnId)){
			registeredIbiSenders.remove(senderConnId);
			// The shared connection is closed only when the last registered sender leaves, and
			// stop() then takes it off the manager's list. Unknown ids give -5.
			if(registeredIbiSenders.isEmpty()) 
				return super.stop();
			return 0;
		}
		return -5;
	}

	@Override
	public void connectionStatus(int connectionId, int statusCode, PluginInterface plugin) {
	}
	
    /**
     * For the received messages, the implementation for this method for <br>
     * connectionId: an identifier of the connection (maybe useless)<br>
     * dataBuf: the incoming data.<br>
     * There is no code in this callback to handle a loop between a lot of IbiSender for the same ibiurl.
     */
	@Override
	public void receivedMessage(int connectionId, int tag, DataBuffer dataBuf) {
		NetworkMessage msg = createMessage();
		// Every buffer is decoded as XML, and the decode result is not checked.
		msg.decode(dataBuf);
		String messageType = msg.getMsgType();
	    // Only SendResponseData responses are routed. Other messages, and responses with an
	    // unregistered connection id, are dropped.
	    if (messageType.equals("MsgTypeResponse") &&  msg.getMsgOperation().equals("SendResponseData")) {
			String key = msg.getPayload("senderConnectionId");
			IbiSender sender = (IbiSender) registeredIbiSenders.get(key);
	    	if(sender!=null) 
	    		sender.receivedResponse(connectionId, msg);
	    }
	}
	
    /**
	 * Not used by derived classes.
	 */
	private NetworkMessage createMessage() {
		return new NetworkMessageXml();
	}
}
