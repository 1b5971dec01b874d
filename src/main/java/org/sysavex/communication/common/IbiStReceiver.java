/*
 * Opens a receiver connection through the communication manager as soon as the object is built.
 * Incoming binary messages of type "MsgTypeRequest" are passed to the ReceiverListener, and all
 * other types are dropped. The anonymous callback also watches plugin status. When the last plugin
 * interface of the connection fails, it stops the receiver and reports the code to the listener.
 * start() and stop() are synchronized and guarded by isStarted, so start() on a running receiver
 * returns true and stop() on a stopped one returns 0.
 */
package org.sysavex.communication.common;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageBin;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * IbiStReceiver is the class that implements a receiver that doesn't block on StartXX calls.
 */
public class IbiStReceiver extends IbiReceiver {
	
	/** The connection locally maintained. */
	private Connection conn;
	/** The reusable message. */
	NetworkMessage reusableMessage;
	/** The logger instance. */
    protected static final IbiLoggerInterface LOG = Log.getLog(IbiStReceiver.class.getName());
    
    /** 
     * Constructor. 
     * @param listener the listener to receive messages
     * @param localService IBIURL of the local interface 
     * @param proxyAddress IP address of the gateway if IP protocol
     * @param options the CommunicationOptions
     */
    public IbiStReceiver(ReceiverListener listener, IBIURL localService, 
    		String proxyAddress, CommunicationOptions options) throws ConnectionFailedException {
    	
    	this.options = options;
    	this.localService = localService;
    	recListener = listener;
    	this.proxyAddress = proxyAddress;
    	callback = new MessageCallback() {
    		@Override
    		public void receivedMessage(int connectionId, int tag, DataBuffer msg) {
    			// Each incoming buffer is decoded into a fresh NetworkMessageBin, not
    			// reusableMessage. A non-numeric message id makes Integer.parseInt throw out of
    			// the callback.
    			NetworkMessage encMsg = new NetworkMessageBin();
    			encMsg.decode(msg);
    			if (encMsg.getMsgType().equals("MsgTypeRequest"))
    				recListener.receivedMessageData(IbiStReceiver.this, encMsg.getSenderId(), Integer.parseInt(encMsg.getMsgId()), encMsg.getPayloadRawDb(0));
    		}
    		
    		@Override
    		public synchronized void connectionStatus(int connectionId, int statusCode, PluginInterface plugin) {
    			// Status events that arrive before start() sets isStarted, or after stop() clears
    			// it, are ignored.
    			if (!isStarted)
    				return;
    			
    			if (statusCode == 0) {
    				// nothing for now...
    			}
    			else {
					// Only the listed failing plugin is removed. The receiver stops and the
					// listener hears the code only when the list becomes empty, so one failure
					// among several interfaces keeps reception running.
					if (conn.getPlginInterfacesArray().contains(plugin)) {
						conn.getPlginInterfacesArray().removeElement(plugin);
						if (conn.getPlginInterfacesArray().size() == 0) {
							IbiStReceiver.this.stop();
                            recListener.connectionStatus(IbiStReceiver.this, statusCode);
						}
					}
    			} 
    		}
    	};
    	// createMessage() returns this one instance on every call, so its callers share it.
    	reusableMessage = new NetworkMessageBin();
    	// start() returns false when the manager throws or gives a null connection, and the
    	// constructor turns that into ConnectionFailedException.
    	boolean result = start();
    	if (!result) {
    		throw new ConnectionFailedException("Could not start " + this.getClass().getName());
    	}
    }
    
    protected NetworkMessage createMessage() {
    	return reusableMessage;
    }
    
	/** @see org.sysavex.communication.common.IbiReceiver#start() */
    @Override
    public synchronized boolean start() {
    	try {
    		if (isStarted) {
    			return true;
    		}
            CommunicationManagerImpl comMgr = CommunicationManagerImpl.getInstance();
            conn = comMgr.openNewReceiverConnection(callback, localService, proxyAddress, options); 
            if (conn != null) isStarted = true;
			return isStarted;
    	} 
    	catch(Exception e) {
            if(Log.DEBUG_MODE) LOG.fatal(e.getMessage());
            return false;
        }
    }

	/** @see org.sysavex.communication.common.IbiReceiver#stop() */
	@Override
	public synchronized int stop() {
		try {
    		if (!isStarted) {
                return 0;
            }
            CommunicationManagerImpl commMgr = CommunicationManagerImpl.getInstance();
            int returnStatus = commMgr.closeReceiverConnection(conn);
            // isStarted is cleared only after a successful close. On RuntimeFailureException it
            // stays true, so a later stop() tries again.
            isStarted = false;
            return returnStatus;
    	} 
        catch(RuntimeFailureException e) {
            return -5;
        }
	}
}
