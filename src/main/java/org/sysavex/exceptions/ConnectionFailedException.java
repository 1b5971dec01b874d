package org.sysavex.exceptions;

/**
 * Thrown when a connection to a peer, a plug-in or a server cannot be set up or used.
 */
public class ConnectionFailedException extends Exception {

	public ConnectionFailedException() {
		super();
	}

	public ConnectionFailedException(String message) {
		super(message);
	}
}
