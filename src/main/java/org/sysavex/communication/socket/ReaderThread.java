package org.sysavex.communication.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.sysavex.communication.common.Connection;
import org.sysavex.communication.common.MessageCallback;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * This class implements a reader thread.
 * 
 */
public class ReaderThread extends Thread {

    /** Object to log messages to the console */
    private static final IbiLoggerInterface LOG = Log.getLog(ReaderThread.class.getName());
	/** Connection object */
	private NewSocketConnection sconn = null;
	/** Input data stream */
	private InputStream dis = null;

	/** Output data stream */
	private OutputStream dos = null;

	/** The callback object */
	private MessageCallback callback;

	/** Blocks read from DataInputStream */
	private boolean rblocked = false;
	/** Counts the read errors from Socket */
	private int errorsNbre;
	/** Set the maximum of errors before exiting the loop */
	private int maxErrors = 5;

	private Connection connection;
	private boolean isAuthenticated;
	private boolean requiresAuthentication;
	private int socketId;
	private DataBuffer buffer;
	private SocketServerThread socketServerThread;
	
	/**
	 * Constructor with a socket connection object.
	 * 
	 * @param socketServerThread the server thread owning this reader
	 * @param callback the callback listener
	 * @param connection the connection object
	 * @param sconn the socket connection
	 * @param requiresAuthentication whether authentication is required
	 * @param socketId the socket identifier
	 */
	public ReaderThread(SocketServerThread socketServerThread, MessageCallback callback,
			Connection connection, NewSocketConnection sconn, boolean requiresAuthentication, int socketId) {
		this.socketServerThread = socketServerThread;
		this.callback = callback;
		this.connection = connection;
		this.sconn = sconn;

		isAuthenticated = false;
		this.requiresAuthentication = requiresAuthentication;
		this.socketId = socketId;
		// One buffer is reused for every read, so the DataBuffer given to the callback changes
		// with the next message.
		buffer = new DataBuffer(new byte[100], 100);
	}


	/**
	 * Set the Runnable to listen messages from the socket connection.
	 */
	public void run() {
		errorsNbre = 0;
		// here we read data that will be sent to the callback
		dis = sconn.getIbiInputStream();
		dos = sconn.getIbiOutputStream();
		try {
			// The loop ends when stopCommunication is called, when an IOException is thrown, or
			// after 5 null reads in a row. A null read means end of stream or a rejected length.
			while (!rblocked && (errorsNbre < maxErrors)) {
				// Read the message from the socket
				DataBuffer buf = SocketManager.readMessageBytes(dis, buffer);

				// Pass the message to the callback if not null
				if (buf != null) {
					// Resetting here makes the limit count only consecutive failures.
					errorsNbre = 0;
					callback.receivedMessage(connection.getConnectionId(), socketId, buf);
				} else {
					errorsNbre++;
				}
			}
		} catch (IOException e) {
		}
		finally {

			if (Log.DEBUG_MODE) {
				LOG.warn("Socket connection closed.");
			}

			// Streams are closed before the owner is told this reader has finished, also when the
			// callback throws.
			stopCommunication();
			sconn = null;
			socketServerThread.readerFinished(this);
		}
	}


	/**
	 * Writes a response on a the output stream
	 * 
	 * @param msg the message to send
	 * @return 0 if this message has been successfully sent,
	 *         -5 if the remote target can't be accessed
	 */
	public int writeResponse(DataBuffer msg) {
		// Writes on the same connection this thread reads from. Returns 0 on success or -5 on
		// failure.
		return SocketManager.writeMessageBytes(msg, dos);
	}


	/**
	 * Stops reading from socket.
	 */
	public synchronized void stopCommunication() {
		// Can be called from another thread and from run itself. Setting rblocked makes the loop
		// exit after the current read.
		interrupt();
		rblocked = true;
		try {
			if (dis != null) {
				dis.close();
			}
			dis = null;
		} catch (IOException e) { }
		try {
			if (dos != null) {
				dos.close();
			}
			dos = null;
		} catch (IOException e) { }
	}

}
