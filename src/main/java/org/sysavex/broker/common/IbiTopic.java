package org.sysavex.broker.common;

import java.util.Date;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * <p>
 * Title: Class IbiTopic
 * </p>
 * 
 * <p>Description: A broker topic, with the subscription and event requests sent to the broker</p>
 * 
 */

public class IbiTopic {

	private static final IbiLoggerInterface LOG = Log.getLog(IbiTopic.class.getName());

	/* Topic's Broker Manager (null if none) */
	private BrokerManagerImpl brokerManager = null;
	private String name = "";
	private String description = "";
	private String registredID = "";
	private String type = "";
	private String owner = "";
	private String location = "";
	/* 1 for a resource topic */
	private int topicCategory = 0;
	private Date registrationDate = new Date();
	private boolean readAccessForAll = true;
	private boolean writeAccessForAll = true;


	/**
	 * Build an empty topic handled by the given broker manager
	 * 
	 * @param brokerManager the broker manager used for the broker requests
	 */
	public IbiTopic(BrokerManagerImpl brokerManager) {
		this.brokerManager = brokerManager;
	}


	/**
	 * Build a topic without broker manager
	 * 
	 * @param name the topic name
	 * @param description the topic description
	 */
	public IbiTopic(String name, String description) {
		this.name = name;
		this.description = description;
	}


	/**
	 * Subscribe to the topic
	 * 
	 * @return zero if the operation is successful, a negative number otherwise
	 */
	public int subscribe() {
		return sendSubscription("SubscribeTopic");
	}


	/**
	 * Unsubscribe from the topic
	 * 
	 * @return zero if the operation is successful, a negative number otherwise
	 */
	public int unSubscribe() {
		return sendSubscription("UnsubscribeTopic");
	}


	/**
	 * Get all the events of the topic, oldest first
	 * 
	 * @return the events of the topic (empty if none or on failure)
	 */
	public IbiTopicEvent[] getTopicEvents() {
		return requestEvents("GetTopicEvents");
	}


	/**
	 * Get the latest event of the topic
	 * 
	 * @return the latest events of the topic (empty if none or on failure)
	 */
	public IbiTopicEvent[] getLatestTopicEvents() {
		return requestEvents("GetLatestTopicEvents");
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRegistredID() {
		return registredID;
	}

	public void setRegistredID(String registredID) {
		this.registredID = registredID;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getTopicCategory() {
		return topicCategory;
	}

	public void setTopicCategory(int category) {
		this.topicCategory = category;
	}

	public Date getRegistrationDate() {
		return registrationDate;
	}

	public void setRegistrationDate(long ms) {
		this.registrationDate = new Date(ms);
	}

	public boolean isReadAccessForAll() {
		return readAccessForAll;
	}

	public void setReadAccessForAll(boolean b) {
		this.readAccessForAll = b;
	}

	public boolean isWriteAccessForAll() {
		return writeAccessForAll;
	}

	public void setWriteAccessForAll(boolean b) {
		this.writeAccessForAll = b;
	}


/*-----------------------------------Private Methods---------------------------------------------*/

	/**
	 * Send a subscription request for the topic
	 * 
	 * @param operation the broker operation
	 * @return zero if the broker accepted, -1 if not connected, -3 if the request failed, -5 if refused
	 */
	private int sendSubscription(String operation) {
		NetworkMessage response = new NetworkMessageXml();
		int result = sendTopicRequest(operation, response);
		if (result < 0) return result;
		if ((response.getParameterCount() >= 1) && "0".equals(response.getPayload(0))) return 0;
		if (Log.DEBUG_MODE) LOG.warn(operation + " refused for topic " + registredID);
		return -5;
	}


	/**
	 * Send an event request for the topic and read the events of the reply
	 * 
	 * @param operation the broker operation
	 * @return the events of the reply, an empty array on any failure
	 */
	private IbiTopicEvent[] requestEvents(String operation) {
		NetworkMessage response = new NetworkMessageXml();
		if (sendTopicRequest(operation, response) < 0) return new IbiTopicEvent[0];
		// Each payload holds one event in the form written by BrokerUtils.createIbiEventXMLString.
		IbiTopicEvent[] events = new IbiTopicEvent[response.getParameterCount()];
		try {
			for (int i=0; i<events.length; i++) {
				events[i] = BrokerUtils.loadIbiEventFromXMLString(response.getPayload(i));
				}
			}
		catch (Exception e) {
			if (Log.DEBUG_MODE) LOG.error("Unable to read the events of topic " + registredID + " : " + e);
			return new IbiTopicEvent[0];
			}
		return events;
	}


	/**
	 * Send a request about the topic to the broker
	 * 
	 * @param operation the broker operation
	 * @param response the message filled with the broker's reply
	 * @return zero if a reply was received, -1 if not connected, -3 if the request failed
	 */
	private int sendTopicRequest(String operation, NetworkMessage response) {
		if ((brokerManager == null) || (brokerManager.getBrokerStatus() < 0)) {
			if (Log.DEBUG_MODE) LOG.warn("No broker available for " + operation);
			return -1;
			}
		String session = null;
		try {
			session = AuthenticationManager.getInstance().getSessionID(brokerManager.getBrokerAddress(), new NetworkMessageXml());
			}
		catch (Exception e) {
			if (Log.DEBUG_MODE) LOG.warn("Unable to get a session for " + operation + " : " + e);
			return -1;
			}
		if (session == null) return -1;
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation(operation);
		request.addPayload("sessionID", session);
		request.addPayload("topicID", getRegistredID());
		boolean ok = brokerManager.sendRequest(request, response);
		if (!ok || "MsgTypeException".equals(response.getMsgType())) {
			if (Log.DEBUG_MODE) LOG.warn(operation + " failed for topic " + registredID);
			return -3;
			}
		return 0;
	}

}
