/*
 * Lets a plugin reach its peers through HTTP proxies, in one of two roles. As a sender it groups
 * receivers by proxy address, opens one proxy-side connection per distinct address, and stores the
 * connection ID each proxy returns. As a receiver it registers once with a single proxy and passes
 * the proxy's callbacks on to the caller's callback. Each start method returns -5 if either role
 * is already active, so one instance serves one role only. Three tables keyed by proxy URL string
 * (proxyURLs, proxyConns, proxyConnectionsId) are filled by startSender and addMulticastReceivers
 * and read by sendData and stopSender. terminate tears down whichever role is active.
 */
package org.sysavex.communication.proxy;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.Connection;
import org.sysavex.communication.common.MessageCallback;
import org.sysavex.communication.common.PluginInterface;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.ServletConnection;

public class ProxyManager implements PluginInterface, MessageCallback {

	/**
	 * Sender identity recorded by startSender; addMulticastReceivers reuses it when it has to open
	 * a connection at a proxy that has no connection ID yet.
	 */
	private IBIURL sourceId;
	/**
	 * Maps each proxy URL to the Integer connection ID that proxy returned for OpenConnection.
	 * stopSender closes only URLs present here, and sendData puts the stored value into every
	 * SendData request.
	 */
	private Hashtable proxyConnectionsId = new Hashtable();
	
	private Hashtable proxyConns = new Hashtable(); // list of proxy connections
	/**
	 * Each address appears once, because entries are added only after a contains check. Entries
	 * are kept in insertion order and never removed.
	 */
	private Vector proxyURLs = new Vector(); // list of proxy URLs
	
	private boolean isSenderStarted;

	private Connection connection;
	private String proxyUrl;
	private ProxyConnection proxyConn;
	private boolean isReceiverStarted;
	private MessageCallback receiverCallback; // used to forward data received from the proxy
	/**
	 * Per-instance request counter used by newMsgId; it is post-incremented, so the first ID is
	 * REQID_0.
	 */
	private int reqId = 0;
	/**
	 * Key returned in payload 1 of the StartReceiverMux response; stopReceiver refuses to run
	 * without it and sends it back in StopReceiverMux.
	 */
	private String proxyRecvKey;
	
	private static IbiLoggerInterface LOG = Log.getLog(ProxyManager.class.getName());

	public ProxyManager() {
		isReceiverStarted = false;
		isSenderStarted = false;
	}

	/**
	 * Returns -1 for a null sender or null/empty receivers, -13 for an empty URL list, and
	 * otherwise 0 if at least one proxy returned a non-negative ID, else -5. If getting the
	 * session ID fails, the method returns -5 at once, even when earlier proxies already opened
	 * connections; those IDs stay in proxyConnectionsId.
	 */
	public int startSender(IBIURL sender, Connection conn, ResolvInfo receivers[], CommunicationOptions options) {
		sourceId = sender;
		if (isSenderStarted || isReceiverStarted) {
			return -5;
		}
		if ((receivers == null) || (receivers.length == 0) || (sender==null)) {
			return -1;
		}
		
		// Store the different URLs in one vector
		for (int i=0; i < receivers.length; i++) {
			ResolvInfo receiver = receivers[i];
			if (!proxyURLs.contains(receiver.getProxyAddress())) {
				proxyURLs.addElement(receiver.getProxyAddress());
			}
		}
		
		if (proxyURLs.size()==0) {
			return -13;
		}
		
		// Setup one connection per URL (this will put together all the receivers under the same proxy)
		int statusCode = -5;
		Enumeration e = proxyURLs.elements();
		while (e.hasMoreElements()) {
			Object proxyUrl = e.nextElement();
			int localStatusCode = 0;
			// A null or empty address marks only this entry as failed; the loop carries on with
			// the next proxy.
			if (proxyUrl == null || ((String)proxyUrl).equalsIgnoreCase("")) {
				if (Log.DEBUG_MODE) {
					LOG.warn("invalid proxy url: " + proxyUrl);
				}
				localStatusCode = -5;
			}
			if (localStatusCode == 0) {
				NetworkMessage resp = null;
				boolean ok = false;
				try {
					// The connection is stored under its URL before the session check, so sendData
					// and the close path later reuse this same object.
					ProxyConnection proxyConn = ProxyConnection.getInstance((String) proxyUrl);
					proxyConns.put(proxyUrl, proxyConn);
					String sessionId = null;
					
					try {
						sessionId = proxyConn.getSessionId();
					} catch (Exception ex) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Invalid sessionId");
						}
						return (-5);
					}
					if (sessionId==null) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Invalid sessionId: " + sessionId);
						}
						return (-5);
					}
					// The OpenConnection request carries the session, the sender identity, and
					// then one unnamed payload for each receiver whose proxy address equals this
					// URL.
					NetworkMessage mess = new NetworkMessageXml();
					mess.setMsgId(newMsgId());
					mess.setMsgOperation("OpenConnection");
					mess.setMsgType("MsgTypeRequest");
					mess.addPayload("sessionId", sessionId);
					mess.addPayload("sourceId", sender.toString());
					// Add all IDs in one message (just use the ones with the same receiver as the one we are processing)
					for (int i=0; i < receivers.length; i++) {
						ResolvInfo destination = receivers[i];
						if (proxyUrl.equals(destination.getProxyAddress())) {
							mess.addPayload(null, destination.getIbiurlStr());
						}
					}

