package org.sysavex.communication.socket;

import java.io.IOException;
import java.util.Vector;

/**
 * Platform access to server and client TCP sockets.
 */
public interface CommonSocketInterface {

	/**
	 * Open the server socket.
	 * @param listeningPort the port to listen on
	 * @throws IOException if the socket could not be opened
	 */
	public void openServerSocket(int listeningPort) throws IOException;

	/**
	 * Get the addresses the server socket listens on.
	 * @return a Vector of addresses
	 * @throws IOException on error
	 */
	public Vector getListeningAddresses() throws IOException;

	/**
	 * Get the port the server socket listens on.
	 * @return the port
	 * @throws IOException on error
	 */
	public int getListeningPort() throws IOException;

	/**
	 * Wait for an incoming connection.
	 * @return the new connection
	 * @throws IOException on error
	 */
	public NewSocketConnection waitIncomingConnection() throws IOException;

	/**
	 * Close the server socket.
	 * @throws IOException on error
	 */
	public void closeServerSocket() throws IOException;

	/**
	 * Open a client socket.
	 * @param host the remote host
	 * @param port the remote port
	 * @return the new connection
	 * @throws IOException if the connection failed
	 */
	public NewSocketConnection openClientSocket(String host, int port) throws IOException;

	/**
	 * Close the client socket.
	 * @throws IOException on error
	 */
	public void closeClientSocket() throws IOException;

}
