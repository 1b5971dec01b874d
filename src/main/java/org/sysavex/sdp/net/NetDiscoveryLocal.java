/*
 * Runs local-network service discovery over two UDP channels at once: a multicast group socket and
 * a broadcast socket, each read by its own thread that init starts. The public methods build XML
 * NetworkMessages (Discover, Register, UnregisterOwner, UnregisterSingle) whose payloads are read
 * back by position, and sendDiscoveryMessage pushes each one out on both channels. Each reader
 * rebuilds fragmented datagrams through Fragment and drops ids already recorded in the shared
 * msgIds. It ignores messages carrying this instance's interfaceId, and sends requests to a store
 * from DiscoveryManagerImpl, falling back to "UserStore". Discovery callers block on the
 * requestResponse monitor until a timeout, or until a reader thread has collected the minimum
 * number of answers and wakes them.
 */
package org.sysavex.sdp.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.netinfo.NetAddressInterface;
import org.sysavex.communication.netinfo.NetInfoManager;
import org.sysavex.communication.netinfo.NetInfoManagerImpl;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.manager.DiscoverNetworkInterface;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;
import org.sysavex.sdp.manager.DiscoveryStoreInterface;
import org.sysavex.sdp.manager.Fragment;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * local discovery network wrapper  : multicast and broadcast local networking 
 *
 */
public class NetDiscoveryLocal implements DiscoverNetworkInterface {

	private static final IbiLoggerInterface LOG = Log.getLog(NetDiscoveryLocal.class.getName());
	/**
	 * Both flags are read only by MulticastReader.sendDiscoveryResponse, to decide which channels
	 * carry a discovery answer.
	 */
	private static final boolean ACTIVATE_BROADCAST = true;		
	private static final boolean ACTIVATE_MULTICAST = true;

	/**
	 * Static, so every instance in the JVM draws from one counter; newMsgId turns it into ids such
	 * as "REQID_1", then "REQID_2".
	 */
	private static int reqId =1;	

	private BroadcastReader breader=null;
	private Thread bthread;
	private MulticastReader mreader = null;
	private Thread mthread;

	/**
	 * True while a discovery is in progress; the readers' processResponse accepts answers only
	 * while it is true and the message id equals idResponse.
	 */
	private boolean waitResponse; //per target req
	private String idResponse;
	private boolean isInit ;
	/**
	 * Holds the answers for the current discovery and doubles as the wait/notify monitor;
	 * sendDiscoveryRequest swaps in a fresh list for each request, so answers to an earlier id
	 * never mix in.
	 */
	private List/*<resourceDescription>*/ requestResponse;
	/**
	 * Sent as the sender id of every outgoing message, so each reader can recognise and skip
	 * datagrams this instance sent itself.
	 */
	private String interfaceId ; 
	/**
	 * Shared by both readers: the id of every fully reassembled message is added here, so a
	 * message completed a second time, on either channel, is discarded.
	 */
	private Vector /*<Integer>*/ msgIds = new Vector(); 
	/**
	 * -1 means no minimum; processResponse sets it to 0 once the minimum is reached, so later
	 * answers neither notify again nor keep the waiter looping.
	 */
	private int minRequestedResponse;
	private boolean minRequestedSet;
	/**
	 * Sent as the owner of registrations and as the owner whose resources unregisterAll removes;
	 * init overwrites it.
	 */
	private String userLogin = "";
	private String userPassword = "";
	private static final int SHORT_PAUSE_MS = 10;
	private static final int MILLIS_PER_SECOND = 1000;
	/**
	 * Receive buffer size for the multicast channel, which matches the largest length a UDP
	 * datagram can declare.
	 */
	private static final int MAX_DATAGRAM_SIZE = 65535;
	private static final int SOCKET_BUFFER_SIZE = 65536;
	private static final int CONST115 = 115;
    /**
     * Converts dotted addresses to and from int for the broadcast fragments' sender field; it
     * stays null when the reflective load below fails.
     */
    private NetAddressInterface netAddress;

    // network beacons received last nb of minutes stored on peers table 
    private static final int PEER_TTL_SECONDS = 5* 60 ;

	public NetDiscoveryLocal () {
		requestResponse = new ArrayList () ;
		minRequestedSet = false;
		minRequestedResponse = 0;
		// A millisecond timestamp, distinct between instances created at different instants.
		interfaceId = ""+System.currentTimeMillis();
		isInit = false;
	    try{
	    	// Any failure here is only printed, so construction still succeeds with netAddress
	    	// left null.
	    	netAddress = (NetAddressInterface)Class.forName("org.sysavex.communication.common.NetAddress").newInstance();
	    }catch(Exception e){
	    	e.printStackTrace();
	    }	    
	}

	private String newMsgId () {
		return "REQID_"+(reqId++);
	}

	// called to start listening socket
	@Override
	public void init () {
		// Takes the login at init time; a null login falls back to a fixed application name so
		// Register payloads always carry a user id.
		userLogin = AuthenticationManager.getInstance().getCurrentUserLogin();
		if (userLogin == null) userLogin = "SysavexAPP";
		// Each reader is built separately, so a failure on one channel still leaves the other
		// channel running; a failed reader is left null and skipped by every send.
		try {			
			breader = new BroadcastReader();			
		} catch (Exception e) {
			if (Log.DEBUG_MODE) LOG.error("failed to start broadcast reader");
			breader = null;
		}
		try {
			mreader = new MulticastReader();			
		} catch (Exception e) {
			if (Log.DEBUG_MODE) LOG.error("failed to start multicast reader");
			mreader = null;
		}
		if (breader != null){
			bthread = new Thread(breader);
			bthread.start();
		}
		if (mreader != null){
			mthread = new Thread(mreader);
			mthread.start();
		}
		// Set even when both readers failed, in which case sends reach no socket.
		isInit = true;
		if (Log.DEBUG_MODE) LOG.debug("init NetDiscoveryLocal");
	}

	@Override
	public Vector discoverResource (String storeID,ResourceDescription request, int timeout) throws IOException {
		if (request == null) return new Vector();
		// With minRequestedSet false, getRequestResponse ignores the count and waits out the full
		// timeout.
		minRequestedResponse = -1; // no min res to wait
		minRequestedSet = false;
		ResourceDescription[]requests = new ResourceDescription[1];
		requests[0] = request;
		if (Log.DEBUG_MODE) LOG.trace(" - discover with min res to wait "+minRequestedResponse);
		return commonDiscoverResource(storeID,requests,timeout);
	}
	
