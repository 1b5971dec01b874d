package org.sysavex.communication.common;

/**
 * Receives the status changes and responses of a sender.
 */
public interface SenderListener {

	/**
	 * Called when the status of the sender changes.
	 * @param sender the sender
	 * @param statusCode the status code
	 * @param message a description of the status
	 */
	public void connectionStatus(IbiSender sender, int statusCode, String message);

	/**
	 * Called when a response to a request is received.
	 * @param sender the sender
	 * @param senderId the identifier of the responding peer
	 * @param requestId the request identifier
	 * @param data the response data
	 */
	public void receivedMessageResponse(IbiSender sender, String senderId, int requestId, byte[] data);

}
