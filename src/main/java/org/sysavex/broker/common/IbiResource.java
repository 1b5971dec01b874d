package org.sysavex.broker.common;

import java.util.Enumeration;
import java.util.Vector;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * <p>
 * Title: Class IbiResource
 * </p>
 * 
 */

public class IbiResource extends ResourceDescription {

	/** (Reserved for internal use) Prefix of the state definition */
	public static final String STATES_PREFIX = "ResEventState:";
	/** (Reserved for internal use) Current state for the resource */
	public static final String CURRENT_STATE = "ResEventCurrentState";
	/** Default resource state */
	public static final String DEFAULT_STATE = "ResEventDefaultState";
	/** (Reserved for internal use) Identifier of the related topic for the resource */
	public static final String RESOURCE_TOPIC_ID = "RelatedResEventTopicID";
	/** (Reserved for internal use) Access control details to read on the resource */
	public static final String RESOURCE_READ_AC = "ReadResEventAccessControl";
	/** (Reserved for internal use) Access control details to write on the resource */
	public static final String RESOURCE_WRITE_AC = "WriteResEventAccessControl";
	/** (Reserved for internal use) Application's duration event for the resource */
	public static final String RESOURCE_EVENT_DURATION = "ResEventDuration";

	private static final IbiLoggerInterface LOG = Log.getLog(IbiResource.class.getName());

