/*
 * Sends resource operations to a remote repository and converts the replies. Each public operation
 * gets a session id from AuthenticationManager for the current servletURL and builds an XML
 * NetworkMessage with a fresh request id, an operation name and payload entries. It sends the
 * message through the inherited sendRequest and turns the reply into a Vector, a String or a
 * boolean. A reply is used only when sendRequest returns true and its type is not
 * MsgTypeException; otherwise an IOException is thrown. The target address is set by the
 * superclass constructor and replaced by setRemoteRepository.
 */
package org.sysavex.sdp.net;

import java.io.IOException;
import java.util.Vector;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.manager.DiscoverNetworkInterface;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.ServletConnection;

public class NetDiscoveryServlet extends ServletConnection
                                 implements DiscoverNetworkInterface{
	
	private static final IbiLoggerInterface LOG = Log.getLog(NetDiscoveryServlet.class.getName());
	/**
	 * Static, so every instance draws ids from the same counter and ids keep rising across
	 * instances.
	 */
	private static int reqId=0;
	
    public NetDiscoveryServlet() throws IOException{
        super(null);
    }

    public void init() {
    }

    
    private String newMsgId(){
	    	// Post-increment: the first call yields "REQID_0", the next "REQID_1".
	    	return "REQID_" + (reqId++);
    }
    
    // discover all resources matching request
    public Vector discoverResource(String storeID, ResourceDescription request, int timeout) throws IOException{
    	// A null request returns an empty Vector without contacting the repository or fetching a
    	// session.
    	if(request == null)
    		return new Vector();
    	ResourceDescription[] requests = new ResourceDescription[1];
	    	requests[0] = request;
	    	return discoverResource(storeID,requests, timeout);
    }
    
    // discover all resources matching request
    public Vector discoverResource(String storeID, ResourceDescription[] requests, int timeout) throws IOException{
    	String sessionId;
    	try{
    		// A ConnectionFailedException is rethrown as an IOException, so callers only have to
    		// handle the IOException this method declares.
    		sessionId = getCurrentSessionId();
    	} catch(ConnectionFailedException e) {
    		throw new IOException("unable to connect to repository (address, network, credential)");
    	}
	    	NetworkMessage mess = new NetworkMessageXml();
    	mess.setMsgId(newMsgId());
	    	mess.setMsgOperation("Discover");
	    	mess.setMsgType("MsgTypeRequest");
	    	mess.addPayload("sessionId",sessionId);
	    	mess.addPayload("storeID",storeID);
	    	// Each description is serialized to XML and added as an unnamed payload after the
	    	// sessionId and storeID entries, so two requests produce four payload entries in
	    	// total.
	    	for(int i=0;i<requests.length;i++){
		    	StringBuffer xmlAsString = new StringBuffer();
		    	DiscoveryUtils.toXmlString(requests[i], xmlAsString);
		    	String descrStr = xmlAsString.toString();
		    	mess.addPayload(null,descrStr);
	    	}
	    	NetworkMessage resp = new NetworkMessageXml();
    	boolean ok = sendRequest(mess,resp);
    	if((ok == true) && (resp != null) && (!resp.getMsgType().equals("MsgTypeException"))){
    		Vector resVec = new Vector();
    		// Each response payload is parsed as one resource description. If any payload fails to
    		// parse, the whole call throws and the entries already parsed are discarded.
    		for(int x=0;x<resp.getParameterCount();x++){
	    			ResourceDescription resultEntry = new ResourceDescription();
	    			ok = DiscoveryUtils.loadFromXML(resultEntry, resp.getPayload(x));
	    			if(ok == false)
	    				throw new IOException("Invalid data for XML parsing");
    			resVec.addElement(resultEntry);
    		}
    		return resVec;
    	}else{
    		throw new IOException("error when accessing repository");
    	}
    }

    private String getCurrentSessionId() throws ConnectionFailedException{
    	// The session id is looked up on every request using servletURL as it is at that moment,
    	// so a call to setRemoteRepository takes effect on the next request.
    	return AuthenticationManager.getInstance().getSessionID(servletURL, new NetworkMessageXml());
    }
    
    /**
     * minResults is ignored; the call behaves exactly like the overload without it, and so does
     * the array version below.
     */
    public Vector discoverResource(String storeID, ResourceDescription request, int minResults, int timeout) throws IOException{
    		return this.discoverResource(storeID,request,timeout);
    }
    
    public Vector discoverResource(String storeID, ResourceDescription[] requests, int minResults, int timeout) throws IOException{
    		return this.discoverResource(storeID,requests,timeout);
    }
    

    public String registerResource(String storeID, ResourceDescription res, int timeout, boolean checkVersion) throws IOException{
    	String sessionId;
    	try{
    		sessionId = getCurrentSessionId();
    	} catch(ConnectionFailedException e) {
    		throw new IOException("unable to connect to repository (address, network, credential)");
    	}
	    	StringBuffer xmlAsString = new StringBuffer();
	    	DiscoveryUtils.toXmlString(res, xmlAsString);
	    	String descrStr = xmlAsString.toString();

	    	NetworkMessage mess = new NetworkMessageXml();
	    	mess.setMsgId(newMsgId());
	    	mess.setMsgOperation("Register");
	    	mess.setMsgType("MsgTypeRequest");
	    	mess.addPayload("sessionId",sessionId);
	    	mess.addPayload("descrStr",descrStr);
	    	// The timeout is sent as decimal text, for example 5000 becomes "5000".
	    	mess.addPayload("timeout", (""+timeout));
	
	    	// The flag travels as the literal string "true" or "false".
	    	mess.addPayload("checkVersion", (checkVersion)?"true":"false");
	    	mess.addPayload("storeID", storeID);
	    	
	    	NetworkMessage resp = new NetworkMessageXml();
    	boolean ok = sendRequest(mess,resp);
    	if((ok == true) && (resp != null) && (!resp.getMsgType().equals("MsgTypeException"))){
	    		// Exactly one payload is accepted, and it is returned unchanged; zero or several
	    		// payloads count as an invalid response.
	    		if(resp.getParameterCount() != 1)
	    			throw new IOException("Invalid response");
	    		return resp.getPayload(0);
    	}else{
    		throw new IOException("error when accessing repository");
    	}
    }

    /**
     * Empty; there is nothing for this class to release.
     */
    public void terminate()
    {
    }

	public void unregisterAll(String storeID) throws IOException {
		String sessionId;
	    	try{
	    		sessionId = getCurrentSessionId();
	    	} catch(ConnectionFailedException e) {
	    		throw new IOException("unable to connect to repository (address, network, credential)");
	    	}
	    	NetworkMessage mess = new NetworkMessageXml();
	    	mess.setMsgId(newMsgId());
	    	mess.setMsgOperation("UnregisterOwner");
	    	mess.setMsgType("MsgTypeRequest");
	    	mess.addPayload("sessionId",sessionId);
	    	mess.addPayload("storeID",storeID);
	    	NetworkMessage resp = new NetworkMessageXml();
	    	boolean ok = sendRequest(mess,resp);
	    	// Success is judged by the message type alone; no payload is read from the reply.
	    	if((ok == true) && (resp != null) && (!resp.getMsgType().equals("MsgTypeException")))
	    		return;
		else{
			throw new IOException("error when accessing repository");
		}
	}

	public boolean unregisterResource(String storeID, String uid) throws IOException {
		String sessionId;
	    	try{
	    		sessionId = getCurrentSessionId();
	    	} catch(ConnectionFailedException e) {
	    		throw new IOException("unable to connect to repository (address, network, credential)");
	    	}
		NetworkMessage mess = new NetworkMessageXml();
	    	mess.setMsgId(newMsgId());
	    	mess.setMsgOperation("UnregisterSingle");
	    	mess.setMsgType("MsgTypeRequest");
	    	mess.addPayload("sessionId",sessionId);
	    	mess.addPayload("uid",uid);
	    	mess.addPayload("storeID",storeID);
	    	NetworkMessage resp = new NetworkMessageXml();
	    	boolean ok = sendRequest(mess,resp);
	    	if((ok == true) && (resp != null) && (!resp.getMsgType().equals("MsgTypeException"))){
    			if(resp.getParameterCount() != 1)
	    			throw new IOException("Invalid response");
	    		String str = resp.getPayload(0);
	    		// Only the exact text "true" yields true; any other payload, such as "TRUE" or
	    		// "false", yields false.
	    		if(str.equals(Boolean.TRUE.toString()))
	    			return true;
	    		return false;
	    	}
		else{
			throw new IOException("error when accessing repository");
		}
	}

	public void setRemoteRepository(String repositoryAddress) throws IOException {
		// Only the address is stored; no connection is made until the next request.
		servletURL = repositoryAddress;
	}
}
