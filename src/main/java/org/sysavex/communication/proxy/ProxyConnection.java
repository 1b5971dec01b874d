package org.sysavex.communication.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.sysavex.communication.common.MessageCallback;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageBin;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.Methods;
import org.sysavex.utils.ServletConnection;

/**
 * The method to connect with the proxy follows the Singleton Design Pattern to avoid multiple
 * connections to the same proxy. 
 */

public class ProxyConnection extends ServletConnection implements Runnable{

	private String proxyUrl;
	private String proxyRecvKey = null;
	private String sessionId = "";
	
	private CommonHttpInterface pullConnection; 				// Used for the hanging GetServiceMessage
	private CommonHttpInterface pushConnection; 				// Used for other methods like PostServiceMessage
	Thread pullThread                       = null; 
	private Hashtable receiverCallbacks;					// receiver-callbacks = (String) -> (MessageCallback)
	private boolean doReceiverLoop;
	private int reqId;
	/**
	 * 0 while the pull loop runs, -6 after the proxy expired the connection, -9 after another
	 * proxy error, -8 when stopped otherwise. Receivers get this value on terminate().
	 */
	private int connectionStatus = -8;

	private static IbiLoggerInterface LOG	= Log.getLog(ProxyConnection.class.getName()); // Logger

	private static Hashtable proxyConnectionPool;
	

	/**
	 * This method implements the Singleton Design Pattern: to ensure that every node has only one 
	 * connection to the proxy, otherwise which is impossible to keep track of the routes. The key of 
	 * this pool is the proxyURL.
	 * 
	 * @param proxyUrl the connection to be instantiated
	 * @return the instance of the ProxyConnection with the specified proxyURL
	 * @throws InvalidParameterException 
	 */
	public static ProxyConnection getInstance(String proxyUrl) throws InvalidParameterException {
		if (ProxyConnection.proxyConnectionPool == null) {
			ProxyConnection.proxyConnectionPool = new Hashtable();
		}
		if (ProxyConnection.proxyConnectionPool.containsKey(proxyUrl)) {
			return (ProxyConnection) ProxyConnection.proxyConnectionPool.get(proxyUrl);
		} else {
			ProxyConnection pc = new ProxyConnection(proxyUrl);
			ProxyConnection.proxyConnectionPool.put(proxyUrl, pc);
			return pc;
		}
	}

	/**
	 * Constructor of the class ProxyConnection
	 * @param proxyUrl
	 * @throws InvalidParameterException 
	 */
	private ProxyConnection(String proxyUrl) throws InvalidParameterException {
		super(proxyUrl);
		if (proxyUrl == null) {
			throw new InvalidParameterException("The proxy URL is null.");
		}
		this.proxyUrl = proxyUrl;
		this.sessionId = "";
		this.reqId = 0;
		this.pullConnection = this.getConnection();
		this.pushConnection = this.getConnection();
		if (this.pullConnection == null || this.pushConnection == null) {
			throw new InvalidParameterException("Could not instantiate org.sysavex.communication.proxy.CommonHttp");
		}
		this.receiverCallbacks = new Hashtable();
		this.doReceiverLoop = false;
	}

	/**
	 * Adds a new receiver to the list and starts the pull thread if it is not running
	 * 
	 * @param ibiurl
	 * @param callback
	 * @throws InvalidParameterException 
	 */
	public synchronized void addReceiverCallback(IBIURL ibiurl, MessageCallback callback, String newConnKey) throws InvalidParameterException {
		
		try {			
			//there is no proxy key yet
			if (this.proxyRecvKey == null && newConnKey != null) {
				this.proxyRecvKey = newConnKey;
			} else	
			if (!this.proxyRecvKey.equals(newConnKey)) {
				throw new InvalidParameterException("The proxy returned a wrong <proxyRecvKey>: " + this.proxyRecvKey + "!=" + newConnKey);
			}
			
			this.receiverCallbacks.put(ibiurl.toString(), callback);		
		
			if (!this.doReceiverLoop) {
				this.doReceiverLoop = true;
				this.connectionStatus = 0;
				// Any earlier pull thread is interrupted before a new one starts, so only one
				// thread reads the pull connection.
				if(this.pullThread != null){
					this.pullThread.interrupt();
					this.pullThread = null;
				}			
				this.pullThread = new Thread(this);
				this.pullThread.start();
			}
		} catch (Exception e) {
			// Every failure above, a key mismatch included, is reported with this one message.
			throw new InvalidParameterException("The given receiver Id is not a valid Ibiurl.");
		}
	}
	