	/* Resources's Broker Manager*/
	private BrokerManagerImpl brokerManager;
	/* Application's connection status */
	private boolean isCommunicating = false;
	/* Application's Session ID */
	private String sessionID = null;
	/* Resource owner */
	private String owner = "";
	/* List of the resource's available states*/
	private Vector states = null;
	
       
	/** Build an empty resource instance*/
    protected IbiResource() {
        super();
      }

        
	/**
	 * Construct a new resource.
	 *
	 * @param UID the resource's alphanumeric unique identifier
	 * @param eventDuration the event duration time for the resource
	 */
	protected IbiResource(String UID, EventDuration eventDuration) {
		setUID(UID);
		setVersion(-1);
		setEventDuration(eventDuration);
		// The list must exist before setCurrentState, which refuses any state not in it and would
		// otherwise rebuild the list from params.
		states = new Vector();
		states.addElement(DEFAULT_STATE);
		// This succeeds only because DEFAULT_STATE was added to the list just above.
		setCurrentState(DEFAULT_STATE);
	}

	
	/**
	 * Register the resource within the broker management.
	 * If the resource already has a related topic, nothing is done.
	 * 
	 * @param resDuration the resource duration time (minutes)
	 * @return zero if the operation is successful, a negative number otherwise
	 */
	public int register(int resDuration) {
		// Read through super because the overridden paramValue refuses reserved names and would
		// always return null for RESOURCE_TOPIC_ID. The same applies in the other methods below.
		String topicID = super.paramValue(RESOURCE_TOPIC_ID);
		// A missing or empty topic ID both count as not yet registered.
		if ((topicID != null) && (topicID.length()>0)) {
			LOG.warn("The resource is already registred");
			return 0;
			}
		setVersion(-1); //ask for a new registration (always)
		return update(resDuration, null);		
	}

	
	/**
	 * Update the resource on the broker and reload it with the broker's reply.
	 * 
	 * @param resDuration the resource new duration time (minutes)
	 * @param topics the topics to which the resource is related (null if none)
	 * @return zero if the operation request is successful, a negative number otherwise
	 */
	public int update(int resDuration, IbiTopic[] topics) {
		// A zero or negative duration is rejected with -2 before any connection attempt. Other
		// results are -1 when not connected, -5 when the reply has no resource, and -3 when the
		// request fails.
		if (resDuration<=0) {
			LOG.error("Duration has to be >= 0");
			return -2;
			}
		if (start() == false ) {
			LOG.error("Sysavex is not connected");
			return -1;
			}

		// Registered topic IDs are joined with "|", for example "t1" and "t2" give "t1|t2". Topics
		// with an empty registered ID are skipped, so a null array or only unregistered topics
		// give "". getTopicIDsForState splits this same format.
		String topicsString="";
		if (topics != null) 
			{ //add topics to current state
			for (int i=0; i<topics.length; i++) {
				if (topics[i].getRegistredID().length()>0) { //topic is already registred in the network
					if (topicsString.length()>0) topicsString+="|";
					topicsString+=topics[i].getRegistredID();
					}
				else LOG.warn("Topic with Name :"+topics[i].getName()+" is not registred");
			}
		}
		setCurrentState(DEFAULT_STATE); //Set the default state as current state anyway	
		ResourceParam paramOption= new ResourceParam();
		// Written through super because the overridden addParam refuses names starting with
		// STATES_PREFIX. Overwriting replaces the default state's old topic list.
		paramOption.setName(STATES_PREFIX+DEFAULT_STATE); //default state
		paramOption.setValue(topicsString); //related topicsID
		super.addParam(paramOption, true); // overwrite
			
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("UpdateResource");
		request.addPayload("sessionID", sessionID);
		// Serialized after the state parameters are set, so the broker receives the new topic
		// list.
		request.addPayload("resource", DiscoveryUtils.toXmlString(this));
		request.addPayload("resDuration", ""+resDuration);
	    NetworkMessage response = new NetworkMessageXml();
	    boolean ok = brokerManager.sendRequest(request, response);
	    // A reply counts only if it was sent, carries at least two parameters and is not an
	    // exception message.
	    if (ok &&(response.getParameterCount() >= 2) && !response.getMsgType().equals("MsgTypeException")) {
	    	String resourceString = response.getPayload("resource");
	    	if (resourceString == null) return -5;
	    	ResourceDescription result = new ResourceDescription(); // load the reply into a separate object first
	    	DiscoveryUtils.loadFromXML(result, resourceString);
	    	setWith(result);
	    	// Must follow setWith, because the state list is rebuilt from the params just copied
	    	// from the broker's reply.
	    	loadStates();
	    	return 0;
	    	}
	    else {
	    	LOG.error("The resource is outdated");
	    	return -3;
	    	}
	}

	
	/**
	 * Unregister the resource from the broker management system. 
	 * 
	 * @return zero if the operation is successful, a negative number otherwise
	 */
	public int unRegister() {
		if (start() == false ) {
			LOG.error("Sysavex is not connected");
			return -1;
			}
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("UnregisterResource");
		request.addPayload("sessionID", sessionID);
		request.addPayload("resource", DiscoveryUtils.toXmlString(this));
	    NetworkMessage response = new NetworkMessageXml();
	    boolean ok = brokerManager.sendRequest(request, response);
	    if (ok &&(response.getParameterCount() >= 2) && !response.getMsgType().equals("MsgTypeException")) 	return 0;
	    else return -5;
	}
	
	
	/**
	 * Subscribe to the resource. The resource has to be registred. Once subscribed, the application 
	 * will receive events related to the resource changes.
	 * 
	 * @return zero if the operation request is successful, a negative number otherwise 
	 */
	public int subscribe() {
		String topicID = super.paramValue(RESOURCE_TOPIC_ID);
		if (start() == false) {
			LOG.error("Sysavex is not connected");
			return -1;
			}
		if (topicID == null) {
			LOG.error("The resource is not registred yet");
			return -5;
			}
		IbiTopic topic = new IbiTopic(brokerManager);
		topic.setRegistredID(topicID);
		// Category 1 is the value IbiResourceEvent checks to treat an event as a resource event.
		topic.setTopicCategory(1); // resource topic category
		return topic.subscribe(); 
	}
	
	
	/**
	 * Unsubscribe from the resource. The application will not receive any event related to this resource
	 * 
	 * @return zero if the operation request is successful, a negative number otherwise 
	 */
	public int unSubscribe() {
		String topicID = super.paramValue(RESOURCE_TOPIC_ID);
		if (start() == false) {
			LOG.error("Sysavex is not connected");
			return -5;
			}
		if (topicID == null) {
			LOG.error("The resource is not registred yet");
			return -5;
			}
		IbiTopic topic = new IbiTopic(brokerManager);
		topic.setRegistredID(topicID);
		return topic.unSubscribe(); 
	}

	
	/**
	 * Get the complete history of the resource
	 * 
	 * @return an array of IbiResourceEvent object related to the resource, or null if not connected or not registred
	 */
	public IbiResourceEvent[] getResourceHistory(){
		String topicID = super.paramValue(RESOURCE_TOPIC_ID);
		if ((start() == false) || (topicID == null)) return null;
		IbiTopic topic = new IbiTopic(brokerManager);
		topic.setRegistredID(topicID);
		return translateEventsToResources(topic.getTopicEvents());
	}


	/**
	 * Get the latest values of the resource
	 * 
	 * @return an array of IbiResourceEvent object related to the resource, or null if not connected or not registred
	 */
	public IbiResourceEvent[] getLatestResourceHistory(){
		String topicID = super.paramValue(RESOURCE_TOPIC_ID);
		if ((start() == false) || (topicID == null)) return null;
		IbiTopic topic = new IbiTopic(brokerManager);
		topic.setRegistredID(topicID);
		return translateEventsToResources(topic.getLatestTopicEvents());
	}


	/**
	 * Add the given parameter to the resource. Reserved parameter names are refused
	 * 
	 * @param param the parameter to be added
	 * @param override if true, the old parameter related to the given name will be overwritten
	 * @return true if the operation is successful, false otherwise
	 */
	@Override
	public boolean addParam(ResourceParam param, boolean override) {
		if (checkReservedParamName(param.getName())) return false;
		super.addParam(param, override);
		return true;
	}


