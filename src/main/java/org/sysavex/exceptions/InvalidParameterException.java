package org.sysavex.exceptions;

/**
 * Thrown when a manager refuses a parameter that is null, empty or malformed.
 */
public class InvalidParameterException extends Exception {

	public InvalidParameterException() {
		super();
	}

	public InvalidParameterException(String message) {
		super(message);
	}
}