	/**
	 * Remove the receiver from the list
	 * @param receiverId
	 */
	public synchronized void removeReceiver(String receiverId){
		this.receiverCallbacks.remove(receiverId);
		// Removing the last receiver closes the connection. A later getInstance() for the same URL
		// builds a new one.
		if(this.receiverCallbacks.isEmpty()){
			this.terminate();
		}
	}

	
	public String getProxyURL() {
		return this.proxyUrl;
	}
	
	/**
	 * The very method of polling - get service message
	 */
	public void run() {
		DataBuffer respBuffer;
		String sessionID;
		
		try {
			sessionID = this.getSessionId();
		} catch (Exception e1) {
			return;
		}
		
		NetworkMessage reqMess = new NetworkMessageXml();
		reqMess.setMsgId(this.newMsgId());
		reqMess.setMsgOperation("GetServiceMessageMux");
		reqMess.setMsgType("MsgTypeRequest");
		reqMess.addPayload("sessionID", sessionID);
		reqMess.addPayload("proxyRecvKey", this.proxyRecvKey);
		// Encoded once and resent unchanged on every reconnect, so all pull requests carry the
		// same message id.
		byte[] reqEnc = reqMess.encode();

		NetworkMessage respMess = new NetworkMessageXml();
		while (this.doReceiverLoop) {
			synchronized (this.pullConnection) {
				try {
					// try to open connection
					this.pullConnection.open(this.proxyUrl, 5000, 60000);

					// write message
					OutputStream os = this.pullConnection.getOs();
					os.write(reqEnc);
					os.close();

					InputStream is = this.pullConnection.getIs();
					respBuffer = new DataBuffer(new byte[200]);

					while (this.doReceiverLoop) {
						respMess.clear();

						// read a message
						respBuffer = Methods.readMessageWithSize(is, respBuffer);
						// The returned buffer is passed to the next read, so it is reused across
						// messages.
						if (respBuffer != null) {
							if (respMess.decode(respBuffer)) {
								//if respBuffer is an exception
								if (respMess.getMsgType().equals("MsgTypeException")) {
									int errorCode = Integer.parseInt(respMess.getPayload(1));
									switch (errorCode) {
									//in case of connection expired, break the while loop
									case -2:
										this.connectionStatus = -6;

										if (Log.DEBUG_MODE) {
											LOG.warn("proxy connection expired: the proxy cleaned the connection : "
													+ respMess.getPayload(0));
										}
										this.doReceiverLoop = false;
										break;
									//in case of timeout, the loop will continue to wait
									case -1:
										this.doReceiverLoop = true;

										if (Log.DEBUG_MODE) {
											LOG.warn("proxy get request message was timeout, restart the wait : "
													+ respMess.getPayload(0));
											Exception e = new IOException("msg");
											e.printStackTrace();
										}
										break;
									//in case of any other response error, break the while loop
									default:
										this.connectionStatus = -9;

										if (Log.DEBUG_MODE) {
											LOG.warn("proxy connection failed"+ respMess.getPayload(0));
										}
										this.doReceiverLoop = false;
										break;
									}
									// Any exception message leaves the inner loop, even a -1
									// timeout; since -1 keeps doReceiverLoop true, the outer loop
									// then reopens the connection and resends the same request.
									break;
								}
							} else { // decoding of response was not possible
								if (Log.DEBUG_MODE) {
									LOG.debug("ERROR response parse error");
								}
								this.doReceiverLoop = false;
								break;
							}

							String dest = respMess.getDestinationId();

							// Keys are ibiurl.toString() values from addReceiverCallback. Messages
							// for unknown destinations are dropped.
							Object callback = this.receiverCallbacks.get(dest);
							if (callback == null) {
								if (Log.DEBUG_MODE) {
									LOG.warn("Received message for unknown receiver: " + dest);
								}
							} else {
								// forward the message to the caller
								((MessageCallback) callback).receivedMessage(0, 0, respBuffer);
							}
						} else { // no response could be read
							if (Log.DEBUG_MODE) {
								LOG.debug("ERROR response parse error");
							}
							this.doReceiverLoop = false;
							break;
						}
					} //end of the while-loop - while (this.doReceiverLoop)
				} catch (InterruptedIOException e) {
					// An I/O timeout keeps the loop running, so the outer loop opens a new pull
					// request.
					this.doReceiverLoop = true;
				} catch (Exception e) {
					// Any other failure stops the loop and is reported as -8.
					this.connectionStatus = -8;
					if (Log.DEBUG_MODE) {
						LOG.debug("proxy connection interupted");
					}
					this.doReceiverLoop = false;
				}
			} // end of sync()
		} // end of while (this.doReceiverLoop)
		// Reached on every loop exit. It reports the final status to receivers and removes this
		// instance from the pool.
		this.terminate();
	}

