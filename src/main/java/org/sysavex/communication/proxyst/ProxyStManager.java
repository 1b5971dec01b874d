/*
 * Runs a one-way stream through an HTTP proxy, acting either as sender or as receiver; each start
 * call refuses while either role is active. Control operations go to the proxy as binary
 * NetworkMessage requests through sendRequest, and any transport or decode failure comes back as a
 * synthesized MsgTypeException reply rather than null. startSender gets a proxy connection id and
 * passes it to a ProxyStSender, which carries the data, while startReceiver starts a thread
 * running run(). That thread keeps a request open and hands each size-prefixed message to the
 * listener. The session id is fetched from AuthenticationManager on first use and cached, and
 * terminate stops whichever role is active.
 */
package org.sysavex.communication.proxyst;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.Connection;
import org.sysavex.communication.common.MessageCallback;
import org.sysavex.communication.common.PluginInterface;
import org.sysavex.communication.proxy.CommonHttpInterface;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageBin;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.Methods;

/**
 * Proxy Streaming communication plugin.
 * 
 *
 */
public class ProxyStManager extends Thread implements PluginInterface{



	private static IbiLoggerInterface LOG = Log.getLog(ProxyStManager.class.getName());

	private static final String LOG_MSG_TIMEOUT= "Streaming proxy-receiver timed-out. Continue receiving...";
	private static final String LOG_MSG_RECFAIL= "Exception received from proxy, ending receiver loop";
	private static final String LOG_MSG_EXPIRED= "Proxy connection expired: the proxy cleaned the connection. Closing receiver.";
	private static final String LOG_MSG_COMFAIL= "Communication failure. Closing receiver.";
	private static final String LOG_MSG_PARSEFAIL="Malformed message received. Continue receiving...";
	/**
	 * Volatile because the receiver thread reads it in both of its loops while stopReceiver clears
	 * it from another thread; clearing it ends the loops at their next check.
	 */
	private volatile boolean isReceiverStarted = false;
	/**
	 * Set only after the proxy accepted StartSenderSt with a non-negative id.
	 */
	private boolean isSenderStarted=false;
	private Connection connection;
	private String proxyUrl;
	private IBIURL sourceId; // id of the local endpoint, sent to the proxy
	/**
	 * Counter behind newMsgId; each control request takes the next value.
	 */
	private int reqId;
	/**
	 * Id returned by the proxy for StartSenderSt, echoed back in CloseConnection.
	 */
	private int proxyConnectionId;
	/**
	 * Shared by the control requests and the receiver loop, and each of them locks on it, so a
	 * control request waits while a receive pass holds the lock.
	 */
	private CommonHttpInterface httpConnection;
	/**
	 * An empty string means not fetched yet; getSessionId fills it from the proxy url.
	 */
	private String sessionId="";

	private MessageCallback listener;
	private ProxyStSender sender;
	private Thread receiverThread; // runs the receive loop of the current receiver


