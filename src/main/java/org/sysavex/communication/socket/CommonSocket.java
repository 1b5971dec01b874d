package org.sysavex.communication.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Vector;

import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * This class implements the socket transport protocol
 * 
 */

public class CommonSocket implements CommonSocketInterface {

	private static final IbiLoggerInterface LOG = Log.getLog(CommonSocket.class.getName());

	/** Java socket Server connection object */
	private ServerSocket serverScktConn = null;

	/** Java socket Client connection object */
	private Socket clientScktConn = null;

	/**
	 * The listening port
	 */
	private int listeningPort = -1;


	/**
	 * Constructor of a new socket connection
	 */
	public CommonSocket() {
		serverScktConn = null;
		clientScktConn = null;
		listeningPort = -1;
	}


	/**
	 * Open server socket waiting connection
	 * 
	 * @param listeningPort Port where this socket is waiting data
	 * @throws IOException I/O exception
	 */
	public void openServerSocket(int listeningPort) throws IOException {
		// Reopening closes the previous server socket before binding the new port.
		if (serverScktConn != null) {
			LOG.warn("ServerSocket ALREADY ASSIGNED on port "  + this.listeningPort + " reassign " + listeningPort);
			serverScktConn.close();
		}
		this.listeningPort = listeningPort;
		serverScktConn = new ServerSocket(listeningPort);
	}


	/**
	 * Gives a list of listening hosts address as a Vector of String.
	 * 
	 * @return a vector of IP
	 * @throws IOException I/O exception
	 */
	public Vector getListeningAddresses() throws IOException {
		Vector listeningAdrVector = new Vector();
		// Requires an open server socket. A socket bound with no local address reports the
		// wildcard address.
		listeningAdrVector.addElement(serverScktConn.getInetAddress().getHostAddress());
		return listeningAdrVector;
	}


	/**
	 * Gets the listening connection port.
	 * 
	 * @return the listening port
	 * @throws IOException I/O exception
	 */
	public int getListeningPort() throws IOException {
		// Reports the port actually bound, which matters when 0 was given and the system chose
		// one.
		return serverScktConn.getLocalPort();
	}


	/**
	 * Waits for an incoming connection on the server socket.
	 * 
	 * @return the accepted socket connection or null if the server socket is not open
	 * @throws IOException I/O exception
	 */
	public NewSocketConnection waitIncomingConnection() throws IOException {
		if (serverScktConn == null) {
			// The server socket has been closed
			return null;
		}
		// Blocks until a client connects. Only the accepted socket's streams are kept.
		Socket sconn =  serverScktConn.accept();
		return new NewSocketConnection(sconn.getInputStream(), sconn.getOutputStream());
	}


	/**
	 * Closes socket connection for receiving data.
	 * 
	 * @throws IOException I/O exception
	 */
	public void closeServerSocket() throws IOException {
		// Requires an open server socket. Afterwards waitIncomingConnection returns null.
		serverScktConn.close();
		serverScktConn = null;
	}


	/**
	 * Connects to target destination.
	 * 
	 * @param host the hostname of the remote host
	 * @param port the connection port for the remote host
	 * @throws IOException I/O exception   
	 * @return the new socketConnection
	 */	
	public NewSocketConnection openClientSocket(String host, int port) throws IOException {
		// Only one client socket is kept per instance, so opening another closes the previous one.
		if (clientScktConn != null) {
			LOG.warn("clientScktConn ALREADY ASSIGNED to port " +
					clientScktConn.getLocalPort() + " reassign to " + port);
			clientScktConn.close();
		}
		SocketAddress sockaddr = new InetSocketAddress(host, port);
		clientScktConn = new Socket();
		// Gives up after 3000 ms with a SocketTimeoutException, which is an IOException.
		clientScktConn.connect(sockaddr, CommunicationConstants.SOCKET_CONNECT_TIMEOUT); // timeout  in milliseconds
		return new NewSocketConnection(clientScktConn.getInputStream(), clientScktConn.getOutputStream());
	}


	/**
	 * Closes socket connection for sending data.
	 * 
	 * @throws IOException I/O exception
	 */
	public void closeClientSocket() throws IOException {
		clientScktConn.close();
		clientScktConn = null;
	}

}
