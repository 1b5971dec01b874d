package org.sysavex.exceptions;

/**
 * Thrown when a file exchange cannot go on.
 */
public class ExchangeManagerException extends Exception {

	public ExchangeManagerException() {
		super();
	}

	public ExchangeManagerException(String message) {
		super(message);
	}
}