	@Override
	public Vector discoverResource (String storeID,ResourceDescription[] requests, int timeout) throws IOException {
		// Same no-minimum mode as the single-resource form; requests is passed on without a null
		// or empty check.
		minRequestedResponse = -1; // no min res to wait
		minRequestedSet = false;
		return commonDiscoverResource(storeID,requests,timeout);
	}

	@Override
	public Vector discoverResource (String storeID,ResourceDescription request, int minResults, int timeout) throws IOException {
		if (request == null) return new Vector();
		// Example: minResults 3 and timeout 5 return as soon as a third answer arrives, or after 5
		// seconds with whatever was collected.
		minRequestedResponse = minResults;
		minRequestedSet = true;
		ResourceDescription[]requests = new ResourceDescription[1];
		requests[0] = request;
		if (Log.DEBUG_MODE) LOG.trace(" - discover with min res to wait "+minRequestedResponse);
		return commonDiscoverResource(storeID,requests,timeout);
	}

	@Override
	public Vector discoverResource (String storeID,ResourceDescription[] requests, int minResults, int timeout) throws IOException {
		if (requests == null || requests.length == 0) return new Vector();
		minRequestedResponse = minResults;
		minRequestedSet = true;
		return commonDiscoverResource(storeID,requests,timeout);
	}

	@Override
	public String registerResource (String storeID,ResourceDescription res, int timeout, boolean checkVersion) throws IOException {
		// Fire and forget: the send result is not checked and the UID is returned even if nothing
		// went out.
		sendServiceNotification(storeID,res,timeout,checkVersion);
		if (Log.DEBUG_MODE) LOG.debug(" - registered Resource "+res.getUID());
		return res.getUID();
	}
	
	@Override
	public void unregisterAll (String storeID) throws IOException {
		// Peers receiving this remove every resource whose owner matches the current userLogin, in
		// the store named by storeID.
		sendUnregisterNotification(storeID,"UnregisterOwner","userId",userLogin);
	}

	@Override
	public boolean unregisterResource(String storeID,String uid) throws IOException {
		// The return value only reflects the local send; it does not show that any peer held or
		// removed the resource.
		return sendUnregisterNotification(storeID,"UnregisterSingle","uid",uid);
	}

	public void setAuthenticationLoginPassword (String login, String password) {
		userLogin = login;
		userPassword = password;
	}

	@Override
	public void setRemoteRepository(String repositoryAddress) throws IOException{
		if (Log.DEBUG_MODE) LOG.warn("setRemoteRegistry not required for net local");
	}

	@Override
	public void terminate () {
		if (Log.DEBUG_MODE) LOG.warn("terminate local net discovery");
		// The socket is closed before the thread is interrupted: closing unblocks the pending
		// receive, and the cleared run flag then ends the loop.
		if (mreader != null) {
			if (Log.DEBUG_MODE) LOG.warn("terminate multcast reader");
			mreader.terminate();
			mreader = null;
			if (mthread != null){
				mthread.interrupt();
				mthread = null;
			}			
		}
		if (breader != null) {
			if (Log.DEBUG_MODE) LOG.warn("terminate broadcast reader");
			breader.terminate();
			breader = null;
			if (bthread != null){
				bthread.interrupt();
				bthread = null;
			}			
		}
	}


	private Vector commonDiscoverResource (String storeID,ResourceDescription[]requests, int timeout) {
		Vector res = new Vector();
		// Locking on this serialises discoveries, because idResponse, waitResponse and
		// requestResponse describe only one outstanding request at a time.
		synchronized (this) {
			if (Log.DEBUG_MODE) LOG.debug(" - send discovery request");
			waitResponse = true;
			boolean ok = sendDiscoveryRequest(storeID,requests,timeout);
			if (!ok) {
				if (Log.DEBUG_MODE) LOG.error(" - send error");
				// An empty result also comes back when the request could not be encoded, which is
				// the only way sendDiscoveryMessage returns false.
				return res; 
			}
			getRequestResponse(res, timeout);
			return res;
		}
	}

	/**
	 * Blocks the caller until the timeout or the minimum count, then copies what arrived into
	 * finalResult. Example: timeout 2 gives a 2000 ms budget; if processResponse notifies after
	 * 700 ms with the minimum reached, the loop condition fails and it exits at once. Without a
	 * minimum, each wake-up only re-waits for the remaining time, so the full 2000 ms passes. A
	 * timeout of 0 makes wait(0), which waits until notified. An interrupt returns false without
	 * copying anything.
	 */
	private boolean getRequestResponse (Vector finalResult, int timeout) {
		synchronized (requestResponse) {
			// The wait is skipped when a minimum was requested and enough answers had already
			// arrived before this thread took the lock.
			if (!minRequestedSet || requestResponse.size()<minRequestedResponse) {
				long startTime = System.currentTimeMillis();
				long targetTime = timeout * MILLIS_PER_SECOND;
				long endTime = startTime;
				do {
					try {
						// waits what is left of the timeout; processResponse wakes it once the minimum is reached
						requestResponse.wait(targetTime-(endTime-startTime));
					} catch (InterruptedException e) {
						return false;
					}
					endTime = System.currentTimeMillis();
				} while ((endTime-startTime) < targetTime && (!minRequestedSet || requestResponse.size()<minRequestedResponse));
			}
		}
		synchronized (finalResult) {
			for (int x=0;x<requestResponse.size();x++) { // copy received responses to the final results
				finalResult.add(requestResponse.get(x));
			}
		}
		// Clearing the wait flag and the awaited id makes later answers to this request fall
		// outside processResponse's id check.
		waitResponse = false;
		idResponse = ""; // no msg seq to wait for 
		return true;
	}

