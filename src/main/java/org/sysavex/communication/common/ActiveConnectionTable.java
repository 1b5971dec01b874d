/*
 * Holds connections in a Hashtable keyed by their integer connection ID and answers lookups by ID,
 * by source combined with a sender or receiver role, or by destination. Source lookups scan the
 * entries and return the first match in the table's enumeration order, which Hashtable does not
 * fix, so when several connections match, which one comes back is not defined. terminate calls
 * terminate on each stored connection and then empties the table.
 */
package org.sysavex.communication.common;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * This class contains all the active connections in the system.
 */
public class ActiveConnectionTable {
	// logger
	private final static IbiLoggerInterface LOG = Log.getLog( ActiveConnectionTable.class.getName() );

	private Hashtable connectionsTable = null; // connection id -> Connection

	public ActiveConnectionTable()
	{
		connectionsTable = new Hashtable();
	}

	/**
	 * Returns -1 for a null connection, otherwise the connection's own ID; an ID that is already
	 * present has its earlier entry replaced.
	 */
	public synchronized int addConnection(Connection connection) {
		if ( connection == null ) {return -1;}
		if ( connection.getDestinationsId().size() == 0 ){
			if (Log.DEBUG_MODE) { LOG.trace(" - addConnection src " + connection.getSourceId().toString() ); }
		}else{
			if (Log.DEBUG_MODE) {LOG.trace(" - addConnection src " + connection.getSourceId() + " dst "+ connection.getDestinationsId()); }
		}
		
		connectionsTable.put( new Integer(connection.getConnectionId()) ,  connection );
		return connection.getConnectionId();
	}

	public synchronized Connection getConnection(int connectionId) {
		return (Connection) connectionsTable.get(new Integer(connectionId));
	}

	public synchronized boolean deleteConnection(int connectionId) {
		// Returns false for an unknown ID, so callers can tell a real removal from a no-op.
		if (!connectionsTable.containsKey( new Integer(connectionId))){return false;}
		connectionsTable.remove(new Integer(connectionId));
		return true;
	}

	public synchronized Connection getReceiverConnection(IBIURL sourceId) {
		boolean found = false;
		if (sourceId == null){return null;}
		Connection tmpConn;
		Enumeration keysEnum = this.connectionsTable.keys();
		// found is never set, so the loop ends either by returning the first receiver whose source
		// equals sourceId or by running out of entries.
		while (keysEnum.hasMoreElements() && !found){
			tmpConn  = (Connection) this.connectionsTable.get( (Integer)keysEnum.nextElement() );
			if( tmpConn != null ) {
				if (tmpConn.getCommunicationRole() == CommunicationConstants.ROLE_RECEIVER && tmpConn.getSourceId().equals(sourceId)) return tmpConn;
			}
		}
		if (Log.DEBUG_MODE) {LOG.trace(" - message listenner for " + sourceId.toString()+" incoming message not found");}
		return null;
	}

	public synchronized Connection getSenderConnectionIdFromSourceId(IBIURL sourceId) {
		boolean found = false;
		if (sourceId == null){return null;}
		Connection tmpConn;
		Enumeration keysEnum = this.connectionsTable.keys();
		while (keysEnum.hasMoreElements() && !found){
			tmpConn  = (Connection) this.connectionsTable.get( (Integer)keysEnum.nextElement() );
			if( tmpConn != null ) {
				if (tmpConn.getCommunicationRole() == CommunicationConstants.ROLE_SENDER && tmpConn.getSourceId().equals(sourceId)) return tmpConn;
			}
		}
		if (Log.DEBUG_MODE) {LOG.trace(" - message listenner for " + sourceId.toString()+" incoming message not found");}
		return null;
	}

	/**
	 * Collects the Connection objects themselves, not their IDs: an empty Vector when nothing
	 * matches, and null only for a null argument.
	 */
	public synchronized Vector getConnectionIdFromDestinationId(IBIURL destinationId) {
		boolean found = false;
		if (destinationId == null){return null;}
		Vector result =  new Vector();
		Connection tmpConn;
		Enumeration keysEnum = this.connectionsTable.keys();
		while (keysEnum.hasMoreElements() && !found){
			tmpConn  = (Connection) this.connectionsTable.get( (Integer)keysEnum.nextElement() );

			if( tmpConn != null ) {
				// Connections without destinations are skipped; every connection listing the
				// destination is added, whatever its role.
				if (tmpConn.getDestinationsId().size() > 0 ){
					if (tmpConn.getDestinationsId().contains(destinationId)){
						result.addElement(  tmpConn );
					}
				}
			}
		}
		return result;
	}


	public synchronized void terminate() {
		Connection tmpConn;
		Enumeration KeysEnum = this.connectionsTable.keys();
		while ( KeysEnum.hasMoreElements() ){
			tmpConn  = (Connection) this.connectionsTable.get( (Integer)KeysEnum.nextElement() );
			if( tmpConn != null ) {
				tmpConn.terminate();
			}
		}
		// The table is emptied only after each stored connection has had terminate called.
		this.connectionsTable.clear();
	}

	// sender connection whose first plugin is multicast
	public Connection getSenderMulticastConnection(IBIURL sourceId) {
		Connection tmpConn;
		Enumeration keysEnum = this.connectionsTable.keys();
		while (keysEnum.hasMoreElements() ){
			tmpConn = (Connection) this.connectionsTable.get( (Integer)keysEnum.nextElement() );
			if( tmpConn != null ) {
				if (tmpConn.getCommunicationRole() == CommunicationConstants.ROLE_SENDER && tmpConn.getSourceId().equals(sourceId)) {
					// Only the plugin at index 0 decides whether the sender counts as multicast; a
					// matching sender whose first plugin is not multicast is passed over and the
					// scan goes on.
					PluginInterface pgi = tmpConn.getPluginInterface(0);	
					if (pgi != null &&  pgi.isMulticast() ) {
						return tmpConn;
					}
				}
			}
		}
		return null;
	}

}
