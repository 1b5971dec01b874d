package org.sysavex.communication.common;

import java.util.Vector;

import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;

/**
 * A connection object represents an established relationship between two components
 * A relationship always has a source and a destination can have multiple destination.
 * <ul>In sender mode all collocated receiver services with destination will act as listener
 * for response of the sender in a p2p fashion the receiver just send messages
 * sender and request to the defined sender and respond to will notify all listener.
 * This behavior allows to only define one instance of the interface in sender mode
 * and multiple instance in receiver mode. The sender component send a request with an ID
 * that will be stored in the connection information block.
 * 
 * <ul>In the sender mode a Connection connects the source component (sender service)
 * with a destination component by using specific plugin interfaces (XMPP,HTTP,etc).
 * The Connection contains a list of established communication sessions for each plugin interfaces.
 * This allows to know if the source and destination are reachable and over which channels.
 * <ul>Each connection is identified by a connectionId.
 * The connectionId is tied to the destination component.
 * The source component (sender) has always the role Sender.
 * The directional part of the role indicates if it is the source or the destination part
 * of the communication session.
 * 
 * In the receiver mode we only admits only one Connection object for all receiver services.
 * However there can be multiple destination Id assigned to this connection.
 * 
 * There are no notion of source/destination with no direction in the listening mode. 
 * ConnectionOptions gives additional tuning parameters for the connection.
 * A connection is realized with one or more plugin objects.
 * Each plugin object is at source and destination part of the connection.
 * 
 */
public class Connection {

	/**
	 * counter to generate a uniq id per connection
	 */
	private static int connectionCounter = 1;

	/**
	 * the connectionId uniquely generated at Connection initialization
	 */
	private int connectionId = -1;

	/**
	 * The actual communication mode is defined by the first successful
	 * communication channel for transferring data. At startup it is "none" and
	 * is enriched with the plugin information if one plugin could establish a
	 * connection with the destination.
	 */
	private CommunicationMode actualCommMode = new CommunicationMode();

	/**
	 * The preferred communication mode is the mode targeted by the communication
	 * stack. This mode will allow to establish optimal communication between
	 * the communicating peers.
	 * 
	 * By default this is an empty CommunicationMode.
	 */
	private CommunicationMode preferredCommMode = new CommunicationMode();

	/**
	 * The communication role of the generating component.
	 * By default this role is 0 (not set).
	 */
	private int commRole = CommunicationConstants.ROLE_UNSET;

	/**
	 * The communication flow of the generating component.
	 * Those are the values: 
	 * {@link IbiComponent#CONNECT_FLOW_IN},
	 * {@link IbiComponent#CONNECT_FLOW_OUT},
	 * {@link IbiComponent#CONNECT_FLOW_IN_OUT}.
	 */
	private int communicationFlow;

	/**
	 * The source Ibiurl : source.componentId.servicePort.group in
	 * ChannelEndpoint.toString()
	 */
	private IBIURL sourceId = null;

	/**
	 * A pool of interface plugin objects connected for this connection
	 */
	private Vector pluginInterfaces = new Vector();

	/**
	 * Keeps the resolver information of the ibiurl if any This resolvinfo is
	 * used to select the transport plugin
	 */
	private ResolvInfo resolvInfo = null;

	/**
	 * The list of Destination Id
	 */
	private Vector destinationsId = new Vector();

	/**
	 * The options used to establish this connection This is stored to verify if
	 * all options are the same for multiple createConnection calls The options
	 * defines only the needed parameter
	 */
	private CommunicationOptions options = new CommunicationOptions();

	/**
	 * Number of active listener for this connection
	 * Multiple listener are allowed only if all options are the same and the
	 * same receiver/source Ids
	 */
	private int nbListner = 0;

	/**
	 * Constructor
	 */
	public Connection() {
		// Ids come from a class-wide counter starting at 1, so the first Connection gets 1, the
		// next 2, and so on; -1 is seen only before this line runs.
		connectionId = connectionCounter++;
		// The creator counts as the first listener, so a connection with no addListner() call
		// terminates its interfaces on the first terminate().
		nbListner++;
	}

	/**
	 * Indicates that somone else is a listener of this connection
	 */
	public void addListner() {
		// Every extra sharer must later call terminate() once; the interfaces are closed only when
		// the count is back at zero.
		nbListner++;
	}

	/**
	 * Get the ResolvInfo of this connection
	 * @return the resolInfo
	 */
	public ResolvInfo getResolvInfo() {
		return resolvInfo;
	}

	/**
	 * Set the ResolvInfo on this connection
	 * @param resolvInfo
	 *            the resolInfo to set
	 */
	public void setResolvInfo(ResolvInfo resolvInfo) {
		this.resolvInfo = resolvInfo;
	}
	
	/**
	 * removes all interfaces from this connection object
	 */
	public void initPluginInterfaces() {
		// Only drops the references; the interfaces are not terminated here, only terminate() does
		// that.
		this.pluginInterfaces.removeAllElements();
	}

	/**
	 * Returns the number of plugin interfaces on this connection
	 * 
	 * @return
	 */
	public int getPluginInterfacesNumber() {
		return this.pluginInterfaces.size();
	}

