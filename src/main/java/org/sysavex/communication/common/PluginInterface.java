package org.sysavex.communication.common;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;

/**
 * A transport plugin (socket, datagram, proxy...) used by a connection.
 * Methods returning int give 0 on success and a negative value (CommunicationConstants.ERR_*) on error.
 */
public interface PluginInterface {

	/**
	 * Start sending to one receiver.
	 * @param sender the local service
	 * @param conn the connection
	 * @param receiver the receiver
	 * @param options the communication options
	 * @return 0 on success, a negative error code otherwise
	 */
	public int startSender(IBIURL sender, Connection conn, ResolvInfo receiver, CommunicationOptions options);

	/**
	 * Start sending to several receivers.
	 * @param sender the local service
	 * @param conn the connection
	 * @param receivers the receivers
	 * @param options the communication options
	 * @return 0 on success, a negative error code otherwise
	 */
	public int startSender(IBIURL sender, Connection conn, ResolvInfo[] receivers, CommunicationOptions options);

	/**
	 * Start receiving. The port, UDP port or proxy is written into conn.getResolvInfo().
	 * @param callback receives the messages and status changes
	 * @param conn the connection
	 * @param options the communication options
	 * @return 0 on success, a negative error code otherwise
	 */
	public int startReceiver(MessageCallback callback, Connection conn, CommunicationOptions options);

	/**
	 * Add a unicast receiver.
	 * @param receiver the receiver
	 * @param options the communication options
	 * @return 0 on success, a negative error code otherwise
	 */
	public int addUnicastReceiver(ResolvInfo receiver, CommunicationOptions options);

	/**
	 * Add unicast receivers.
	 * @param receivers the receivers
	 * @param options the communication options
	 * @return 0 on success, a negative error code otherwise
	 */
	public int addUnicastReceivers(ResolvInfo[] receivers, CommunicationOptions options);

	/**
	 * Add a multicast receiver.
	 * @param receiver the receiver
	 * @param options the communication options
	 * @return 0 on success, a negative error code otherwise
	 */
	public int addMulticastReceiver(ResolvInfo receiver, CommunicationOptions options);

	/**
	 * Add multicast receivers.
	 * @param receivers the receivers
	 * @param options the communication options
	 * @return 0 on success, a negative error code otherwise
	 */
	public int addMulticastReceivers(ResolvInfo[] receivers, CommunicationOptions options);

	/**
	 * Send data.
	 * @param msg the data to send
	 * @return 0 on success, a negative error code otherwise
	 */
	public int sendData(DataBuffer msg);

	/**
	 * Send a request and wait for the response.
	 * @param msg the request
	 * @return the response
	 * @throws ConnectionFailedException if the request failed or is not supported
	 */
	public DataBuffer sendSyncRequest(DataBuffer msg) throws ConnectionFailedException;

	/**
	 * Send the response to a synchronous request.
	 * @param msg the response
	 * @param tag the channel the request came from
	 * @return 0 on success, a negative error code otherwise
	 * @throws ConnectionFailedException if the response failed or is not supported
	 */
	public int sendSyncResponse(DataBuffer msg, int tag) throws ConnectionFailedException;

	/**
	 * Stop the plugin and release its resources.
	 */
	public void terminate();

	/**
	 * @return true if the plugin can send and receive on the same connection
	 */
	public boolean isDuplex();

	/**
	 * @return true if the plugin blocks
	 */
	public boolean isBlocking();

	/**
	 * @return true if the plugin supports multicast
	 */
	public boolean isMulticast();

}
