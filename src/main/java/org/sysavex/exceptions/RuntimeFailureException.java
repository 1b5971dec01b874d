package org.sysavex.exceptions;

/**
 * Thrown when a manager or a component cannot be started or used at run time.
 */
public class RuntimeFailureException extends Exception {

	public RuntimeFailureException() {
		super();
	}

	public RuntimeFailureException(String message) {
		super(message);
	}
}