	/**
	 * Get the plugin interface at the given position of the pool
	 * @param index
	 * @return
	 */
	public PluginInterface getPluginInterface(int index) {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
		return (PluginInterface) this.pluginInterfaces.elementAt(index);
	}

	/**
	 * Add a PluginInterface element to the pool of the Connection
	 */
	public void addPluginInterface(PluginInterface pluginInterface_ ) {
		pluginInterfaces.addElement(pluginInterface_);
	}

	/**
	 * Get the PluginInterface array
	 * 
	 * @return
	 */
	public Vector getPlginInterfacesArray() {
		// Returns the live pool, not a copy: removing from it (as the receiver callback does)
		// changes what terminate() will walk over.
		return pluginInterfaces;
	}

	/**
	 * Get the connectionId for this Connection
	 * 
	 * @return int
	 */
	public int getConnectionId() {
		return connectionId;
	}

	/**
	 * Get the actual communication mode
	 * 
	 * @return CommunicationMode
	 */
	public CommunicationMode getCommunicationMode() {
		return actualCommMode;
	}

	/**
	 * Set the actual communication mode
	 * 
	 * @param realMode
	 */
	public void setCommunicationMode(CommunicationMode realMode) {
		this.actualCommMode = realMode;
	}

	/**
	 * get the communication role
	 * @return the role, 0 if it was never set
	 */
	public int getCommunicationRole() {
		return commRole;
	}

	/**
	 * Set the communication role
	 * @param commRole
	 * 			only the roles 1 and 2 are accepted, other values are ignored
	 */
	public void setCommunicationRole(int commRole) {
		// There is no default branch, so any other value keeps the previous role and a role once
		// set can never return to 0.
		switch(commRole){
		case CommunicationConstants.ROLE_RECEIVER: 
		case CommunicationConstants.ROLE_SENDER:
			this.commRole = commRole;
		}
	}

	/**
	 * Get the list of destination IDs.
	 * @return
	 */
	public Vector getDestinationsId() {
		return destinationsId;
	}
	
	/**
	 * Adds a destination Id if it is not already in the list.
	 * @param destinationId
	 */
	public void addDestinationId(IBIURL destinationId) {
		// Duplicates are detected with IBIURL.equals, so equal urls from different objects are
		// stored once.
		if (!destinationsId.contains(destinationId)) {
			destinationsId.addElement(destinationId);
		}
	}

	/**
	 * Get the source Id.
	 * In the case of a IbiSender this is the local
	 * sending component ID. In the case of the IbiReceiverSender
	 * This is the sending Id as listed in the request.
	 * In this case all new messages will have the source Id (destination of original message).
	 * @return
	 */
	public IBIURL getSourceId() {
		return sourceId;
	}

	/**
	 * Sets the source Id. This method will set only not null entries.
	 * @param sourceId
	 */
	public void setSourceId(IBIURL sourceId) {
		// A null argument is ignored, so it cannot clear a source set earlier.
		if (sourceId != null) {
			this.sourceId = sourceId;
		}
	}

	/**
	 * Set the communication Flow of this connection
	 * @param communicationFlow
	 * 			can be values acc. {@link IbiComponent#CONNECT_FLOW_IN}, 
	 * 			{@link IbiComponent#CONNECT_FLOW_OUT},
	 * 			{@link IbiComponent#CONNECT_FLOW_IN_OUT},
	 */
	public void setCommunicationFlow(int communicationFlow) {
		this.communicationFlow = communicationFlow;
	}
	
	/**
	 * Get the communication flow of the connection
	 * @return
	 * 			can be values acc. {@link IbiComponent#CONNECT_FLOW_IN}, 
	 * 			{@link IbiComponent#CONNECT_FLOW_OUT},
	 * 			{@link IbiComponent#CONNECT_FLOW_IN_OUT},
	 */
	public int getCommunicationFlow() {
		return communicationFlow;
	}

	/**
	 * sets a copy of the options
	 * 
	 * @param options
	 */
	public void setOptions(CommunicationOptions options) {
		// Stores a clone so later changes to the caller's object do not alter this connection; a
		// null argument throws NullPointerException.
		this.options = (CommunicationOptions) options.clone();
	}

	/**
	 * Get the options
	 * 
	 * @return
	 */
	public CommunicationOptions getOptions() {
		return options;
	}

	/**
	 * @param connectionPref the preferred CommunicationMode
	 */
	public void setPreferredCommunicationMode(CommunicationMode connectionPref) {
		this.preferredCommMode = connectionPref;
	}

	/**
	 * @return the preferred CommunicationMode
	 */
	public CommunicationMode getPreferredCommunicationMode() {
		return preferredCommMode;
	}

	/**
	 * Terminate the connection. All interfaces are terminated.
	 * This method should be called only by one listener.
	 * Return true if all listener have called the terminate() method
	 */
	public boolean terminate() {
		// Decremented before the test, so only the call that brings the count exactly to zero
		// terminates the interfaces; they stay in the pool afterwards.
		nbListner--;
		if (nbListner == 0) {
			for (int x = 0; x < pluginInterfaces.size(); x++) {
				PluginInterface tmpInterface = (PluginInterface) this.pluginInterfaces.elementAt(x);
				tmpInterface.terminate();
			}
			return true;
		}
		return false;
	}
}