	/**
	 * Retrieve all not-reserved parameters of the resource
	 * 
	 * @return an array of ResourceParam objects related to the resource (can be empty)
	 */
	public ResourceParam[] getParam() {
		Vector paramsVector = new Vector();
		// params is the inherited array. Each reserved entry skipped here also logs an error
		// through checkReservedParamName.
		for (int i=0; i<params.length; i++){
			if (!checkReservedParamName(params[i].getName())) paramsVector.addElement(params[i]);
			}
		ResourceParam []paramsResult = new ResourceParam[paramsVector.size()];
		for (int i=0; i<paramsVector.size(); i++) {
			paramsResult[i]= (ResourceParam) paramsVector.elementAt(i);
			}
		return paramsResult;
	}


	/**
	 * Get the value of the parameter related to the given name. Reserved parameter names are refused
	 * 
	 * @param paramName the parameter name
	 * @return the parameter related to the given name, or null if the parameter doesn't exists or is reserved
	 */
	@Override
	public String paramValue(String paramName) {
		if (checkReservedParamName(paramName)) return null;
		return super.paramValue(paramName);
	}

	
	/**
	 * Set the event duration of the resource
	 * @param eventDuration the event duration
	 */
	public void setEventDuration(EventDuration eventDuration){
		// Stored under a reserved name, so this goes through super.addParam and overwrites the
		// previous value. A null duration throws NullPointerException on toString.
		super.addParam(new ResourceParam(RESOURCE_EVENT_DURATION, eventDuration.toString()), true);	
		}
	
	
	/**
	 * Retreive the event duration of the resource
	 * @return the event duration requested for the resource
	 */
	public EventDuration getEventDuration(){
		return EventDuration.valueOf(super.paramValue(RESOURCE_EVENT_DURATION));
		}


/*--------------------------------------------------------------------------------------------*/

	/**
	 * Read the states of the resource
	 * 
	 */
	private void loadStates() {
		// Always rebuilt from scratch, so states removed from params disappear. The prefix is
		// stripped, for example "ResEventState:ResEventDefaultState" gives "ResEventDefaultState".
		states= new Vector();
		for (int i=0; i<params.length; i++){
			ResourceParam param = params[i];
			if (param.getName().startsWith(STATES_PREFIX))
				states.addElement(param.getName().substring(STATES_PREFIX.length(), param.getName().length())); //remove the prefix "STATES_PREFIX"
				}
		}

	
	/**
	 * Check and initialize the requirements to use the Broker and authenticate the application if needed
	 * 
	 * @return true if the operation is successful, false otherwise
	 */
	private boolean start() {
		try	{
			// A negative broker status counts as not connected.
			if ((brokerManager == null) || (brokerManager.getBrokerStatus()<0)) return false;
			// The session ID and owner are fetched only once and then reused until an exception
			// resets isCommunicating.
			if (isCommunicating == false){
				String brokerAddr= brokerManager.getBrokerAddress();
				sessionID = AuthenticationManager.getInstance().getSessionID(brokerAddr, new NetworkMessageXml());
				if (sessionID==null) return false;
				// An owner already set is kept. Only an empty one is filled with the current
				// login.
				if (owner.equals("")) owner = AuthenticationManager.getInstance().getCurrentUserLogin();
				isCommunicating = true;
				}
			}
		catch(Exception e) {
			e.printStackTrace();
			// Resetting the flag makes the next call try authentication again.
			isCommunicating = false;
 			}
		return isCommunicating;
		}
	

	/**
	 * Check if the given parameter name is reserved or not
	 * 
	 * @param paramName the parameter name to be checked
	 * @return true if the given parameter name is reserved, false otherwise
	 */
	private boolean checkReservedParamName(String paramName) {
		// Only the state names are matched by prefix. The other reserved names must match exactly.
		if (paramName.startsWith(STATES_PREFIX)) {
			LOG.error("The suffix \""+STATES_PREFIX+"\" of the param name is reserved");
			return true;
			}		
		if (paramName.equals(CURRENT_STATE)) {
			LOG.error("\""+CURRENT_STATE+"\" of the param name is reserved");
			return true;
			}		
		if (paramName.equals(RESOURCE_TOPIC_ID)) {
			LOG.error("\""+RESOURCE_TOPIC_ID+"\" of the param name is reserved");
			return true;
			}
		if (paramName.equals(RESOURCE_WRITE_AC)) {
			LOG.error("\""+RESOURCE_WRITE_AC+"\" of the param name is reserved");
			return true;
			}		
		if (paramName.equals(RESOURCE_READ_AC)) {
			LOG.error("\""+RESOURCE_READ_AC+"\" of the param name is reserved");
			return true;
			}		
		if (paramName.equals(RESOURCE_EVENT_DURATION)) {
			LOG.error("\""+RESOURCE_EVENT_DURATION+"\" of the param name is reserved");
			return true;
			}		
	  return false;
	}
	
	
	/**
	 * Translates an array of IbiTopicEvent to an array of IbiResourceEvent
	 * 
	 * @param events the array of IbiTopicEvent to be translated
	 * @return the translated array of IbiResourceEvent
	 */
	private IbiResourceEvent[] translateEventsToResources(IbiTopicEvent[] events){
		// The result has the same length and order as events.
		IbiResourceEvent[] result = new IbiResourceEvent [events.length];
		for (int i=0; i<events.length; i++){
			result[i]= new IbiResourceEvent (events[i]);
			}
		return result;
		}
	
	
	