	/**
	 * Loads the HTTP implementation by class name; if that fails the stack trace is printed and
	 * httpConnection stays null.
	 */
	public ProxyStManager(){
		try {
			httpConnection=(CommonHttpInterface)Class.forName("org.sysavex.communication.proxy.CommonHttp").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Every message this class builds is binary, so createMsgExpForRequestMsg also produces binary
	 * replies for them.
	 */
	protected static NetworkMessage getNetworkMessageInstance(){
		return new NetworkMessageBin();
	}

	/**
	 * Receiver loop started by startReceiver. Each pass of the outer loop opens a fresh request
	 * and reads messages until a read timeout, a bad message or a proxy exception, then reopens
	 * while isReceiverStarted holds. Fatal conditions clear the flag and report a status code to
	 * the listener.
	 */
	@Override
	public void run() {
		//Receiver thread
		String sessionID;
		try{
			// Without a session the thread reports status -9 and ends before sending any request.
			sessionID= getSessionId();
		}catch(Exception e){
			if(Log.DEBUG_MODE) LOG.error("Null sessionId");
			listener.connectionStatus(connection.getConnectionId(), -9, this);
			return;
		}
		// Encoded once and resent unchanged each time the connection is reopened.
		NetworkMessage reqMess=getNetworkMessageInstance();
		reqMess.setMsgId(newMsgId());
		reqMess.setMsgOperation("GetServiceMessageSt");
		reqMess.setMsgType("MsgTypeRequest");
		reqMess.addPayload("sessionID", sessionID);
		reqMess.addPayload("receiverID", sourceId==null?"":sourceId.toString());
		byte[] reqEnc=reqMess.encode();
		NetworkMessage respMess=getNetworkMessageInstance();
		try{
			while(isReceiverStarted){
				// The lock is held for the whole pass, blocking reads included, which is why
				// stopReceiver posts its request over a separate connection.
				synchronized(httpConnection){
					try {
						// Starting 200-byte buffer; readMessageWithSize returns the buffer that
						// replaces it for the next read.
						DataBuffer respBuffer=new DataBuffer(new byte[200]);
						if((httpConnection != null) && (proxyUrl != null)){
							httpConnection.open(proxyUrl, 5000, 45000);
							OutputStream os=httpConnection.getOs();
							// The request body must be fully written and closed before the
							// response stream is read.
							os.write(reqEnc);
							os.close();
							InputStream is;
							is=httpConnection.getIs();
							while(isReceiverStarted){
								try{
									respBuffer=Methods.readMessageWithSize(is,respBuffer);
								}catch(InterruptedIOException e){
									if(Log.DEBUG_MODE) LOG.warn(LOG_MSG_TIMEOUT);
									try{
										is.close();
									}catch(Exception e2){}
									break;
								}
								// A null or undecodable message closes the stream and reopens the
								// request instead of stopping the receiver.
								if((respBuffer == null)||(!respMess.decode(respBuffer))){
									if(Log.DEBUG_MODE) LOG.error(LOG_MSG_PARSEFAIL);
									try{
										is.close();
									}catch(Exception e2){}
									break;
								}
								// Payload 0 equal to "RequestTimeout" means reopen. Otherwise
								// payload 1 is parsed as the error code: a missing value keeps -1
								// and a non-numeric one becomes -5.
								if(respMess.getMsgType().equals("MsgTypeException")){
									int errorCode=-1; //unknown exception
									if((respMess.getPayload(0)!=null)&&(respMess.getPayload(0).equals("RequestTimeout"))){
										if(Log.DEBUG_MODE) LOG.warn(LOG_MSG_TIMEOUT);
										break;
									}
									else if(respMess.getPayload(1)!=null){
										try{
											errorCode=Integer.parseInt(respMess.getPayload(1));
										}catch(NumberFormatException e){
											errorCode=-5;
										}										
									}
									// Example: code -2 reports status -6 and stops; -1 only
									// reopens; -5 or any other value reports -8 and stops. Every
									// case leaves the inner loop.
									switch(errorCode){
										case -2:
											if(Log.DEBUG_MODE) LOG.warn(LOG_MSG_EXPIRED);
											listener.connectionStatus(connection.getConnectionId(), -6, this);
											isReceiverStarted=false;
											break;
										case -1: 
											if(Log.DEBUG_MODE) LOG.warn(LOG_MSG_TIMEOUT);
											break;
										default:
											if(Log.DEBUG_MODE) LOG.warn(LOG_MSG_RECFAIL);
											listener.connectionStatus(connection.getConnectionId(), -8, this);
											isReceiverStarted=false;
											break;
									}
									// reopen the connection to the proxy
									break;
								}
								// The raw buffer is delivered, not the decoded respMess, with both
								// int arguments 0.
								listener.receivedMessage(0, 0, respBuffer);
							}
						}else{
							// Without a connection object or proxy url the receiver reports -9 and
							// ends.
							isReceiverStarted=false;
							listener.connectionStatus(connection.getConnectionId(), -9, this);
							return;
						}
					} catch (IOException e) {
						if(Log.DEBUG_MODE) LOG.error(LOG_MSG_COMFAIL);
						listener.connectionStatus(connection.getConnectionId(), -8, this);
						isReceiverStarted=false;
					}	
				}
			}
		}catch(Exception e){
			// Any other exception thrown out of the loop is reported the same way, as -8.
			if(Log.DEBUG_MODE) LOG.error(LOG_MSG_COMFAIL);
			listener.connectionStatus(connection.getConnectionId(), -8, this);
			isReceiverStarted=false;
		}

	}

	/**
	 * Uses only the first receiver, so an empty array throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int startSender(IBIURL sender, Connection conn, ResolvInfo[] receivers, CommunicationOptions options) {
		return startSender(sender, conn, receivers[0], options);
	}


	/**
	 * Returns -4 if a role is already active, -1 for a null sender, -13 for a null receiver, -5
	 * for a bad proxy url, missing session or rejected request, and 0 on success. sourceId is
	 * stored before these checks.
	 */
	@Override
	public int startSender(IBIURL sender, Connection conn, ResolvInfo receiver, CommunicationOptions options) {
		//First we send an StartSender operation. The connection Id is returned. Then the sender is created
		sourceId=sender;
		if(isSenderStarted || isReceiverStarted) return -4;
		if (sender == null) return -1;
		if(receiver==null) return -13;
		connection = conn;
		// The connection keeps its own clone of the options.
		connection.setOptions((CommunicationOptions)options.clone());
		proxyUrl = receiver.getProxyAddress();
		if((proxyUrl == null)||(proxyUrl.equalsIgnoreCase(""))){
			if(Log.DEBUG_MODE) LOG.warn("invalid proxy url: "+proxyUrl);
			return -5;
		}
		
		String sessionId;
		try {
			sessionId = getSessionId();
		} catch (Exception e1) {
			if(Log.DEBUG_MODE) LOG.warn("Null sessionId");
			return -5;
		}

		NetworkMessage mess=getNetworkMessageInstance();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("StartSenderSt");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("sourceId", sourceId.toString());
		NetworkMessage resp=sendRequest(mess);
		if((resp == null)||(resp.getMsgType().equals("MsgTypeException"))){
			if(Log.DEBUG_MODE) LOG.warn("Client start response fail: "+resp);
			return -5;
		}
		int statusCode=-5;
		try {
			// Payload 0 is the proxy connection id; for example "17" gives proxyConnectionId 17,
			// and the sender is built with the string "17". Any negative value is a rejection.
			statusCode = Integer.parseInt(resp.getPayload(0));
			
		} catch( NumberFormatException e ) { 
			if(Log.DEBUG_MODE) LOG.warn("Client start exception: "+e.getMessage());
			return -5;
		}
		if(statusCode<0) return -5;

		isSenderStarted=true;
		proxyConnectionId=statusCode;
		try {
			this.sender=new ProxyStSender(proxyUrl, sessionId, ""+proxyConnectionId);
		} catch (ConnectionFailedException e) {
			if(Log.DEBUG_MODE) LOG.warn("Client start exception: "+e.getMessage());
			return -5;
		}
		return 0;
	}

	/**
	 * Returns -5 if a role is active or the proxy refuses, -1 for a null listener or connection,
	 * otherwise the proxy's non-negative code. The proxy url comes from the connection's
	 * ResolvInfo.
	 */
	@Override
	public int startReceiver(MessageCallback listener,Connection conn,
			CommunicationOptions options){
		//We send an StartReceiver operation. If succeed, the thread receiver is launched.
			if(isReceiverStarted || isSenderStarted) return -5;
			if(conn==null || listener== null) return -1;
			this.listener=listener;
			connection = conn;
			proxyUrl = connection.getResolvInfo().getProxyAddress();
			sourceId = conn.getSourceId();
		
			String sessionId;
			try {
				sessionId = getSessionId();
			} catch (Exception e) {
				if(Log.DEBUG_MODE) LOG.warn("Null sessionId");
				return -5;
			}

			NetworkMessage mess=getNetworkMessageInstance();
			mess.setMsgId(newMsgId());
			mess.setMsgOperation("StartReceiverSt");
			mess.setMsgType("MsgTypeRequest");
			mess.addPayload("sessionId", sessionId);
			mess.addPayload("senderId", sourceId==null?"":sourceId.toString());
			// The three options travel as the strings "true" or "false".
			mess.addPayload("isAuthenticated", ""+options.isAuthenticated());
			mess.addPayload("isKeepMessages", ""+options.isKeepMessages());
			mess.addPayload("isForceNewTunnel", ""+options.isForceNewTunnel());
			NetworkMessage resp=sendRequest(mess);
			if((resp == null)||(resp.getMsgType().equals("MsgTypeException"))){
				return -5;
			}

			// This parse is not guarded, so a non-numeric payload throws NumberFormatException to
			// the caller.
			int returnCode=Integer.parseInt(resp.getPayload(0));
			if(returnCode<0){ //0 is OK
				return -5;		 		
			}
			// Set before the thread starts, so the loop condition already holds when run() begins.
			isReceiverStarted=true; 
			
			// a new thread for each start, as a thread runs only once
			receiverThread=new Thread(this);
			receiverThread.start();
			
			return returnCode;
	}


	private String newMsgId() {
		// Post-increment, so the ids run REQID_0, REQID_1 and so on.
		return "REQID_"+reqId++;
	}

	@Override
	public int sendData(DataBuffer message){
		// sender exists only after a successful startSender.
		if(sender == null) return -5;
		try{
			sender.sendData(message);
			return 0;
		}catch(ConnectionFailedException e){
			return -5;
		}
	}

	@Override
	public void terminate(){
		// The receiver is stopped before the sender, each only if its flag is set.
		if(isReceiverStarted) stopReceiver();
		if(isSenderStarted) stopSender();

		return;
	}

	@Override
	public boolean isDuplex() {
		// As a simplex plugin it has no sync exchange; both sync methods always throw.
		return false;
	}

	@Override
	public DataBuffer sendSyncRequest(DataBuffer msg)
			throws ConnectionFailedException {
		throw new ConnectionFailedException("Sync message over simplex connection!");
	}

	@Override
	public int sendSyncResponse(DataBuffer msg,int tag) throws ConnectionFailedException {
		throw new ConnectionFailedException("Sync message over simplex connection!");
	}

	@Override
	public boolean isBlocking() {
		return true;
	}

	@Override
	public boolean isMulticast() {
		return true;
	}


	/**
	 * Opens conn, writes the whole request, closes the output, then reads the response to end of
	 * stream in 1024-byte blocks. Any exception closes conn and yields null. Locking on conn makes
	 * requests on the same connection run one at a time.
	 */
	private byte[] sendRequest(byte[] request, CommonHttpInterface conn){
		synchronized(conn){
			try{
				conn.open(proxyUrl);
				OutputStream os;
				os=conn.getOs();
				os.write(request);
				os.close();
				//get response
				InputStream is=conn.getIs();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n = -1;
				while ((n = is.read(buf)) >= 0) {
					baos.write(buf, 0, n);
				}
				is.close();
				return baos.toByteArray();
			}catch(Exception e){
				if(conn!=null) try{
					conn.close();
				}catch(IOException e2){}
				return null;
			}
		}
	}



	/**
	 * Asks AuthenticationManager for the session tied to sessionKey, which here is the proxy url;
	 * a null result is logged and returned as is.
	 */
	private static String getCurrentSessionId(String sessionKey) throws ConnectionFailedException{
		String newSession=AuthenticationManager.getInstance().getSessionID(sessionKey, new NetworkMessageBin());
		if(newSession==null){
			if(Log.DEBUG_MODE) LOG.warn("cannot create new session for "+sessionKey);
		}
		return newSession;
	}

	/**
	 * Synchronized so the receiver thread and callers share one fetch; a non-empty id is reused by
	 * every later call.
	 */
	public synchronized String getSessionId() throws Exception{
		if(sessionId.length()==0) sessionId = getCurrentSessionId(proxyUrl);
		return sessionId;
	}

	public NetworkMessage sendRequest(NetworkMessage mess){
		return sendRequest(mess, httpConnection);
	}

	/**
	 * Turns both a null transport result and an undecodable response into an exception reply, so
	 * callers only need to test the message type.
	 */
	public  NetworkMessage sendRequest(NetworkMessage mess, CommonHttpInterface conn){
		byte[] respData=sendRequest(mess.encode(), conn);
		if(respData==null){
			return createMsgExpForRequestMsg(mess);
		}
		NetworkMessage resp= getNetworkMessageInstance();
		if(resp.decode(respData)) return resp;
		return createMsgExpForRequestMsg(mess);
	}


	/**
	 * Needs a started sender. It registers the receiver's url with the proxy under the sender's
	 * connection id and returns the proxy's code from payload 0, or -5 on failure.
	 */
	@Override
	public int addMulticastReceiver(ResolvInfo receiver,
			CommunicationOptions options) {
	
		if(!isSenderStarted) return -5;
		if(connection==null)return -5;
		
		String sessionId;
		try {
			sessionId = getSessionId();
		} catch (Exception e1) {
			if(Log.DEBUG_MODE) LOG.warn("Null sessionId");
			return -5;
		}

		NetworkMessage mess=getNetworkMessageInstance();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("AddReceiverSt");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("proxyConnectionId", sender.getProxyConnectionId());
		mess.addPayload("sourceId", connection.getSourceId().toString());
		mess.addPayload("destinationId", receiver.getIbiurlStr());
		
		NetworkMessage resp=sendRequest(mess);
		if((resp == null)||(resp.getMsgType().equals("MsgTypeException"))){
			if(Log.DEBUG_MODE) LOG.warn("Client start response fail: "+resp);
			return -5;
		}
		int statusCode=-5;
		try {
			statusCode = Integer.parseInt(resp.getPayload(0));
			
		} catch( NumberFormatException e ) { 
			if(Log.DEBUG_MODE) LOG.warn("Client start exception: "+e.getMessage());
			return -5;
		}
		
		return statusCode;
	}
	
	/**
	 * Clears the flag and ends the data upload before sending CloseConnection. Returns the proxy's
	 * code, or -5 if there is no session, the request fails or the reply is not numeric.
	 */
	private int stopSender() {
		isSenderStarted=false;
		sender.terminate();
		int statusCode=0;
		String sessionId;
		try {
			sessionId = getSessionId();
		} catch (Exception e) {
			if(Log.DEBUG_MODE) LOG.warn("Null sessionId");
			return -5;
		}

		NetworkMessage mess=getNetworkMessageInstance();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("CloseConnection");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("proxyConnectionId", ""+proxyConnectionId);
		NetworkMessage resp=sendRequest(mess);
		if((resp == null)||(resp.getMsgType().equals("MsgTypeException"))){
			return -5;
		}
		try {
			statusCode=Integer.parseInt(resp.getPayload(0));
			
		}catch(Exception e){
			statusCode=-5;
		}
		return statusCode;
	}

	private int stopReceiver() {
		// Clearing the flag and then interrupting lets the receiver leave its loops at the next
		// check instead of reopening.
		isReceiverStarted=false;
		try {
			receiverThread.interrupt();
		} catch (Exception e) {
		}
		String sessionId;
		CommonHttpInterface auxhttpConnection;
		try {
			sessionId = getSessionId();
			auxhttpConnection=null;
		} catch (Exception e2) {
			if(Log.DEBUG_MODE) LOG.warn("Null sessionId");
			return -5;
		}
		try{
			// A fresh connection is used because the receiver thread may still hold the lock on
			// httpConnection during a blocking read.
			auxhttpConnection=(CommonHttpInterface)Class.forName("org.sysavex.communication.proxy.CommonHttp").newInstance();
		}catch(Exception e){
			return -5;
		}
		
		String receiverId = sourceId==null?"":sourceId.toString();		
		NetworkMessage mess=getNetworkMessageInstance();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("StopReceiver");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("sourceId", receiverId);
		// Asks the proxy not to keep queued messages for this receiver.
		mess.addPayload("keepMsg", "false");
		NetworkMessage resp=sendRequest(mess,auxhttpConnection);
		
		try {
			// Closed whatever the outcome, since it serves only this one request.
			auxhttpConnection.close();
		} catch (IOException e1) {
		}
		
		if((resp == null)||(resp.getMsgType().equals("MsgTypeException"))){
			return -5;
		}
		try{
			return Integer.parseInt(resp.getPayload(0));
		}catch(NumberFormatException e){
			return -5;
		}

	}

	/**
	 * Returns 0 without contacting the proxy.
	 */
	@Override
	public int addMulticastReceivers(ResolvInfo[] receiver,
			CommunicationOptions options) {
		// Not implemented
		return 0;
	}

	@Override
	public int addUnicastReceiver(ResolvInfo receiver,
			CommunicationOptions options) {
		// Not implemented
		return 0;
	}

	@Override
	public int addUnicastReceivers(ResolvInfo[] receiver,
			CommunicationOptions options) {
		// Not implemented
		return 0;
	}

	/**
	 * Builds an exception reply in the same format as the request, copying its operation and id,
	 * with one unnamed payload describing the closed connection.
	 */
	public NetworkMessage createMsgExpForRequestMsg(NetworkMessage msg){
		NetworkMessage exMsg;
		if(msg instanceof NetworkMessageBin){
			exMsg = new NetworkMessageBin();
		}else{
			exMsg = new NetworkMessageXml();
		}
		exMsg.setMsgType("MsgTypeException");
		exMsg.setMsgOperation(msg.getMsgOperation());
		exMsg.setMsgId(msg.getMsgId());
		exMsg.addPayload(null, "Proxy connection closed");
		return exMsg;
	}
}
