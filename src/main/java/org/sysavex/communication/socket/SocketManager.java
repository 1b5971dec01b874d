package org.sysavex.communication.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.Connection;
import org.sysavex.communication.common.MessageCallback;
import org.sysavex.communication.common.PluginInterface;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.Methods;

/**
 * This class defines the main methods needed for the different
 * socket plugin implementations.
 * This class implements PluginInterface.
 * 
 *
 */
public class SocketManager implements PluginInterface, MessageCallback {
	
	/** Object used to log messages to the console */
	private static IbiLoggerInterface LOG = Log.getLog(SocketManager.class.getName());
	
	private SocketServerThread socketServerThd = null;
	
	private Vector socketClients = new Vector(); 
	
	/** The Id of this sender */
	private String sender;
	
	private MessageCallback receiverCallback;
	
	private boolean isReceiverStarted;
	
	private boolean isSenderStarted;
	
	/**
	 * Passed to the server thread as the listening port and never changed here.
	 */
	private int socketPort = 0;
	
	/**
	 * Upper bound in bytes for an incoming frame's length prefix.
	 */
	private final static int MAX_LENGTH = 500000;
	
        
    /**
     * Default constructor.
     */
    public SocketManager() {
        isReceiverStarted = false;
        isSenderStarted = false;
    }