	/**
	 * Get a new ID of the message
	 * 
	 * @return
	 */
	private String newMsgId() {
		// Gives "REQID_0", "REQID_1" and so on. It is only called from run().
		return "REQID_" + this.reqId++;
	}

	/**
	 * Terminate the connection to the proxy
	 * 
	 */
	public synchronized void terminate() {
		// Hashtable.contains matches values, so this runs only while this instance is still
		// pooled; a second call, from run() or removeReceiver(), does nothing.
		if ((ProxyConnection.proxyConnectionPool != null) && (ProxyConnection.proxyConnectionPool.contains(this))) {
			// stop the connection loop
			this.doReceiverLoop = false;
			// Error states set by the pull loop are kept; only the running state 0 is turned into
			// -8 before being reported.
			if (this.connectionStatus == 0) {
				this.connectionStatus = -8;
			}
			ProxyConnection.proxyConnectionPool.remove(this.proxyUrl);

			//callback the connectionStatus to all of the receivers
			Enumeration e = this.receiverCallbacks.elements();
			while (e.hasMoreElements()) {
				((MessageCallback) e.nextElement()).connectionStatus(0, this.connectionStatus, null);
			}

			if (this.pullThread != null && this.pullThread.isAlive()){
				this.pullThread.interrupt();
			}

			this.receiverCallbacks.clear();
		}

	}

	/**
	 * Static method to terminate all connections within this JVM
	 * 
	 */
	public static void terminateAll() {

		if (ProxyConnection.proxyConnectionPool != null) {
			Enumeration e = ProxyConnection.proxyConnectionPool.elements();
			while (e.hasMoreElements()) {
				ProxyConnection conn = (ProxyConnection) e.nextElement();
				conn.terminate();
			}
			ProxyConnection.proxyConnectionPool.clear();
			// Setting the pool to null makes getInstance() build a fresh pool.
			ProxyConnection.proxyConnectionPool = null;
		}
	}

	public NetworkMessage createMsgExpForRequestMsg(NetworkMessage msg) {
		NetworkMessage exMsg;
		// The reply uses the request's encoding and copies its operation and id, so the caller can
		// match it to the request.
		if (msg instanceof NetworkMessageBin) {
			exMsg = new NetworkMessageBin();
		} else {
			exMsg = new NetworkMessageXml();
		}
		exMsg.setMsgType("MsgTypeException");
		exMsg.setMsgOperation(msg.getMsgOperation());
		exMsg.setMsgId(msg.getMsgId());

		exMsg.addPayload(null, "Proxy connection closed");

		return exMsg;
	}
}
