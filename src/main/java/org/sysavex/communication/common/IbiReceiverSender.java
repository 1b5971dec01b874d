package org.sysavex.communication.common;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;

/**
 * A receiver who react on a request can use a sender to send the response
 * This sender is always using just an interface providing a duplex
 * communication.
 * 
 *
 */
public class IbiReceiverSender extends IbiSender implements SenderListener {

	/**
	 * keep an internal reference to the connection of this sender.
	 * This is actually always only one connection
	 */
	private Connection conn;
	
	/**
	 * we keep the actual interface used as object reference to make sure
	 * we always get the same as given by the connection array.
	 * The first interface of the connection is used.
	 */
	private PluginInterface currentInterface;
	
	/**
	 * Constructor for the receiver Sender
	 * @param localService - the local source Ibiurl
	 * @param remoteService - the remote destination Ibiurl
	 * @param options - the communication options
	 * @throws ConnectionFailedException
	 */
	public IbiReceiverSender(
			IBIURL localService, 
			IBIURL remoteService, 
			CommunicationOptions options) 
	throws ConnectionFailedException{
		try {
			// Any failure here, including an empty pool at getPluginInterface(0), becomes a
			// ConnectionFailedException.
			conn = openNewSenderConnection(
					localService, 
					remoteService, 
					null, 
					2,
					2, 
					options);
			// Only this first interface is ever used for sending.
			currentInterface = conn.getPluginInterface(0);
		} catch (Exception e) {
			throw new ConnectionFailedException(
					"Could not start " + getClass().getName());
		}
	}
	
	protected int sendNetworkMessage(NetworkMessage msg){
		byte[] encodedMsg = msg.encode();
		// The status of sendData is returned as is; no other interface is tried.
		return currentInterface.sendData(
				new DataBuffer(encodedMsg, encodedMsg.length));
	}
	
	public void connectionStatus(IbiSender sender, int statusCode, String message) {
		// cannot be notified as the receiver class can do
	}
	
	public void receivedMessageResponse(IbiSender sender, String senderId, 
			int requestId, byte[] data){
		
	}

	/**
	 * Keeps no started state: every call asks the manager to close the connection; -5 on
	 * RuntimeFailureException, as in IbiReceiver.stop().
	 */
	public synchronized int stop() {
		try{
			CommunicationManagerImpl commMgr = CommunicationManagerImpl
					.getInstance();
			return commMgr.closeSenderConnection(conn);
		} catch (RuntimeFailureException e) {
			return -5;
		}
	}
	
	/**
	 * Returns the communication role of this sender.
	 */
	public int getCommRole() {
		return 1;
	}
	
}