    /**
     * Terminate the sender or receiver.
     * This methods can be used to free resources.
     **/
    public synchronized void terminate() {
        stopServer();
        stopClient();
        isReceiverStarted = false;
        isSenderStarted = false;
    }

	
	/**
	 * Starts the socket transport as receiver.
	 * 
	 * @param callback a callback to the owner service
	 * @param connection information related to the connection
	 * @return 0 if starting is OK, a negative error code if not
	 */	
	public int startReceiver(MessageCallback callback, Connection connection, CommunicationOptions options) {
		
		CommonSocketInterface socketInterface = null;
		
		try
		{
			socketInterface = initCorrectSocketInterface();
		}
		catch (Exception e1)
		{
			return -5;
		}
		
		
        if (connection == null) {
            return -1;
        }
        
        if (callback == null) {
            return -1;
        }
        
        // A manager is either a receiver or a sender, never both. Once either mode has started,
        // starting the other returns -5.
        if (isReceiverStarted || isSenderStarted) {
            return -5;
        }
        receiverCallback = callback;
        
        IBIURL sourceId = connection.getSourceId();
        
        if (sourceId == null || !sourceId.isValidIbiurl()) {
        	return -1;
        }
        
        socketServerThd = new SocketServerThread(
        		socketInterface,
      			this, 
      			connection,
      			socketPort,
      			options);

		int responseCode = socketServerThd.initServerSocket();
		if (responseCode == 0) {
		    // Store the listening address associated to this connection
		    connection.getResolvInfo().setPort(
		            socketServerThd.getListeningPort());
		    
		    // Addresses already present in the resolv info are kept. The server's own addresses
		    // are filled in only when there are none.
		    if (connection.getResolvInfo().getIpaddresses() == null) {
			    connection.getResolvInfo().setIpaddresses(
			            socketServerThd.getListeningAddresses());
		    }
		    
		    if (Log.DEBUG_MODE) {
		        LOG.debug("start receiver thread on port "
		                + socketServerThd.getListeningPort());
		    }
		    
		    // The thread is started while this code holds its monitor. wait releases the monitor
		    // so the thread can set isInit and notify. The loop repeats on spurious wakeups and on
		    // interrupts.
		    synchronized (socketServerThd) {
		    	socketServerThd.isInit = false;
			    socketServerThd.setPriority(Thread.MAX_PRIORITY);
			    socketServerThd.start();
			    while (!socketServerThd.isInit) {
			    	try {
			    		socketServerThd.wait();
			    	}
			    	catch (InterruptedException e) {}
			    }
			    socketServerThd.notifyAll();
		    }

		    isReceiverStarted = true;
		}
		
		return responseCode;
		
	}

	
	/**
	 * Stops only in receiver mode. The state is kept when the thread fails to stop, so stopServer
	 * can be called again.
	 */
	private int stopServer() {
        if (isReceiverStarted && !isSenderStarted) {
            if (socketServerThd == null) {
                return -5;
            }
            int responsCode =  socketServerThd.stopCommunication();
            if (responsCode == 0) {
                isReceiverStarted = false;
                socketServerThd = null;
            }
            return responsCode;
        }
        return -5;
	}

	
	/**
	 * Starts the socket transport as sender.
	 * 
	 * @param sender the identifier of this sender
	 * @param connection information related to the connection
	 * @param receivers an array of destination hosts addresses and ports
	 * @return 0 if starting is OK, a negative error code if not
	 */	
	public int startSender(IBIURL sender, Connection conn, ResolvInfo[] receivers, CommunicationOptions options) {
		// Only the first receiver that connects starts the sender, and every receiver after it is
		// added with addUnicastReceiver. Receivers before it that failed are not retried. For
		// example, with three receivers where the second connects, the third is added and the
		// first is dropped. If none connects, the last error is returned and nothing is added.
		if (receivers == null || receivers.length==0) {
		    return -1;
		}
		int result = -5;
		int i = 0;
		// Socket is only used in unicast mode
		for (i=0; i<receivers.length; i++) {
			result = startSender(sender, conn, receivers[i], options);
			// The first ok is the only one acceptable
			if (result == 0) {
				break;
			}
		}
		// Add the other unicast receivers
		for (int j=i+1; j<receivers.length; j++) {
			addUnicastReceiver(receivers[j], options);
		}
		return result;
	}

	
	/**
	 * Starts the socket transport as sender.
	 * 
	 * @param sender the identifier of this sender
	 * @param connection information related to the connection
	 * @param receiver information related to the destination host address and port
	 * @return 0 if starting is OK, a negative error code if not
	 */	
	public int startSender(IBIURL sender, Connection conn, ResolvInfo receiver, CommunicationOptions options) {
		
		CommonSocketInterface socketInterface = null;
		
		try
		{
			socketInterface = initCorrectSocketInterface();
		}
		catch (Exception e1)
		{
			return -5;
		}
		
		
        if (isReceiverStarted || isSenderStarted) {
            return -5;
        }

        if (sender == null || receiver == null) {
            return -1;
        }

        int responseCode = -5;
        // The sender id is stored because addUnicastReceiver reuses it for later clients.
        this.sender = sender.toString();
        int port = receiver.getPort();

        if (Log.DEBUG_MODE) {
	        LOG.debug("  - open connection to destination port " + port);
        }
        
        // A port of zero or below is rejected before any address is tried.
        if (port<=0) {
			return -5;
		}
        int size = receiver.getIpaddresses().size();
        // Try all addresses
        SocketClient socketClient = null;
	    // Addresses are tried in order until one connects. Null or empty entries are skipped. If
	    // no address is usable, the result stays -5.
	    for (int i=0; (i<size && responseCode != 0); i++) {	
	        String host = (String) receiver.getIpaddresses().elementAt(i);
	        if (host == null || host.equals("")) {
	            continue;
	        }
	        if (Log.DEBUG_MODE) {
	            LOG.debug("  - connecting to host " + host);
	        }
	    	socketClient = new SocketClient(socketInterface, sender.toString(), host, port, options);
	        responseCode = socketClient.initSocketClient();
	    }

	    if (responseCode == 0) {
			isSenderStarted = true;
			socketClients.addElement(socketClient);
		}

		return responseCode;
	}

	
	/**
	 * Add new receivers to an existing sender connection.
	 * 
	 * @param receivers an array of ResolvInfo objects 
	 * @return 0 if the receivers have been added, the lowest error code if not
	 */
    public int addUnicastReceivers(ResolvInfo[] receivers, CommunicationOptions options) {
        if (receivers == null || receivers.length==0) {
            return -1;
        }
        
        // The lowest code wins, so 0 means every receiver was added. For example, results 0, -1
        // and -5 give -5.
        int result = 0;
        for (int i=0; i<receivers.length; i++) {
            ResolvInfo receiver = receivers[i];
            int localResult = addUnicastReceiver(receiver, options);
            result = localResult<result?localResult:result;
        }
        return result;
    }
    
    
	/**
	 * Add a new receiver to an existing sender connection.
	 * 
	 * @param receiver a ResolvInfo object 
	 * @return 0 if the receiver has been added, a negative error code if not
	 */
    public int addUnicastReceiver(ResolvInfo receiver, CommunicationOptions options) {
		
		CommonSocketInterface socketInterface = null;
		
		try
		{
			socketInterface = initCorrectSocketInterface();
		}
		catch (Exception e1)
		{
			return -5;
		}
		
        // Receivers can only be added after startSender has succeeded.
        if (!isSenderStarted) {
                return -5;
        }

        if (receiver == null) {
                if (Log.DEBUG_MODE) {
                        LOG.error("  - resolv info not set ");
                }
                return -1;
        }

        int responseCode = -5;
        int port = receiver.getPort();

        if (Log.DEBUG_MODE) {
	        LOG.debug("  - open connection to destination port " + port);
        }
        
        if (port<=0) {
			return -5;
		}
        int size = receiver.getIpaddresses().size();
        // Try all addresses
        SocketClient socketClient = null;
	    for (int i=0; (i<size && responseCode != 0); i++) {	
	        String host = (String) receiver.getIpaddresses().elementAt(i);
	        if (host == null || host.equals("")) {
	            continue;
	        }
	        if (Log.DEBUG_MODE) {
	            LOG.debug("  - connecting to host " + host);
	        }
	    	socketClient = new SocketClient(socketInterface, sender, host, port, options);
	        responseCode = socketClient.initSocketClient();
	    }

	    if (responseCode == 0) {
			isSenderStarted = true;
			socketClients.addElement(socketClient);
		}

		return responseCode;
	}


