package org.sysavex.communication.common;

import org.sysavex.utils.DataBuffer;

/**
 * Receives the messages and status changes of a plugin.
 */
public interface MessageCallback {

	/**
	 * Called when a message is received.
	 * @param connectionId the connection identifier
	 * @param tag the channel the message came from
	 * @param msg the message
	 */
	public void receivedMessage(int connectionId, int tag, DataBuffer msg);

	/**
	 * Called when the status of a connection changes.
	 * @param connectionId the connection identifier
	 * @param statusCode the status code
	 * @param plugin the plugin reporting the status
	 */
	public void connectionStatus(int connectionId, int statusCode, PluginInterface plugin);

}
