package org.sysavex.security;

/**
 * Thrown when a security operation (keystore, cipher, signature, certificate) fails.
 */
public class SysavexSecurityException extends Exception {

	public SysavexSecurityException() {
		super();
	}

	public SysavexSecurityException(String message) {
		super(message);
	}
}
