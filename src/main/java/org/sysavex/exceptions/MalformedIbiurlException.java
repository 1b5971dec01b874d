package org.sysavex.exceptions;

/**
 * Thrown when a string is not a valid IBIURL.
 */
public class MalformedIbiurlException extends Exception {

	public MalformedIbiurlException() {
		super();
	}

	public MalformedIbiurlException(String message) {
		super(message);
	}
}
