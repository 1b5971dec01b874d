package org.sysavex.communication.socket;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.Connection;
import org.sysavex.communication.common.MessageCallback;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.DynamicThreadPool;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Accepts connections on one listening port and hands each to a ReaderThread run in a pool of at
 * most MAX_READER_POOL_SIZE threads. Each reader is kept in readerThreadRefs under its socket id
 * so a synchronous response can later reach the socket that carried the request.
 */
public class SocketServerThread extends Thread {

	private static final IbiLoggerInterface LOG = Log.getLog(SocketServerThread.class.getName());
	private static final int MAX_READER_POOL_SIZE = 50;

	private int serverListeningPort;
	private MessageCallback callback;
	private boolean blocked = false;
	private Hashtable readerThreadRefs;
	private DynamicThreadPool readerThreadPool;
	private Connection connection;
	private CommunicationOptions options;
	private CommonSocketInterface socketInterface;
	public boolean isInit;
	private int socketCounter =0;

	public SocketServerThread(CommonSocketInterface socketInterface, MessageCallback callback, Connection connection,
			int listeningPort, CommunicationOptions options) {
		this.serverListeningPort = listeningPort;
		this.readerThreadRefs = new Hashtable();
		readerThreadPool = new DynamicThreadPool(0, MAX_READER_POOL_SIZE, 0, 1);
		this.connection = connection;
		this.options = options;
		this.socketInterface = socketInterface;
		this.callback = callback;
	}

	/**
	 * Returns 0 once the server socket is open, or -5 if opening it throws IOException.
	 */
	public int initServerSocket() {
		// open server socket
		try {
			this.socketInterface.openServerSocket(serverListeningPort);
		} catch (IOException e) {
			return -5;
		}
		return 0;
	}

	public void run() {
		if (socketInterface == null) {
			return;
		}

		ReaderThread connHandler = null;
		NewSocketConnection sconn = null;
		AuthenticationManager.getInstance();

		// isInit is set and waiters are woken under this object's monitor, so a thread waiting on
		// this instance resumes only when the accept loop is about to start.
		synchronized (this) {
			isInit = true;
			this.notifyAll();
		}
		// wait for incoming connections
		while (!blocked) {

			// A failure to accept or dispatch one connection is only logged in debug mode, and the
			// loop goes on accepting until blocked is set.
			try {
				// wait for incoming connection
				sconn = socketInterface.waitIncomingConnection();
				// open a reader thread to concurrently handle the request
				Integer socketId = new Integer(socketCounter++);
				connHandler = new ReaderThread(this, this.callback, connection, sconn, options.isAuthenticated(),
						socketId);
				readerThreadRefs.put(socketId,
						connHandler);
				readerThreadPool.execute(connHandler);
			} catch (Exception e) {
				if (Log.DEBUG_MODE) {
					LOG.warn("Could not create reader thread: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Call to stop waiting for new connections and reading data from open
	 * connections.
	 */
	public int stopCommunication() {
		// blocked is set before anything else so the accept loop exits instead of taking new
		// sockets while readers are being stopped.
		blocked = true;
		this.interrupt();
		readerThreadPool.shutdown();
		// stop all reader threads
		ReaderThread connHandler = null;
		Enumeration readers = readerThreadRefs.elements();
		while (readers.hasMoreElements()) {
			connHandler = (ReaderThread) readers.nextElement();
			connHandler.stopCommunication();
		}

		// The reader map is emptied before the server socket is closed, so it is empty even when
		// closing fails and -5 is returned.
		try {
			readerThreadRefs.clear();
			// close the main socket to avoid new incoming connections
			this.socketInterface.closeServerSocket();
		} catch (IOException e) {
			return -5;
		}

		return 0;
	}

	public void setMessageListener(MessageCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns -1 if the port cannot be read.
	 */
	public int getListeningPort() {
		try {
			return socketInterface.getListeningPort();
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Get the list of local host IP addresses on which this service is
	 * listening
	 */
	public Vector getListeningAddresses() {
		// Returns null, not an empty Vector, if the addresses cannot be read.
		try {
			return socketInterface.getListeningAddresses();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Send a synchronous response over the socket which received the
	 * correspondent request
	 * 
	 * @param msg - the response to be sent
	 * @return 0 - if everything is fine. -1 - if the parameters are invalid.
	 * -5 - if no reader is known for the socket
	 */
	public int sendSyncResponse(DataBuffer msg, int socketId) {
		// Ids at or above the counter were never issued and count as invalid. A negative id passes
		// this check but finds no reader, so it yields -5.
		if (msg == null || socketId >= socketCounter) {
			return -1;
		}
		ReaderThread rt = (ReaderThread) this.readerThreadRefs.get(new Integer(socketId));
		if (rt == null) {
			return -5;
		}
		rt.writeResponse(msg);
		return 0;
	}

	/**
	 * Is called once a ReaderThread has finished its tasks.
	 * 
	 * @param readerThread
	 */
	public void readerFinished(ReaderThread readerThread) {
		if (readerThreadRefs == null || readerThread == null) {
			return;
		}
		// readers are stored by socket id, so remove the entry holding this reader
		readerThreadRefs.values().remove(readerThread);
	}
}
