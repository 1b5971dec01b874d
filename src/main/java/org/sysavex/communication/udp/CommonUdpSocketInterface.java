package org.sysavex.communication.udp;

import java.util.Vector;

import org.sysavex.communication.common.MessageCallback;
import org.sysavex.utils.DataBuffer;

/**
 * Platform access to UDP sockets.
 */
public interface CommonUdpSocketInterface {

	/**
	 * Open the receiving socket.
	 * @param callback receives the datagrams
	 * @return true on success
	 */
	public boolean openReceiverSocket(MessageCallback callback);

	/**
	 * Open the sending socket.
	 * @param host the remote host
	 * @param port the remote port
	 * @return true on success
	 */
	public boolean openSenderSocket(String host, int port);

	/**
	 * Send a datagram.
	 * @param buf the data
	 * @return true on success
	 */
	public boolean sendDatagram(DataBuffer buf);

	/**
	 * Close the sockets.
	 * @return true on success
	 */
	public boolean terminate();

	/**
	 * @return the port the receiving socket listens on
	 */
	public int getListeningPort();

	/**
	 * @return a Vector of the local addresses
	 */
	public Vector getIpaddresses();

}
