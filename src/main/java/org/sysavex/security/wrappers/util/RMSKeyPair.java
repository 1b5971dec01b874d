package org.sysavex.security.wrappers.util;

/**
 * A container which combines a certificate and the corresponding private key.
 * In the j2se version the certificate is a chain (array).
 * 
 */
public class RMSKeyPair {

	public Object privKey;
	public Object cert;
	
	/**
	 * Callers assign privKey and cert directly; both stay null until they do.
	 */
	public RMSKeyPair() {
	}

}