	private int stopClient() {
		if (isReceiverStarted || !isSenderStarted) {
			return -5;
		}
		if (socketClients == null) {
			return -1;
		}
		// 0 means no error has occured
		int result = 0;
        Enumeration e = socketClients.elements();
        while(e.hasMoreElements()) {
    		SocketClient socketClient = (SocketClient) e.nextElement();
            int socketResult = socketClient.closeConnection();
            if (socketResult < result) {
        		result = socketResult;
            }
        }
        // closed clients are dropped, so a sender started again sends only on its new ones
        socketClients.removeAllElements();
		return result;
	}
	
	
	/**
	 * Sends data, if possible, to destination(s).
	 * 
	 * @param msg the data to send
	 * @return 0 if data have been sent, the lowest error code if not
	 */
	public int sendData(DataBuffer msg) {

		// The message goes to every client. The lowest return code is kept, so one failing client
		// makes the whole call negative.
		if (isReceiverStarted || !isSenderStarted) {
			return -5;
		}
		if (socketClients == null) {
			return -1;
		}
		// 0 means no error has occured
		int result = 0;
        Enumeration e = socketClients.elements();
        while(e.hasMoreElements()) {
    		SocketClient socketClient = (SocketClient) e.nextElement();
            int socketResult = socketClient.sendData(msg);
            if (socketResult < result) {
        		result = socketResult;
            }
        }
		return result;
	}

	
	/**
	 * Adds a new receiver to existing receiver list.
	 * Multicast is not supported by this module.
	 * 
	 * @param receiver the receiver to add
	 * @return always -5
	 */
	public int addMulticastReceiver(ResolvInfo receiver, CommunicationOptions options) {
		// TODO : not implemented
		return -5;
	}


	/**
	 * Adds new receivers to existing receiver list.
	 * Multicast is not supported by this module.
	 * 
	 * @param receiver the receivers to add
	 * @return always -5
	 */
	public int addMulticastReceivers(ResolvInfo[] receiver, CommunicationOptions options) {
		// TODO : not implemented
		return -5;
	}


	/**
	 * Gets the listening addresses of this receiver.
	 * 
	 * @return the listening addresses of this receiver, or null
	 */
	public Vector getAddresses() {
		if (isReceiverStarted && !isSenderStarted) {
			if (socketServerThd == null) {
				return null;
			}
			return socketServerThd.getListeningAddresses();
		}
		return null;
	}


