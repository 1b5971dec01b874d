package org.sysavex.security;

/**
 * A certificate and its private key (the typed twin of RMSKeyPair).
 */
public class KeyPair {

	public Certificate cert;
	public PrivateKey privKey;

	public KeyPair() {
	}
}
