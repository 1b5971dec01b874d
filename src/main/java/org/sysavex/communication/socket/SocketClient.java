package org.sysavex.communication.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.utils.DataBuffer;

/**
 * Class implementing a socket client.
 * Specific to INET transport protocol.
 * 
 * 
 */
public class SocketClient {

    /** IP address of the destination node */
    private String host;

    /** Port of the destination node */
    private int port;


    /** Connection options */
    private CommunicationOptions options;
    
    /** Output data stream */
    private OutputStream dos = null;

    /** Input data stream */
    private InputStream dis = null;

    /** Count read or write error */
    private int consecutiveErrorsNbre = 0;
    /** Set the maximum of consecutive errors before exiting the loop */
    private int maxConsecutiveErrors = 2;

	private CommonSocketInterface socketInterface;

	private String sourceId;

	private NewSocketConnection socketInstance = null;

	private DataBuffer buffer;
	
    /**
     * Constructor of the socket client for inet communication.
     * 
     * @param host the hostname of the remote host
     * @param port the connection port for the remote host
     * @param sourceId the connection identifier 
     */
    public SocketClient(CommonSocketInterface socketInterface, String sourceId, String host, int port, CommunicationOptions options) {
    	this.host = host;
    	this.port = port;
    	this.sourceId = sourceId;
    	this.options = options;
    	this.socketInterface = socketInterface;
    	// One buffer is reused for every readData call, so each result is overwritten by the next.
    	buffer = new DataBuffer(new byte[100], 100);
    }


    /**
     * Initialize the socket and enable I/O communication
     * between source and destination.
     * 
     * @return 0 if the connection has been successfully established
     *         -5 if not 
     */
    public int initSocketClient() {
    	try {
    		// Calling this again once connected returns 0 without reconnecting.
    		if (socketInstance != null) return 0;
    		
    		socketInstance = socketInterface.openClientSocket(host, port);
	    	dis = socketInstance.getIbiInputStream();
	    	dos = socketInstance.getIbiOutputStream();
    		return 0;
    	}
	    catch(IOException e) {
	    	// Every connection failure, including a timeout, becomes -5.
	    	return -5;
	    }
    }


    /**
     * Sends a message to the socket target.
     * 
     * @param msg the message to send
     */
    public int sendData(DataBuffer msg) {
        // Requires a successful initSocketClient.
        return SocketManager.writeMessageBytes(msg, dos);
    }


    /**
     * Reads messages from the input stream.
     * 
     * @return a byte array containing the data read from the inputstream or null if end of file
     * @throws IOException I/O exception
     */
    public DataBuffer readData() throws IOException {
    	// Blocks until a whole length-prefixed message arrives. Returns null at end of stream or
    	// when the length is out of range.
    	return SocketManager.readMessageBytes(dis, buffer);
    }


    /**
     * Closes the connection between source and
     * destination socket address.
     */
    public int closeConnection() {
		try {
		    	// A failure at any step returns -5 and skips the remaining closes.
		    	socketInterface.closeClientSocket();
		    	socketInstance = null;
		    	// stop socket sender
				dos.close();
				dis.close();
				return 0;
    	}
	    catch(IOException e) {
	    	return -5;
	    }
    }

}