	/*------------------------------------Protected Methods--------------------------------------*/
	
	/**
	 * Set the broker manager used by the resource
	 *
	 */
	protected void setBrokerManager(BrokerManagerImpl brokerManager){
		this.brokerManager=brokerManager;
		}


	
	/**
	 * Get the current resource's state
	 * 
	 * @return the resouce state's name
	 */
	protected String getCurrentStates() {
		return super.paramValue(CURRENT_STATE);
	}

	
	/**
	 * Set the current resource's state
	 * 
	 * @param state the state name of the state that has to be set
	 * @return true if the operation is successful, false otherwise
	 */
	protected boolean setCurrentState(String state) {
		// With the no-arg constructor the list is still null here, so it is derived from the
		// current params.
		if (states == null) loadStates(); //first search for states of this resource
		// An unknown state leaves the current state unchanged and returns false.
		if (!states.contains(state)) return false;
		ResourceParam paramState = new ResourceParam();
		paramState.setName(CURRENT_STATE);
		paramState.setValue(state);
		super.addParam(paramState, true); // add new current state	
		return true;
		}


	/**
	 * Parameter name is reserved:
	 * get its value
	 * 
	 * @param paramName the parameter name which is looking for its value
	 * @return parameter's value related to the given name if exists, null otherwise
	 */
	protected String getReservedParamValue(String paramName) {
		// Package and subclass access to reserved names, bypassing the refusal in paramValue.
		return super.paramValue(paramName);
	}


	/**
	 * Parameter name is reserved:
	 *  set its value
	 * 
	 * @param param a new parameter object or an object that has to overwrite the old related to the same name
	 * @param override if true, the old parmeter related to the given name will be overwritten
	 * @return true if the operation is successful, false otherwise
	 */
	protected boolean setReservedParam(ResourceParam param, boolean override) {
		// Skips the reserved-name check done by the public addParam.
		return super.addParam(param, override);
		}


	/**
	 * Get the topic ID list related to the given resource's state
	 * 
	 * @param state the resource's state
	 * @return a vector containing the topics related to the given state
	 */
	protected Vector getTopicIDsForState (String state){
		// Returns null when the state has no parameter. An empty value gives an empty vector.
		String topicIDsString =  super.paramValue(STATES_PREFIX+state);
		if (topicIDsString==null) return null;
		Vector topicIDs= new Vector();
		int index=topicIDsString.indexOf("|");
		while (index>=0)
			{
			topicIDs.addElement(topicIDsString.substring(0, index));
			topicIDsString=topicIDsString.substring(index+1, topicIDsString.length());
			index=topicIDsString.indexOf("|");
			}
		// Keeps the last piece, for example "t1|t2" gives t1 and then t2. A trailing "|" adds no
		// empty entry.
		if (topicIDsString.length()>0) topicIDs.addElement(topicIDsString);
		return topicIDs;
		}
	
	
	/**
	 * Get all topics ID related to the resource
	 * 
	 * @return a vector containing the IDs of the topics related to the resource
	 */
	protected Vector getTopicIDs () {
		// Collects the union over all states, keeping each topic ID once in first-seen order.
		if (states == null) loadStates(); //first search for states of this resource
		Vector topicIDs= new Vector();
		Enumeration stateEnum=states.elements();
		while (stateEnum.hasMoreElements()){
			Vector topicIDsState=getTopicIDsForState(stateEnum.nextElement().toString());
			// A state with no topic list yet, such as the default state before the first update,
			// adds none.
			if (topicIDsState==null) continue;
			Enumeration topicEnum=topicIDsState.elements();
			while (topicEnum.hasMoreElements()){
				String topicID=topicEnum.nextElement().toString();
				if (!topicIDs.contains(topicID))  topicIDs.addElement(topicID);
				}
			}
		return topicIDs;
		}

	}
