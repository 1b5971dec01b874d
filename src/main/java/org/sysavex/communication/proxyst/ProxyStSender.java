/*
 * Uploads stream data to the proxy over a chunked HTTP request that stays open while sends keep
 * coming. If more than SEND_CONNECTION_TIMEOUT_MILLIS have passed since the last send, sendData
 * ends the old request and opens a new one. Each new request begins with an encoded SendDataSt
 * header carrying the session and proxy connection id, and each data buffer after it is written
 * size-prefixed. A failure drops the connection and calls sendData again, up to MAX_RETRY retries,
 * then throws ConnectionFailedException.
 */
package org.sysavex.communication.proxyst;

import java.io.IOException;
import java.io.OutputStream;

import org.sysavex.communication.proxy.CommonHttpInterface;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.Methods;

/**
 * Sender in Proxy Streaming communication plugin. Used to send unidirectional streams.
 * It's called by ProxyStManager.
 * 
 *
 */
public class ProxyStSender {
	private static IbiLoggerInterface LOG=Log.getLog(ProxyStSender.class.getName());

	/**
	 * Idle limit: with the last send at time t, a send at t+2500 starts a new request while one at
	 * t+1500 reuses the open one.
	 */
	private static final int SEND_CONNECTION_TIMEOUT_MILLIS=2000;
	/**
	 * retry is shared across calls and reset after every successful write; the attempt made once
	 * it reaches 5 throws, so one send gets at most six attempts.
	 */
	private static final int MAX_RETRY=5;

	/**
	 * Starting at 0, the first call always counts as idle, but terminate does nothing then because
	 * no connection exists.
	 */
	private long lastSend=0;
	private int retry;
	private String proxyUrl;
	private String sessionId;
	private int reqId;
	private String proxyConnectionId;
	private CommonHttpInterface httpConnection;
	private OutputStream os=null;

	/**
	 * Only stores the values; no connection is opened until the first sendData.
	 */
	public ProxyStSender(String proxyUrl, String sessionId, String proxyConnectionId) throws ConnectionFailedException{
		this.proxyUrl=proxyUrl;
		this.sessionId=sessionId;
		this.proxyConnectionId=proxyConnectionId;
	}

	public void sendData(DataBuffer data) throws ConnectionFailedException{

		//Renew connection when idle longer than SEND_CONNECTION_TIMEOUT_MILLIS, ending the old upload
		if(lastSend + SEND_CONNECTION_TIMEOUT_MILLIS < System.currentTimeMillis()) {
			terminate();
			if(Log.DEBUG_MODE) LOG.debug("Streaming sender connection refreshed!");
		}
		// Updated before connecting, so a recursive retry does not see the connection as idle
		// again.
		lastSend=System.currentTimeMillis();

		if(httpConnection == null) {
			try {
				httpConnection=(CommonHttpInterface)Class.forName("org.sysavex.communication.proxy.CommonHttp").newInstance();

				httpConnection.setRequestProperty("Content-Type",	"application/octet-stream");
				httpConnection.setRequestProperty("Pragma","no-cache");
				// Chunked encoding lets the request body stay open across many sends.
				httpConnection.setRequestProperty("Transfer-Encoding","chunked");
				httpConnection.setRequestProperty("Connection", "keep-alive");
				httpConnection.setChunkEncoding();
				httpConnection.open(proxyUrl);

				os = httpConnection.getOs();

				NetworkMessage reqMess=ProxyStManager.getNetworkMessageInstance();
				reqMess.setMsgId(newMsgId());
				reqMess.setMsgOperation("SendDataSt");
				reqMess.setMsgType("MsgTypeRequest");
				reqMess.addPayload("sessionID", sessionId);
				reqMess.addPayload("proxyConnectionID",proxyConnectionId);

				// The header goes out once per request; every buffer written after it belongs to
				// it.
				os.write(reqMess.encode());
				os.flush();

				retry=0;	//reset retry counter
			}catch(Exception e) {
				if(Log.DEBUG_MODE) LOG.debug("Could not send data, retry: "+retry);
				if(retry >= MAX_RETRY)throw new ConnectionFailedException("Could not send data to proxy: "+proxyUrl);
				retry++;
				httpConnection=null;
				// With httpConnection set to null, the recursive call opens a new connection.
				sendData(data);
				return;
			}
		}

		// Locking on the connection keeps terminate from closing it during a write.
		synchronized(httpConnection) {
			try {
				Methods.writeMessageWithSize(os,data);
				os.flush();

				retry=0;	//reset retry counter
			}catch(Exception e) {
				if(Log.DEBUG_MODE) LOG.debug("Could not send data, retry: "+retry);
				if(retry >= MAX_RETRY)throw new ConnectionFailedException("Could not send data to proxy: "+proxyUrl);
				retry++;
				httpConnection=null;
				sendData(data);
				return;
			}
		}
	}

	private String newMsgId() {
		return "REQID_"+reqId++;
	}

	public String getProxyConnectionId() {
		return proxyConnectionId;		
	}

	/**
	 * Does nothing before the first send. Otherwise it closes the request body, for which the
	 * chunked stream writes the terminating empty chunk itself, then closes the connection.
	 */
	public void terminate() {
		if(httpConnection == null)return;

		synchronized(httpConnection) {
			try {
				os.close();

				httpConnection.close();
				httpConnection=null;
			}catch (IOException e) {
			}finally {
				// The finally block clears the field even when closing throws.
				httpConnection=null;
			}
		}
	}


}