	/**
	 * Instantiates the socket interface implementation.
	 * 
	 * @return the socket interface
	 */
	private CommonSocketInterface initCorrectSocketInterface()
	throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		// A new CommonSocket is created for each start or add call.
		return (CommonSocketInterface)Class.forName("org.sysavex.communication.socket.CommonSocket").newInstance();
	}

	
	/**
	 * Does the implementation allow connected duplex communication
	 * 
	 * @return true if this module receives message
	 */
	public boolean isDuplex() {
		return true;
	}

	/**
	 * Sends a synchronous request to the peer and returns the response.
	 * 
	 * @param msg the request to send
	 * @return the response
	 */
	public synchronized DataBuffer sendSyncRequest(DataBuffer msg) throws ConnectionFailedException {
		
        if (isReceiverStarted || !isSenderStarted) {
            return null;
        }
        if (socketClients == null) {
            return null;
        }

        int res = -1;
        // Only the first client is used. The response is read from the same socket after the
        // write, and synchronized keeps request and response pairs from interleaving. null is
        // returned when the manager is not a started sender, when the write fails, or when the
        // stream has ended.
        res = ((SocketClient)socketClients.elementAt(0)).sendData(msg);
        if (res != 0) {
        		return null;
        }
        try {
        		return ((SocketClient)socketClients.elementAt(0)).readData();
        }
        catch (IOException e) {
        		throw new ConnectionFailedException(e.getMessage());
        }
		
	}

	/**
	 * Sends a synchronous response to a previous request received by this protocol handler.
	 * 
	 * @param msg the response to send
	 * @param tag the tag identifying the channel on which the response should be sent
	 * @return 0 if success, a negative value indicates the error
	 */
	public int sendSyncResponse(DataBuffer msg, int tag)
			throws ConnectionFailedException {
		
        // Allowed only in receiver mode. The tag is the value ReaderThread passes to
        // receivedMessage, which is its socket id.
        if (!isReceiverStarted || isSenderStarted) {
        		return -5;
        }

        if (socketServerThd == null) {
        		return -1;
        }

        return socketServerThd.sendSyncResponse(msg, tag);
	}

	
	/**
	 * Is the module a blocking implementation
	 * 
	 * @return true if this module uses blocking implementation
	 */
	public boolean isBlocking() {
		return true;
	}		

	
	/**
	 * Is the module a multicast implementation
	 * 
	 * @return true if this module supports multicast
	 */
	public boolean isMulticast() {
		return false;
	}		

	
	/**
	 * Read a message on a socket connection.
	 * 
	 * @param dis the input stream on which message is waiting
	 * @param db the buffer in which the message is stored
	 * @return the messages stored as a byte in a DataBuffer : 
	 * 		   the length of the message is stored on the 4 first bytes
	 *         null if no data are received
	 */
	public static DataBuffer readMessageBytes(InputStream dis, DataBuffer db)
			throws IOException {
		// A frame is a 4-byte length followed by that many payload bytes. Locking on the stream
		// keeps two readers from splitting one frame between them.
		synchronized (dis) {
			// Get data length
				byte[] buf4 = new byte[4];
			int msgLength = 4;
			int totalSize = 0;

			int r = 0;
			// read may return fewer bytes than asked for, so the loop runs until all 4 length
			// bytes have arrived. A negative result means end of stream.
			while (totalSize < 4) {
				r = dis.read(buf4, totalSize, 4 - totalSize);
				if (r < 0) {
					return null;
				}
				totalSize += r;
			}
			msgLength = Methods.byteArray2Int(buf4, 0);
			buf4 = null;
			totalSize = 0;
			r = 0;

			// A negative length or one above MAX_LENGTH returns null without reading the payload.
			// The stream is then out of step with the frame boundaries, so later reads on it are
			// not reliable.
			if (msgLength < 0 || msgLength > MAX_LENGTH) {
				return null;
			}

			// The caller's buffer is reused, so the returned DataBuffer is the same object as db
			// and is overwritten by the next read.
			db.resize(msgLength);
			byte[] resp = db.internalData;

			while (totalSize < msgLength) {
				r = dis.read(resp, totalSize, msgLength - totalSize);
				if (r < 0) {
					if (Log.DEBUG_MODE) {
						LOG.fatal("ERROR READ FROM SOCKET INCOMPLETE "
								+ msgLength + " and got " + totalSize);
					}
					return null;
				}
				totalSize += r;
			}
			// dataLength is set only once the whole payload has arrived. An incomplete frame
			// returns null and leaves dataLength unchanged.
			db.dataLength = msgLength;
			return db;
		}
	}

	
	/**
	 * Write a message on a socket connection.
	 * 
	 * @param msg the message to send represented as a byte array
	 * @param dos the output stream in which the message should be written
     * @return 0 if everything is OK
     *         -5 if the remote target can't be accessed
	 */
	public static int writeMessageBytes(DataBuffer msg, OutputStream dos) {
		
		// Holding the stream's lock keeps the four length bytes and the payload of one message
		// together when several threads write to one stream.
		synchronized (dos)
		{
                	try {
                        	int datalength = msg.dataLength;
                        	byte[] databuf = msg.internalData;
                        	// Send data length
                        	dos.write((byte)((datalength & 0xff000000) >> 24));
                        	dos.write((byte)((datalength & 0xff0000) >> 16));
                        	dos.write((byte)((datalength & 0xff00) >> 8));
                        	dos.write((byte)(datalength & 0xff));
                        	dos.write(databuf, 0, datalength);
                        	dos.flush();
                        	// Any exception while writing is turned into -5, so callers only see a
                        	// return code.
                        	return 0;
                	}
                	catch (Exception e) {}
		}
		
                return -5;
        }

	/**
	 * Status and messages are forwarded to receiverCallback, which is set only by startReceiver.
	 */
	public void connectionStatus(int connectionId, int statusCode,
			PluginInterface plugin) {
		receiverCallback.connectionStatus(connectionId, statusCode, this);
	}

	public void receivedMessage(int connectionId, int tag, DataBuffer msg) {
		receiverCallback.receivedMessage(connectionId, tag, msg);
	}

}