	/**
	 * Encodes once and sends the same text on both channels. A reader whose send fails is closed
	 * and replaced by a new reader and thread, but the message is not sent again. The result is
	 * true whenever encoding succeeded, whatever happened on the wire.
	 */
	private boolean sendDiscoveryMessage(NetworkMessage mess) {
		String dataStr;
		try {
			dataStr = new String (mess.encode(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			return false;
		}
		// Exceptions from the multicast path, including a failure building its replacement outside
		// the inner catch, are logged and the broadcast send still runs.
		if (mreader != null) {
			try {
				boolean ok = mreader.sendMessage(dataStr);
				if (!ok) {
					if (Log.DEBUG_MODE) LOG.warn("Error when sending message, restart multicast socket");
					mreader.terminate();
					try{
						mreader = new MulticastReader();
						new Thread(mreader).start();
					}catch (Exception e) {
						mreader = null;
					}						
				}
			}
			catch (Exception e) {
				if (Log.DEBUG_MODE) LOG.error("Error with multicast reader "+e.getMessage());
			}
		}
		if (breader != null){
			boolean ok = breader.sendMessage(dataStr);
			if (!ok) {
				if (Log.DEBUG_MODE) LOG.warn("Error when sending message, restart broadcast socket");
				breader.terminate();
				try {
					breader = new BroadcastReader();
					new Thread(breader).start();
				}catch (Exception e) {
					breader = null;
				}
			}
		}

		return true;
	}

	private boolean sendDiscoveryRequest (String storeID,ResourceDescription[] requests, int timeout) {

		NetworkMessage mess = new NetworkMessageXml();		
		// A new list for each request, so answers still arriving for the previous id cannot land
		// in this one.
		requestResponse =  new ArrayList () ;
		idResponse = newMsgId () ; // starts by "REQID"
		mess.setMsgId(idResponse);
		mess.setMsgOperation("Discover");
		mess.setMsgType("MsgTypeRequest");
		mess.setSenderId(interfaceId);
		//add all parameters in network message
		mess.addPayload("timeout",""+timeout);
		mess.addPayload("storeID",storeID);  // store ID is added on msg
		
		for (ResourceDescription request : requests) {
			if (Log.DEBUG_MODE) LOG.debug(" - send discovery request uid "+request.getUID()+" name "+request.getResName()+" type "+request.getResType());
			StringBuffer xmlAsString = new StringBuffer(); 
			DiscoveryUtils.toXmlString(request,xmlAsString);
			String str = xmlAsString.toString();
			mess.addPayload(null,str);  // one res is one payload
		}
		// send the overall message encoded in xml
		boolean ok = sendDiscoveryMessage(mess);
		if (ok) waitResponse = true;
		else waitResponse = false;
		return ok;
	}

	private boolean sendServiceNotification(String storeID,ResourceDescription notif, int timeout, boolean checkVersion) {
		NetworkMessage mess = new NetworkMessageXml();	
		
		// Payload order 0 resource XML, 1 timeout, 2 userId, 3 checkVersion, 4 storeID matches the
		// indexes read by processRegister and processRegistration, which treat 3 and 4 as
		// optional.
		if (Log.DEBUG_MODE) LOG.debug(" - send service notif idresp "+idResponse+" uid "+notif.getUID()+" name "+notif.getResName()+" type "+notif.getResType());
		mess.setMsgId(newMsgId ()); // starts by "REQID"
		mess.setSenderId(interfaceId);
		mess.setMsgType("MsgTypeRequest");
		mess.setMsgOperation("Register");
		
		String resStr  = DiscoveryUtils.toXmlString(notif);
	
		mess.addPayload("resStr",resStr);
		mess.addPayload("timeout",""+timeout);
		mess.addPayload("userId",userLogin);
		mess.addPayload("checkVersion",checkVersion?"true":"false");
		mess.addPayload("storeID",storeID);	 // store ID is added on msg
	
		// send the overall message encoded in xml
		return sendDiscoveryMessage(mess);
	}	

	// ask the peers to remove the resources of an owner (UnregisterOwner) or one resource (UnregisterSingle)
	private boolean sendUnregisterNotification(String storeID, String operation, String key, String value) {
		// Two payloads: the owner or UID at index 0 and the store id at index 1; processUnregister
		// reads them by position, not by key.
		NetworkMessage mess = new NetworkMessageXml();
		mess.setMsgId(newMsgId ()); // starts by "REQID"
		mess.setSenderId(interfaceId);
		mess.setMsgType("MsgTypeRequest");
		mess.setMsgOperation(operation);
		mess.addPayload(key,value);
		mess.addPayload("storeID",storeID);	 // store ID is added on msg
		return sendDiscoveryMessage(mess);
	}

	// process unregistrations from the network, the store is picked like for registrations
	private void processUnregister (NetworkMessage mess) {
		if (Log.DEBUG_MODE) LOG.trace("SD message "+mess.getMsgOperation()+" from "+mess.getSenderId());
		// With fewer than two payloads the message is dropped, since the store id at index 1 is
		// needed.
		if (mess.getParameterCount()<2) return;
		DiscoveryStoreInterface myStore = (DiscoveryStoreInterface)DiscoveryManagerImpl.getInstance().getStores().get(mess.getPayload(1));
		if (myStore == null) {
			myStore = (DiscoveryStoreInterface)DiscoveryManagerImpl.getInstance().getStores().get("UserStore");
		}
		if (myStore == null){
			if (Log.DEBUG_MODE) LOG.error("Unable to find a store to unregister a resource");
		}else if (mess.getMsgOperation().equals("UnregisterOwner")) {
			myStore.unregisterAllOwner(mess.getPayload(0));
		}else{
			myStore.removeResource(mess.getPayload(0));
		}
	}

	// listen to multicast socket
	public class MulticastReader  implements Runnable {
		/**
		 * Loop flag for run; terminate clears it, and run also clears it once the socket is gone.
		 */
		boolean mdoRead = false;
		MulticastSocket msock=null;
		InetAddress receiver;

		/**
		 * Opens the socket and joins the group at once; throwing lets init and
		 * sendDiscoveryMessage leave the multicast side null.
		 */
		public MulticastReader () throws Exception {
			if (Log.DEBUG_MODE) LOG.trace("Create multicast receiver 239.255.255.100:9241");
			boolean ok = startMulticastSocket(9241,"239.255.255.100");
			if (!ok) throw new Exception("cannot start multicast reader");
		}

		public void run () {
			Thread.currentThread().setName("MulticastReader");
			if (Log.DEBUG_MODE) LOG.trace(" - start mcast loop");
			mdoRead = true;
			while (mdoRead) {
				if (Log.DEBUG_MODE) LOG.trace(" - wait for incoming data on mcast socket");

				// Blocks in receive; null means an incomplete or duplicate message, or a closed
				// socket.
				byte[] buf = getDataFromMulticastConnection();
				if (buf != null) {

					NetworkMessage mess = new NetworkMessageXml();
					mess.decode(buf);
					// Locks on this reader, so message handling on this channel is one at a time
					// while the broadcast reader may handle its own concurrently.
					synchronized (this) {
						if (mess != null) {
							if (Log.DEBUG_MODE) LOG.debug("chack for duplicate messages between "+mess.getSenderId()+" and either "+interfaceId+" or "+userLogin);
							// Loopback is left on, so this host's own multicasts come back here
							// and are skipped by this sender-id test.
							if (!mess.getSenderId().equals(interfaceId)) { // msg is not sent from this interface
								if (mess.getMsgType().equals("MsgTypeRequest")){
									if (mess.getMsgOperation().equals("Discover") ) {
										processDiscovery(mess);
									}
									if (mess.getMsgOperation().equals("Register")) {
										processRegister(mess);
									}
									if (mess.getMsgOperation().equals("UnregisterOwner")) {
										processUnregister(mess);
									}
									if (mess.getMsgOperation().equals("UnregisterSingle")) {
										processUnregister(mess);
									}
								}
								if (mess.getMsgType().equals("MsgTypeResponse")) { // maybe somebody els resp...
									processResponse(mess);
								}
							}
						} else {
							if (Log.DEBUG_MODE) LOG.error("WARNING wrong format for network message");
						}
					}
				} else {
					// socket stopped - terminate auto
					if (msock == null) mdoRead = false;
				}
			}
		}

		// syncronized by caller
		private void processResponse (NetworkMessage mess) {
			if (Log.DEBUG_MODE) LOG.trace("SD message SDP_MESS_RESP from "+mess.getSenderId());
			if (waitResponse && idResponse.equals(mess.getMsgId())) {
				//loops on the responses
				for (int x=0;x<mess.getParameterCount();x++) {
					synchronized (requestResponse) {
						//rebuild the resource proxy object
						ResourceDescription newRes = new ResourceDescription();
						DiscoveryUtils.loadFromXML(newRes, mess.getPayload(x));
						requestResponse.add(newRes); // add to list												
						if (Log.DEBUG_MODE) LOG.trace("  - adding a result");
						if (minRequestedResponse>0) {
							if (requestResponse.size() >=minRequestedResponse) {
								if (Log.DEBUG_MODE) LOG.trace("  - enough, wakeup all");
								minRequestedResponse = 0;
								requestResponse.notifyAll();
							} else {
								if (Log.DEBUG_MODE) LOG.trace("  - but not enough continue to wait");
							}
						}
					}
				}
			}
		}

		// process registrations on multicast network
		private void processRegister (NetworkMessage mess) {
			if (Log.DEBUG_MODE) LOG.trace("SD message REGISTER from "+mess.getSenderId());
			//rebuild the resource proxy object
			ResourceDescription newRes = new ResourceDescription();
			boolean ok = DiscoveryUtils.loadFromXML(newRes, mess.getPayload(0));
			if (ok) {
				int timeout;
				try {
					// A non-numeric timeout drops the whole registration before any store is
					// touched.
					timeout = Integer.parseInt(mess.getPayload(1));
				} catch (NumberFormatException e) {
					return; // no timeout: the registration is dropped, and this reader goes on
				}
				String userId = mess.getPayload(2);
				boolean checkVersion = false;
				if (mess.getParameterCount()>3) {
					checkVersion = mess.getPayload(3).equals("true");
				}	
				DiscoveryStoreInterface myStore = null;
				if (mess.getParameterCount()>4) {
					String storeID = mess.getPayload(4);
					if (storeID!=null) {
						myStore = (DiscoveryStoreInterface)DiscoveryManagerImpl.getInstance().getStores().get(storeID);
					}
				}
				if (myStore == null) {
					myStore = (DiscoveryStoreInterface)DiscoveryManagerImpl.getInstance().getStores().get("UserStore");
				}
				if (myStore == null){
					if (Log.DEBUG_MODE) LOG.error("Unable to find a store to register a resource");
				}else{
					myStore.addResource(userId,newRes, timeout, false, checkVersion);
				}
			}
		}

		// process anonymous broadcast discoveries on network
		private void  processDiscovery (NetworkMessage mess) {
			if (Log.DEBUG_MODE) LOG.trace("mcast SD message SDP_MESS_DISC from "+mess.getSenderId());
			if (mess.getParameterCount()>=2) {
				String storeID = mess.getPayload(1);
				DiscoveryStoreInterface myStore = null;
				if (storeID!=null) {
					myStore = (DiscoveryStoreInterface)DiscoveryManagerImpl.getInstance().getStores().get(storeID);
				}
				if (myStore==null)
				{
					myStore = (DiscoveryStoreInterface)DiscoveryManagerImpl.getInstance().getStores().get("UserStore");
				}
				if (myStore == null){
					if (Log.DEBUG_MODE) LOG.error("Unable to find a store to register a resource");
				}else{
					Vector newRess = new Vector();
					for (int i=2;i<mess.getParameterCount();i++) {
						ResourceDescription newRes = new ResourceDescription();
						if (DiscoveryUtils.loadFromXML(newRes, mess.getPayload(i))) {
							newRess.add(newRes);
						}
					}
					if (newRess.size()>0) {
						ResourceDescription[]requests = new ResourceDescription[newRess.size()];
						for (int i=0;i<newRess.size();i++) {
							requests[i] = (ResourceDescription)newRess.elementAt(i);
						}	
						boolean isLocalRequest = false;
						int timeout;
						try {
							timeout = Integer.parseInt(mess.getPayload(0));
						} catch (NumberFormatException e) {
							return; // no timeout: the discovery is not answered, and this reader goes on
						}
						Vector descr = myStore.getMatchingResources(requests,timeout,isLocalRequest);
						NetworkMessage resp = new NetworkMessageXml();
						resp.setMsgId(mess.getMsgId());
						resp.setMsgOperation(mess.getMsgOperation());
						resp.setMsgType("MsgTypeResponse");
						resp.setSenderId(interfaceId);
						for (int x=0;x<descr.size();x++) {
							String resStr  = DiscoveryUtils.toXmlString((ResourceDescription)descr.elementAt(x));
							resp.addPayload(null,resStr);
						}
						if (Log.DEBUG_MODE) LOG.trace(" - send responce with size result "+descr.size());
						// Goes out on both channels, not only back to the asker.
						sendDiscoveryResponse(resp);
					}
				}
			}
		}

		// send network multicast message from text string
		public boolean sendMessage (String dataStr){
			try {
				int time = (int)System.currentTimeMillis();
				byte [] buf = (dataStr.getBytes("UTF-8"));

				Vector frags = Fragment.fragmentData(buf, time, 0);

				byte [] toSend; // fragment datagram
				for (int x=0;x<frags.size();x++) {
					toSend = (byte [])frags.elementAt(x);
					DatagramPacket theOutput = new DatagramPacket (toSend, toSend.length, receiver, 9241 );		
					msock.send(theOutput);
				}  
			} catch (IOException e) {
				if (Log.DEBUG_MODE) LOG.error("NetDiscoveryLocal MulticastReader: could not send packet on socket "+e.getMessage());
				return false;
			}
			return true;
		}

		/**
		 * Closing the socket makes a blocked receive throw, which returns null to run and lets the
		 * loop end.
		 */
		public void terminate () {
			if (msock != null) {
				msock.close();
				msock = null;
			}
			mdoRead = false;
		}

		// read socket loop : return buffer when entire datagram is available ; else return null 
		private byte[] getDataFromMulticastConnection () {
			byte[] buffer = new byte[MAX_DATAGRAM_SIZE];
			DatagramPacket incomingPacket = new DatagramPacket(buffer, buffer.length);
			if (msock == null) {
				if (Log.DEBUG_MODE) LOG.warn(" - multicast socket not set, cannot receive");
				return null;
			}
			try {
				// Blocks until a datagram arrives or the socket is closed.
				msock.receive(incomingPacket);	

				int msgId =  0 ;
				byte [] buf = null;

				msgId = Fragment.processIncomingFragment(incomingPacket.getData());  // add current fragment

				if (Fragment.isComplete(msgId)) {  // datagram is reconstructed completely
					buf = Fragment.getMessage(msgId);
					Integer newId = new Integer(msgId);
					boolean found = false;
					for (Enumeration e = msgIds.elements(); e.hasMoreElements();) {
						Integer id = (Integer)e.nextElement();
						if (newId.equals(id)){
							if (Log.DEBUG_MODE) LOG.trace(" - already received, discard");
							found = true;
							break;
						}
					}
					if (!found) { 
						if (Log.DEBUG_MODE) LOG.trace(" - never received, add and forward");
						msgIds.addElement(newId);
						return buf;
					}
				}
			} catch (IOException e) {
				// the socket has been closed externally
				return null;
			}
			return null;
		}

		// send responses
		private boolean sendDiscoveryResponse (NetworkMessage mess) {
			String dataStr;
			try {
				dataStr = new String (mess.encode(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			boolean ok = true;
			// The outer fields are read once into locals, so the null check and the call use the
			// same reader even if sendDiscoveryMessage replaces one meanwhile.
			MulticastReader multicast = mreader;
			BroadcastReader broadcast = breader;
			// &= keeps both sends running and reports false if either failed.
			if (ACTIVATE_MULTICAST && multicast != null) ok &= multicast.sendMessage(dataStr); 
			if (ACTIVATE_BROADCAST && broadcast != null) ok &= broadcast.sendMessage(dataStr); 
			return ok;
		}

		// open multicast socket
		private boolean startMulticastSocket (int port, String multicastGroup) {
			try {
				receiver = InetAddress.getByName( multicastGroup );
				msock = new MulticastSocket( port );
				msock.setReuseAddress(true);
				// Passing false leaves loopback enabled, because the argument disables it when
				// true; own datagrams therefore return to this socket.
				msock.setLoopbackMode(false);
				msock.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
				msock.setSendBufferSize(SOCKET_BUFFER_SIZE);
				if (Log.DEBUG_MODE) LOG.trace("NetDiscoveryLocal MulticastReader : Open discovery socket on group " + multicastGroup + " : " + port );
				// Any failure below returns false with msock null, and the constructor turns that
				// into an exception.
				msock.joinGroup( receiver );
			} catch (UnknownHostException e) {
				if (Log.DEBUG_MODE) LOG.error("unknown host exception, could not start mulicast reader");
				msock = null;
				return false;
			} catch (SocketException e) {
				if (Log.DEBUG_MODE) LOG.error("socket exception, could not start multicast reader");
				msock = null;
				return false;
			} catch (IOException e) {
				if (Log.DEBUG_MODE) LOG.error("IO exception, could not start multicast reader");
				msock = null;
				return false;
			}
			return true;
		}
	} // end MulticastReader


	public class BroadcastReader implements Runnable {

		/**
		 * Bound to the fixed discovery port when free, otherwise to a system-chosen port.
		 */
		DatagramSocket bdc;
		boolean bdoRead = false;
		/**
		 * Subnet broadcast addresses from NetInfoManager; each message is sent to every one of
		 * them.
		 */
		Vector bcastAddresses = null; //Vector<String>
		NetInfoManager netMgr;

		//list of addresses known to have the discovery running
		Hashtable connectePeers = new Hashtable(); // long
		
		/**
		 * Overwritten by every datagram received, so sendMessageResponse answers whoever sent most
		 * recently.
		 */
		String senderAddr; // store incoming address from sender
		int senderPort; // store incoming port from sender
		/**
		 * Reused for every receive; a datagram longer than 10000 bytes is cut to the buffer length
		 * by receive.
		 */
		byte[] buffer ;

		public BroadcastReader () throws Exception {
			bdoRead = false;
			bdc  = null;
			buffer = new byte[10000];
			netMgr = NetInfoManagerImpl.getInstance();
			bcastAddresses = netMgr.getBroadcastAddresses();    
			// null when they cannot be found (another process holds the finder's port): send to known peers only
			if (bcastAddresses == null) bcastAddresses = new Vector();
			if (Log.DEBUG_MODE) LOG.trace("Create broadcast socket on port 9240");
			boolean ok = startBroadcastSocket(9240);
			if (!ok) throw new Exception("cannot start broadcast reader");
		}

		public void terminate () {
			if (Log.DEBUG_MODE) LOG.warn(" - terminate broadcast receiver");
			if (bdc != null) {
				bdc.close();
				// The short pause gives the blocked receive time to fail on the closed socket
				// before the field is cleared.
				try {Thread.sleep(SHORT_PAUSE_MS);} catch (InterruptedException e) {}
				bdc=null;
			}
			bdoRead = false;
		}
		
		/**
		 * OR-ing an address with its subnet broadcast address sets every host bit to 1, leaving
		 * only the network part to compare. Example: with a broadcast address ending in 255, two
		 * addresses differing only in the last octet both OR to that broadcast address and count
		 * as the same network. Returns false when no broadcast address is known for localAddr.
		 */
		private boolean doShareNetwork(String localAddr, String remoteAddr){
			String broadcast = netMgr.getBroadcastAddress(localAddr);
			if(broadcast == null) return false;
			
			int ipLocal = netAddress.convertToInt(localAddr);
			int ipRemote = netAddress.convertToInt(remoteAddr);
			int ipBroadcast = netAddress.convertToInt(broadcast);
			
			int resLocal = ipLocal | ipBroadcast;
			int resRemote = ipRemote | ipBroadcast;
			
			boolean same = resLocal == resRemote;
			
			if (Log.DEBUG_MODE) LOG.debug("comparing broadcast "+broadcast+" local "+localAddr+" and remote "+remoteAddr
					+" addresses : same network = "+same);
			
			if(same){
				return true;
			}
			else{
				return false;
			}
		}
		
		/**
		 * Returns the first local address on the remote side's subnet, or null when no local
		 * interface shares it.
		 */
		private String getMatchingIPAddress(String remoteAddr){
			
			Vector netwAdresses = netMgr.getNetworkAdresses();
			for (Enumeration en = netwAdresses.elements(); en.hasMoreElements(); ) {
				String localAddr = (String)en.nextElement();
				if(doShareNetwork(localAddr,remoteAddr)){
					return localAddr;
				}
			}
			return null;
		}

		// send broadcast message from string
		public synchronized boolean sendMessage (String dataStr){
			int time = (int)System.currentTimeMillis();
			if (Log.DEBUG_MODE) LOG.debug(" - send broadcast message packet to "+bcastAddresses.toString()+" with message id "+time+" data "+dataStr);
			if (bdc == null) {
				if (Log.DEBUG_MODE) LOG.error(" - broadcast socket not initialized, cannot send");
				return false;
			}
			//send to peers already known
			for (Enumeration iterator = connectePeers.keys(); iterator.hasMoreElements(); ) {
				try {
					String addr = (String)iterator.nextElement();
					String myMachingAddr = getMatchingIPAddress(addr);
					if(myMachingAddr == null){
						if (Log.DEBUG_MODE) LOG.warn("no matching IP addre for "+addr);
						myMachingAddr = "0.0.0.0";
					}
					if (Log.DEBUG_MODE) LOG.trace("send broadcast packet to specific host "+addr+"using my ip addr "+myMachingAddr);
					byte [] buf = (dataStr.getBytes("UTF-8"));
					Vector frags = Fragment.fragmentData(buf, time,netAddress.convertToInt(myMachingAddr));
					byte [] toSend; // fragment datagram
					for (int x=0;x<frags.size();x++) {
						toSend = (byte [])frags.elementAt(x);		
						sendPacket(toSend,addr,9240);
					}  
				}
				catch (IOException e) {
					if (Log.DEBUG_MODE) LOG.error("could not send boadcast packet on socket "+e.getMessage());
					return false;
				}
			}

			for (Enumeration en = bcastAddresses.elements(); en.hasMoreElements(); ) {
				try {
					String addr = (String)en.nextElement();
					String myMachingAddr = getMatchingIPAddress(addr);
					if(myMachingAddr == null){
						if (Log.DEBUG_MODE) LOG.warn("no matching IP addre for "+addr);
						myMachingAddr = "0.0.0.0";
					}
					if (Log.DEBUG_MODE) LOG.trace("send broadcast packet on "+addr+" with my ip as "+myMachingAddr);
					byte [] buf = (dataStr.getBytes("UTF-8"));
					Vector frags = Fragment.fragmentData(buf, time,netAddress.convertToInt(myMachingAddr));
					byte [] toSend; // fragment datagram
					for (int x=0;x<frags.size();x++) {
						toSend = (byte [])frags.elementAt(x);							
						sendPacket(toSend,addr,9240);

					}  
				}
				catch (IOException e) {
					if (Log.DEBUG_MODE) LOG.error("sendMessage : could not send boadcast packet on socket "+e.getMessage());
					return false;
				}
			}
			return true;
		}

		// send (response for discovery) message to last received address only
		public synchronized boolean sendMessageResponse (String dataStr){
			int time = (int)System.currentTimeMillis();
			if (Log.DEBUG_MODE) LOG.debug(" - send broadcast response to "+senderAddr+ " with message id "+time+" data "+dataStr);
			if (bdc == null) {
				if (Log.DEBUG_MODE) LOG.error(" - broadcast socket not initialized, cannot send");
				return false;
			}

			try {
				String myMachingAddr = getMatchingIPAddress(senderAddr);
				if(myMachingAddr == null){
					if (Log.DEBUG_MODE) LOG.warn("no matching IP addre for "+senderAddr);
					return false;
				}
				byte [] buf = (dataStr.getBytes("UTF-8"));
				Vector frags = Fragment.fragmentData(buf, time, netAddress.convertToInt(myMachingAddr));
				byte [] toSend; // fragment datagram
				for (int x=0;x<frags.size();x++) {
					toSend = (byte [])frags.elementAt(x);
					sendPacket(toSend,senderAddr,senderPort);
				}  
				return true;
			}
			catch (IOException e) {
				if (Log.DEBUG_MODE) LOG.error("could not send boadcast packet on socket "+e.getMessage());
			}
			return false;
		}

		// send discovery response broadcast : resend xml message ...
		private boolean sendDiscoveryResponse (NetworkMessage mess) {
			String dataStr;
			try {
				dataStr = new String (mess.encode(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			boolean ok = true;

			ok = sendMessageResponse(dataStr);
			if (Log.DEBUG_MODE) LOG.info("sent bcast response "+dataStr.length()+" is "+ok);
			return ok;
		}

		/**
		 * If the fixed port is taken on this host, a socket on a system-chosen port still allows
		 * sending, but broadcasts to the fixed port are not received here.
		 */
		private boolean startBroadcastSocket (int port) {
			try {
				if (Log.DEBUG_MODE) LOG.trace( "open broadcast socket on port " + port);
				bdc = new DatagramSocket(port );
				bdc.setBroadcast(true);
				return true;

			} catch (IOException ex) {
				// port already used on this host : fall back to an alternate local port, broadcast messages are not read
				if (Log.DEBUG_MODE) LOG.error("BCAST socket already open on this host. Do not read bcast messages");
				try {
					bdc = new DatagramSocket( );
					if (Log.DEBUG_MODE) LOG.trace( "Did open alternate broadcast socket on port "+bdc.getLocalPort());
					if (Log.DEBUG_MODE) LOG.trace( "Send bogus notification message");
					return true;
				} catch (SocketException ex1) {
					if (Log.DEBUG_MODE) LOG.error("BCAST cannot open local port socket");
				}
				bdc = null;
				return false;
			}
		}

		private byte[] getDataFromBroadcastConnection () {

			// create a packet
			if (bdc  == null) {
				if (Log.DEBUG_MODE) LOG.warn(" - broadcast socket not set, cannot receive");
				return null;
			}

			DatagramPacket incomingPacket = new DatagramPacket(buffer, buffer.length);
			try {
				if (Log.DEBUG_MODE) LOG.trace(" - get data from broadcast socket with max "+buffer.length);
				// Blocks until a datagram arrives; a closed socket or any other failure returns
				// null.
				bdc.receive(incomingPacket);
			} catch (Exception ex) {
				if (Log.DEBUG_MODE) LOG.error("getDataFromBroadcastConnection : error receiving = "+ex.getMessage());
				return null;
			}

			// A datagram whose first byte equals CONST115 is dropped before fragment handling and
			// before sender tracking.
			if (incomingPacket.getData()[0] == CONST115) return null;
			if (Log.DEBUG_MODE) LOG.debug(" - received datagram length "+incomingPacket.getLength());;
			if (Log.DEBUG_MODE) LOG.trace("   - from "+incomingPacket.getAddress());;
			if (Log.DEBUG_MODE) LOG.trace("   - data "+incomingPacket.getData());;

			// Recorded for every datagram, complete or not, so a reply goes to the last datagram's
			// source.
			senderAddr = incomingPacket.getAddress().getHostAddress();
			senderPort = incomingPacket.getPort();
			int msgId =  0 ;
			byte [] buf = null;
			
			msgId = Fragment.processIncomingFragment(incomingPacket.getData());  // add current fragment
			if (Log.DEBUG_MODE) LOG.debug(" - add fragment for msg "+msgId);;
			if (Fragment.isComplete(msgId)) {  // datagram is reconstructed completely
				if (Log.DEBUG_MODE) LOG.debug (" - message complete");
				buf = Fragment.getMessage(msgId);
				
				// When convertToInt yields -1 for the packet's source, the address is taken from
				// the sender-IP field of the message's fragments instead.
				int senderIP = netAddress.convertToInt(incomingPacket.getAddress().getHostAddress());
				if (senderIP == -1){
					senderIP = Fragment.senderIP(msgId);
					senderAddr = netAddress.convertToString(senderIP);
				}else{
					senderAddr = incomingPacket.getAddress().getHostAddress();
				}
				// The peer is refreshed before the duplicate check, so a repeated message still
				// renews its timestamp and triggers the expiry sweep.
				addPeer(senderAddr);
				removeOldPeers();

				Integer newId = Integer.valueOf(""+msgId);
				boolean found = false;
				for (Enumeration e = msgIds.elements(); e.hasMoreElements();) {
					Integer id = (Integer)e.nextElement();
					if (newId.equals(id)){
						if (Log.DEBUG_MODE) LOG.trace(" - already received, discard");
						found = true;
						break;
					}
				}
				if (!found) { 
					if (Log.DEBUG_MODE) LOG.trace(" - never received, add and forward");
					msgIds.addElement(newId);
					return buf;
				}
			} else {
				if (Log.DEBUG_MODE) LOG.debug (" - message INcomplete");
			}
			return null;
		}


		/**
		 * put replaces any earlier timestamp, so each address appears once.
		 */
		private void addPeer (String peerAddr) {
			if (Log.DEBUG_MODE) LOG.debug("adding destination for broadcast "+senderAddr);
			Long beacon = new Long(System.currentTimeMillis());
			connectePeers.put(peerAddr,beacon);
		}

		private void removeOldPeers () {
			// Cut-off is now minus 300000 ms; peers with an older timestamp are removed.
			long oldestTime = System.currentTimeMillis() - (PEER_TTL_SECONDS*MILLIS_PER_SECOND);
			for (Enumeration e = connectePeers.keys(); e.hasMoreElements();) {
				String addr = (String)e.nextElement();
				long beacon = ((Long)connectePeers.get(addr)).longValue();
				if (beacon < oldestTime) {
					if (Log.DEBUG_MODE) LOG.debug("removing destination for broadcast "+addr);
					connectePeers.remove(addr);
					// After each removal the enumeration restarts from a fresh key set rather than
					// continuing over the modified table.
					e = connectePeers.keys(); // restart after modifying hashtable
				}
			}
		}

		// not synchronized
		public void run () {
			Thread.currentThread().setName("BroadcastReader");
			if (Log.DEBUG_MODE) LOG.trace("start bcast loop");
			// With no socket the thread ends at once; the reader stays referenced and its sends
			// return false.
			if (bdc == null) {
				if (Log.DEBUG_MODE) LOG.error("socket for broadcast loop not set, abort loop");
				return;
			}
			bdoRead = true;
			while (bdoRead) {
				try {
					byte[] buf = getDataFromBroadcastConnection();
					if (buf != null) {
						NetworkMessage mess = new NetworkMessageXml();
						mess.decode(buf);
						synchronized (this) {
							//this prevents loop
							if (!mess.getSenderId().equals(interfaceId)) { // msg is not sent from this interface
								if (mess.getMsgType().equals("MsgTypeRequest")){
									if (mess.getMsgOperation().equals("Discover") ) {
										processDiscovery(mess);
									}
									if (mess.getMsgOperation().equals("Register")) {
										processRegistration(mess);
									}
									if (mess.getMsgOperation().equals("UnregisterOwner")) {
										processUnregister(mess);
									}
									if (mess.getMsgOperation().equals("UnregisterSingle")) {
										processUnregister(mess);
									}
								}
								if (mess.getMsgType().equals("MsgTypeResponse")) { // maybe somebody els resp...
									processResponse(mess);
								}
							}
						}
					} else {
						// sleep as nothing received so far
						try {Thread.sleep(MILLIS_PER_SECOND);} catch (InterruptedException e) {}
					}
				} catch (Exception e) {
					// Any exception from decoding or handling, such as a non-numeric timeout, is
					// logged; the loop pauses one second and keeps reading.
					if (Log.DEBUG_MODE) LOG.warn("error on Bcast socket"+e.getMessage());
					try {Thread.sleep(MILLIS_PER_SECOND);} catch (InterruptedException ee) {}
				}
			}
			if (Log.DEBUG_MODE) LOG.error("error on Bcast socket");
			// Reached only after bdoRead is cleared; closes the socket if still open.
			terminate();
		}


		/**
		 * Same positional payloads as the multicast version, except that a non-numeric timeout
		 * throws out to run. After storing, it re-sends the original message on multicast, also
		 * when the resource XML failed to load. A missing store returns before forwarding.
		 */
		private void processRegistration (NetworkMessage mess) {
			if (Log.DEBUG_MODE) LOG.debug("bcast SD message MESS_OP_REGISTER from "+mess.getSenderId());
			//rebuild the resource proxy object
			ResourceDescription newRes = new ResourceDescription();
			boolean ok = DiscoveryUtils.loadFromXML(newRes, mess.getPayload(0));
			if (ok) {
				int timeout = Integer.parseInt(mess.getPayload(1));
				String userId = mess.getPayload(2);
				boolean checkVersion = false;
				if (mess.getParameterCount()>3) {
					checkVersion = mess.getPayload(3).equals("true");
				}		
				DiscoveryStoreInterface myStore = null;
				if (mess.getParameterCount()>4) {
					String storeID = mess.getPayload(4);
					if (storeID!=null) {
						myStore = (DiscoveryStoreInterface)DiscoveryManagerImpl.getInstance().getStores().get(storeID);
					}
				}
				if (myStore == null) {
					myStore = (DiscoveryStoreInterface)DiscoveryManagerImpl.getInstance().getStores().get("UserStore");
				}

				if (myStore == null){
					if (Log.DEBUG_MODE) LOG.error("Unable to find a store to register a resource");
					return;
				}else{
					myStore.addResource(userId,newRes, timeout, false, checkVersion); // USER STORE
				}
			}
			// rebroadcast on multicast
			if (mreader != null) {
				String forwardString;
				try {
					forwardString = new String (mess.encode(), "UTF-8");
					mreader.sendMessage(forwardString);
				} catch (UnsupportedEncodingException e) {
					if (Log.DEBUG_MODE) LOG.error("Unable to send response message");
				}
			}

		}


		//synched by caller
		private void  processDiscovery (NetworkMessage mess) {
			if (Log.DEBUG_MODE) LOG.trace ("bcast SD message SDP_MESS_DISC from "+mess.getSenderId());
			if (mess.getParameterCount()>=2) {
				// Parsed before the store lookup, so a bad timeout aborts the request even when no
				// store exists.
				int timeout = Integer.parseInt(mess.getPayload(0));
				String storeID = mess.getPayload(1);
				DiscoveryStoreInterface myStore = null;
				if (storeID!=null) {
					myStore = (DiscoveryStoreInterface)DiscoveryManagerImpl.getInstance().getStores().get(storeID);
				}
				if (myStore == null) {
					myStore = (DiscoveryStoreInterface)DiscoveryManagerImpl.getInstance().getStores().get("UserStore");
				}
				if (myStore == null){
					if (Log.DEBUG_MODE) LOG.error("Unable to find a store to register a resource");
					return;
				}else{
					Vector newRess = new Vector();
					for (int i=2;i<mess.getParameterCount();i++) {
						ResourceDescription newRes = new ResourceDescription();
						if (DiscoveryUtils.loadFromXML(newRes, mess.getPayload(i))) {
							newRess.add(newRes);
						}
					}
					if (newRess.size()>0) {
						ResourceDescription[]requests = new ResourceDescription[newRess.size()];
						for (int i=0;i<newRess.size();i++) {
							requests[i] = (ResourceDescription)newRess.elementAt(i);
						}	
						boolean isLocalRequest = false;
						Vector descr = myStore.getMatchingResources(requests,timeout,isLocalRequest); // USER STORE
						NetworkMessage resp = new NetworkMessageXml();
						resp.setMsgOperation(mess.getMsgOperation());
						resp.setMsgId(mess.getMsgId());
						resp.setMsgType("MsgTypeResponse");
						resp.setSenderId(interfaceId);
						for (int x=0;x<descr.size();x++) {
							String resStr = DiscoveryUtils.toXmlString((ResourceDescription)descr.elementAt(x));
							resp.addPayload(null,resStr);
						}
						// A unicast reply to the asker's address and port via sendMessageResponse.
						sendDiscoveryResponse(resp);
					}
				}
			}
		}


		//synched by caller
		private void processResponse (NetworkMessage mess) {
			if (Log.DEBUG_MODE) LOG.trace("bcast SD message SDP_MESS_RESP from "+mess.getSenderId());
			if (waitResponse && idResponse.equals(mess.getMsgId())) {
				//loops on the responses
				for (int x=0;x<mess.getParameterCount();x++) {
					synchronized (requestResponse) {
						//rebuild the resource proxy object
						ResourceDescription newRes = new ResourceDescription();
						DiscoveryUtils.loadFromXML(newRes, mess.getPayload(x));
						requestResponse.add(newRes); // add to list												
						if (Log.DEBUG_MODE) LOG.trace("  - added a result");
						if (minRequestedResponse>0) {
							if (requestResponse.size() >=minRequestedResponse) {
								if (Log.DEBUG_MODE) LOG.trace("  - enough wakeup all");
								minRequestedResponse = 0;
								requestResponse.notifyAll();
							} else {
								if (Log.DEBUG_MODE) LOG.trace("  - not enough");
							}
						}
					}
				}
			}
		}


		/**
		 * Sends maxCopies copies, here one, with a 10 ms pause after each. An interrupt during the
		 * pause closes the socket. UnknownHostException from address lookup is an IOException and
		 * reaches the caller. IllegalArgumentException, which DatagramPacket throws for an
		 * out-of-range port, is only logged.
		 */
		private void sendPacket (byte [] toSend , String dest, int port) throws IOException{
			
			// number of copies of each datagram
			int maxCopies = 1 ;
			int y = 0 ;
			try {
				if (bdc == null) {
					if (Log.DEBUG_MODE) LOG.error(" - broadcast socket not set, cannot send Packet");
					return;
				}
				InetAddress netaddr = InetAddress.getByName(dest);
				DatagramPacket theOutput = new DatagramPacket (toSend, toSend.length, netaddr, port );
				if (Log.DEBUG_MODE) LOG.trace(" - sending datagram length "+toSend.length+" x times "+maxCopies);
				while(y <maxCopies){
					bdc.send(theOutput);										
					try {Thread.sleep(SHORT_PAUSE_MS);} catch (InterruptedException ee) {
						try{bdc.close();bdc=null;}catch(Exception e){}						
					}							
					y++ ;
				}
			}
			catch ( IllegalArgumentException e) {
				if (Log.DEBUG_MODE) LOG.error(" - unable to reach host "+dest);
			}
		}		
	}
}