					resp = new NetworkMessageXml();
					ok = proxyConn.sendRequest(mess, resp);
				} catch (InvalidParameterException ex) {
					if (Log.DEBUG_MODE) {
						LOG.warn("Could not create a ProxyConnection to: " + proxyUrl);
					}
					localStatusCode = -5;
				}
				// If getInstance threw, resp is still null and ok is false, so this branch sets
				// the failure code.
				if (!ok || (null == resp) || resp.getMsgType().equals("MsgTypeException") ) {
					if (Log.DEBUG_MODE) {
						LOG.warn("Client start response fail: " + resp);
					}
					localStatusCode = -5;
				}
				// The response has the correct format, we can read proxy's connectionID
				if (localStatusCode == 0) {
					try {
						// Payload 0 holds either the new connection ID (non-negative) or a
						// negative error code; text that is not a number counts as -5.
						localStatusCode = Integer.parseInt(resp.getPayload(0));
					} catch (Exception ex) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Client start exception: " + ex.getMessage());
						}
						localStatusCode = -5;
					}
					if (localStatusCode >= 0) {
						proxyConnectionsId.put(proxyUrl, new Integer(localStatusCode));
					}
					// We should determine which error is the most important (it will probably never have to be used but just in case)
					if (statusCode < localStatusCode) {
						statusCode = localStatusCode;
					}
				}
			}
		}
		if (statusCode >= 0) {
			isSenderStarted = true;
			statusCode = 0; 
		}
		return statusCode;		
	}
	
	
	public int startSender(IBIURL sender, Connection conn, ResolvInfo receiver, CommunicationOptions options) {
		ResolvInfo[] receivers = new ResolvInfo[1];
		receivers[0] = receiver;
		return (startSender(sender, conn, receivers, options));		
	}

	/**
	 * Works only after startSender. It walks every known proxy URL, not just the new ones. Proxies
	 * that already have a connection ID get AddReceiver with that ID; the others get
	 * OpenConnection with the stored sourceId. A proxy with no matching receiver in this call is
	 * still sent a request, with no receiver payloads. Returns 0 if any proxy answered with a
	 * non-negative code, else -5.
	 */
	public int addMulticastReceivers(ResolvInfo receivers[], CommunicationOptions options) {
		if (!isSenderStarted) {
			return -5;
		}
		
		if ((receivers == null) || (receivers.length == 0)) {
			return -1;
		}
		
		// Store the different URLs in one vector
		for (int i=0; i < receivers.length; i++) {
			ResolvInfo receiver = receivers[i];
			if (!proxyURLs.contains(receiver.getProxyAddress())) {
				proxyURLs.addElement(receiver.getProxyAddress());
			}
		}
		
		if (proxyURLs.size()==0) {
			return -13;
		}
		
		// Setup one connection per URL (this will put together all the receivers under the same proxy)
		int statusCode = -5;
		Enumeration e = proxyURLs.elements();
		while (e.hasMoreElements()) {
			Object proxyUrl = e.nextElement();
			int localStatusCode = 0;
			if (proxyUrl == null || ((String)proxyUrl).equalsIgnoreCase("")) {
				if (Log.DEBUG_MODE) {
					LOG.warn("invalid proxy url: " + proxyUrl);
				}
				localStatusCode = -5;
			}
			// Read before the request is built, because its presence chooses between AddReceiver
			// and OpenConnection.
			Integer connectionId = (proxyUrl == null) ? null : (Integer) proxyConnectionsId.get(proxyUrl);
			if (localStatusCode == 0) {
				NetworkMessage resp = null;
				boolean ok = false;
				try {
					ProxyConnection proxyConn = (ProxyConnection)proxyConns.get(proxyUrl);
					if (proxyConn == null) { // Proxy was not used
						proxyConn = ProxyConnection.getInstance((String) proxyUrl);
						proxyConns.put(proxyUrl, proxyConn);
					}
					String sessionId = null;
					
					try {
						sessionId = proxyConn.getSessionId();
					} catch (Exception ex) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Invalid sessionId");
						}
						return (-5);
					}
					if (sessionId==null) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Invalid sessionId: " + sessionId);
						}
						return (-5);
					}
					NetworkMessage mess = new NetworkMessageXml();
					mess.setMsgId(newMsgId());
					if (connectionId != null) {
						mess.setMsgOperation("AddReceiver");
					} else {
						mess.setMsgOperation("OpenConnection");					
					}
					mess.setMsgType("MsgTypeRequest");
					mess.addPayload("sessionId", sessionId);
					if (connectionId != null) {
						mess.addPayload("connectionId", String.valueOf(connectionId));					
					} else {
						mess.addPayload("sourceId", sourceId.toString());
					}
					// Add all IDs in one message (just use the ones with the same receiver as the one we are processing)
					for (int i=0; i < receivers.length; i++) {
						ResolvInfo destination = receivers[i];
						if (proxyUrl.equals(destination.getProxyAddress())) {
							mess.addPayload(null, destination.getIbiurlStr());
						}
					}

					resp = new NetworkMessageXml();
					ok = proxyConn.sendRequest(mess, resp);
				} catch (InvalidParameterException ex) {
					if (Log.DEBUG_MODE) {
						LOG.warn("Could not create a ProxyConnection to: " + proxyUrl);
					}
					localStatusCode = -5;
				}
				if (!ok || (null == resp) || resp.getMsgType().equals("MsgTypeException") ) {
					if (Log.DEBUG_MODE) {
						LOG.warn("Client start response fail: " + resp);
					}
					localStatusCode = -5;
				}
				
				// The response has the correct format, we can read proxy's connectionID
				if (localStatusCode == 0) {
					try {
						localStatusCode = Integer.parseInt(resp.getPayload(0));
					} catch (Exception ex) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Client start exception: " + ex.getMessage());
						}
						localStatusCode = -5;
					}
					// Only a newly opened connection returns an ID to keep
					if ((localStatusCode >= 0) && (connectionId == null)) {						
						proxyConnectionsId.put(proxyUrl, new Integer(localStatusCode));
					}
					if (localStatusCode >= 0) {
						statusCode = 0;
					}
				}
			}
		}
		
		if (statusCode == 0) {
			isSenderStarted = true;
			statusCode = 0; 
		}
		return statusCode;		
	}
	
	/**
	 * Rejects a null receiver with -1; otherwise it delegates as a one-element array.
	 */
	public int addMulticastReceiver (ResolvInfo receiver, CommunicationOptions options) {
		if (receiver == null) {
			return -1;			
		}
		return (addMulticastReceivers(new ResolvInfo[] {receiver}, options));
	}
	
	/**
	 * Sends CloseConnection for each proxy that has a stored connection ID. Returns the last
	 * negative code seen, or 0 if every close answered non-negatively. It returns -5 immediately
	 * if a request fails or getting a session ID throws.
	 */
	private int stopSender() {
		if (!isSenderStarted) {
			return -5;
		}
		
		int statusCode = 0; // last error code, 0 if everything went fine
		Enumeration e = proxyURLs.elements();
		while (e.hasMoreElements()) {
			Object proxyUrl = e.nextElement();
			// A URL with no stored ID never opened a connection (invalid address or failed open),
			// so there is nothing to close.
			if (proxyUrl == null || !proxyConnectionsId.containsKey(proxyUrl)) {
				continue; // no connection was opened at this proxy
			}
			int localStatueCode = 0;
			ProxyConnection proxyConn = (ProxyConnection)proxyConns.get(proxyUrl);

			String sessionId = null;
			try {
				sessionId = proxyConn.getSessionId();
			} catch (Exception ex) {
				if (Log.DEBUG_MODE) {
					LOG.warn("Invalid sessionId");
				}
				return (-5);
			}
			if (sessionId == null) {
				localStatueCode = -5;
			}
			if (localStatueCode == 0) {
				NetworkMessage mess = new NetworkMessageXml();
				mess.setMsgId(newMsgId());
				mess.setMsgOperation("CloseConnection");
				mess.setMsgType("MsgTypeRequest");
				int proxyConnectionId = ((Integer)proxyConnectionsId.get(proxyUrl)).intValue();
				mess.addPayload("sessionId", sessionId);
				mess.addPayload("proxyConnectionId", "" + proxyConnectionId);
				NetworkMessage resp = new NetworkMessageXml();
				boolean ok = proxyConn.sendRequest(mess, resp);
				if (!ok || (null == resp) || resp.getMsgType().equals("MsgTypeException") ) {
					return -5;
				}
				try {
					localStatueCode = Integer.parseInt(resp.getPayload(0));
				} catch (Exception ex) {
					localStatueCode = -5;
				}
			}
			if (localStatueCode < 0 ) {
				statusCode = localStatueCode;
			}
		}
		return statusCode;
	}

	/**
	 * Performs the handshake over a fresh ServletConnection, then switches to a ProxyConnection
	 * for the possibly redirected URL. On success it returns the proxy's non-negative code;
	 * otherwise it returns -1 for a null connection or -5.
	 */
	public int startReceiver(MessageCallback callback, Connection conn, CommunicationOptions options) {
		if (isReceiverStarted || isSenderStarted) {
			return -5;
		}
		if (conn == null) {
			return -1;
		}
		connection = conn;
		// The proxy address comes from the connection's resolve info, not from a receivers list as
		// in the sender role.
		proxyUrl = connection.getResolvInfo().getProxyAddress();
		ServletConnection servletConnection = new ServletConnection(proxyUrl);
		String sessionId = null;
		try {
			sessionId = servletConnection.getSessionId();
		} catch (Exception ex) {
			if (Log.DEBUG_MODE) {
				LOG.warn("Invalid sessionId: ");
			}
			return -5;
		}
		if (sessionId == null) {
			return -5;
		}
		// Assigned before the request is sent, because the forwarding methods below rely on it
		// once callbacks start arriving.
		receiverCallback = callback;
		NetworkMessage mess = new NetworkMessageXml();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("StartReceiverMux");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("sourceId", conn.getSourceId().toString());
		mess.addPayload("isAuthenticated", ""+options.isAuthenticated());
		mess.addPayload("isKeepMessages", ""+options.isKeepMessages());
		mess.addPayload("isForceNewTunnel", ""+options.isForceNewTunnel());
		NetworkMessage resp = new NetworkMessageXml();

		boolean ok = servletConnection.sendRequest(mess, resp);
		if (!ok || (null == resp) || resp.getMsgType().equals("MsgTypeException") ) {
			return -5;
		}
		int returnCode = Integer.parseInt(resp.getPayload(0));
		if (returnCode >= 0) {
			isReceiverStarted = true;
			// response structure: 0: return code, 1: proxy connection key, "ServletURL": load balancing URL (optional)
			try {				
				proxyRecvKey= resp.getPayload(1);
				// When the proxy names a load-balancing URL, the URL is adopted here and written
				// back into the connection's ResolvInfo, so later lookups of this connection's
				// proxy address return it.
				String lbServletURL = resp.getPayload("ServletURL");
				if (lbServletURL != null) {
					proxyUrl = lbServletURL;
					conn.getResolvInfo().setProxyAddress(proxyUrl);
				}
				try {
					proxyConn = ProxyConnection.getInstance(proxyUrl);
				} catch (InvalidParameterException e) {
					return (-5);
				} 
				// Registers this manager, under the receiver's source ID and the proxy key, so
				// that messages delivered by the proxy reach receivedMessage and connectionStatus.
				proxyConn.addReceiverCallback(conn.getSourceId(), this, proxyRecvKey);
				return returnCode;
			} catch (InvalidParameterException e) {
				return -5;
			}
		}
		return -5;
	}

	/**
	 * Runs only in the receiver role with a key from startReceiver. The local callback is removed
	 * before StopReceiverMux is sent, so no further messages are forwarded even if the proxy
	 * request fails.
	 */
	private int stopReceiver() {
		if (!isReceiverStarted || isSenderStarted) {
			return -5;
		}
		if (proxyRecvKey == null) {
			return -5;
		}
		String sessionId;
		try {
			sessionId = proxyConn.getSessionId();
		} catch (Exception ex) {
			if (Log.DEBUG_MODE) {
				LOG.warn("Invalid sessionId");
			}
			return (-5);
		}
		if (sessionId == null) {
			return -5;
		}

		String receiverId = connection.getSourceId().toString();
		proxyConn.removeReceiver(receiverId);
		NetworkMessage mess = new NetworkMessageXml();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("StopReceiverMux");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("sourceId", receiverId);
		mess.addPayload("proxyConnKey", proxyRecvKey);
		NetworkMessage resp = new NetworkMessageXml();
		boolean ok = proxyConn.sendRequest(mess, resp);
		if (!ok || (null == resp) || resp.getMsgType().equals("MsgTypeException") ) {
			return -5;
		}
		// Stays -5 if payload 0 is not a number.
		int statusCode = -5;
		try {
			statusCode = Integer.parseInt(resp.getPayload(0));
		} catch (NumberFormatException ex) {
			// keep the failure code
		}
		return statusCode;
	}

	/**
	 * Sends the buffer to every proxy in proxyConns, in Hashtable key order. Returns 0 if at least
	 * one proxy accepted it, else -5. In the receiver role startReceiver adds nothing to
	 * proxyConns, so the loop has no entries and the result is -5.
	 */
	public int sendData(DataBuffer buffer) {
		if (!isReceiverStarted && !isSenderStarted) {
			if (Log.DEBUG_MODE) {
				LOG.warn("sending data but sender/receiver not started");
			}			
			return -5;
		}
		
		int statusCode = -5; // becomes 0 once one proxy accepted the data
		Enumeration e = proxyConns.keys();
		while (e.hasMoreElements()) {
			Object proxyUrl = e.nextElement();
			int localStatusCode = 0;
			try {			
				ProxyConnection proxyConn = (ProxyConnection)proxyConns.get(proxyUrl);

				String sessionId = null;
				try {
					// A throwing session lookup aborts the whole send with -5, even if an earlier
					// proxy already accepted the data.
					sessionId = proxyConn.getSessionId();
				} catch (Exception ex) {
					if (Log.DEBUG_MODE) {
						LOG.warn("Invalid sessionId");
					}
					return (-5);
				}
				if (sessionId == null) {
					if (Log.DEBUG_MODE) {
						LOG.warn("sending data to invalid session");
					}			
					localStatusCode = -5;
				}
				if (localStatusCode == 0) {
					NetworkMessage mess = new NetworkMessageXml();
					mess.setMsgId(newMsgId());
					mess.setMsgOperation("SendData");
					mess.setMsgType("MsgTypeResponse");
					mess.addPayload("sessionID", sessionId);
					mess.addPayload("proxyConnectionId", ""+proxyConnectionsId.get(proxyUrl));
					// The raw bytes are decoded as UTF-8 into a string payload; if decoding throws
					// UnsupportedEncodingException, that proxy counts as failed.
					mess.addPayload("contentMsgStr", new String(buffer.toArray(), "UTF-8"));
					NetworkMessage resp = new NetworkMessageXml();
					boolean ok = proxyConn.sendRequest(mess, resp);
					// Reset so that a failed request or an exception response leaves this proxy
					// marked as failed.
					localStatusCode = -5;
					if (ok && resp!=null && !resp.getMsgType().equals("MsgTypeException")) {
						localStatusCode = Integer.parseInt(resp.getPayload(0));				
						if (localStatusCode < 0 ) {
							if (Log.DEBUG_MODE) {
								LOG.warn("send data completed but failed, resp is null ? " + resp);
							}
						}
					} else {
						if (Log.DEBUG_MODE) {
							LOG.warn("send data completed but failed, resp is null ? " + resp);
						}
					}
				}
			} catch (UnsupportedEncodingException ex) {
				if (Log.DEBUG_MODE) {
					LOG.warn("send data encoding failed");
				}			
				localStatusCode = -5;
			}
			if (localStatusCode >= 0) {
				statusCode = 0;
			}
		}
        return statusCode;
	}

	/**
	 * Each stop method returns -5 unless its role is active, so only the active role's teardown
	 * has any effect. Both return codes are discarded.
	 */
	public synchronized void terminate() {
		stopReceiver();
		stopSender();
	}

	/**
	 * Produces sequential IDs such as REQID_0 and REQID_1, shared by all requests made by this
	 * instance.
	 */
	private String newMsgId() {
		return "REQID_" + reqId++;
	}
	
	public boolean isDuplex() {
		return false;
	}

	/**
	 * Synchronous requests always throw, because the plugin reports itself as non-duplex.
	 */
	public DataBuffer sendSyncRequest(DataBuffer msg)
	throws ConnectionFailedException {
		throw new ConnectionFailedException("Sync message over simplex connection!");
	}

	public int sendSyncResponse(DataBuffer msg, int tag)
	throws ConnectionFailedException {
		throw new ConnectionFailedException("Sync message over simplex connection!");
	}

	public boolean isBlocking() {
		return true;
	}

	public boolean isMulticast() {
		return true;	
	}

	public int addUnicastReceiver(ResolvInfo receiver,
			CommunicationOptions options) {
		return 0;
	}

	public int addUnicastReceivers(ResolvInfo[] receiver,
			CommunicationOptions options) {
		return -5;
	}

	/**
	 * Forwards to the callback set by startReceiver and passes this manager as the plugin,
	 * replacing the argument. Before startReceiver the callback is null.
	 */
	public void connectionStatus(int connectionId, int statusCode,
			PluginInterface plugin) {
		receiverCallback.connectionStatus(connectionId, statusCode, this);		
	}

	/**
	 * Passes the connection ID, tag and buffer through unchanged to the receiver's callback.
	 */
	public void receivedMessage(int connectionId, int tag, DataBuffer msg) {
		receiverCallback.receivedMessage(connectionId, tag, msg);		
	}

}
