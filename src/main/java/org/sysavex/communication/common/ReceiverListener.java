package org.sysavex.communication.common;

import org.sysavex.utils.DataBuffer;

/**
 * Receives the connections, status changes, data and requests of a receiver.
 */
public interface ReceiverListener {

	/**
	 * Called when a sender connects.
	 * @param receiver the receiver
	 * @param senderId the sender identifier
	 * @return true to accept the sender
	 */
	public boolean acceptSenderConnection(IbiReceiver receiver, String senderId);

	/**
	 * Called when the status of the receiver changes.
	 * @param receiver the receiver
	 * @param statusCode the status code
	 */
	public void connectionStatus(IbiReceiver receiver, int statusCode);

	/**
	 * Called when data is received.
	 * @param receiver the receiver
	 * @param senderId the sender identifier
	 * @param requestId the message identifier
	 * @param data the data
	 */
	public void receivedMessageData(IbiReceiver receiver, String senderId, int requestId, DataBuffer data);

	/**
	 * Called when a request is received.
	 * @param receiver the receiver
	 * @param senderId the sender identifier
	 * @param requestId the request identifier
	 * @param tag the channel the request came from
	 * @param data the request data
	 * @return the response data
	 */
	public byte[] receivedMessageRequest(IbiReceiver receiver, String senderId, int requestId, int tag, byte[] data);

}
