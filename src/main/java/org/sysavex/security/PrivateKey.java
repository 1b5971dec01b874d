package org.sysavex.security;

/**
 * A private key as the security wrappers handle it.
 */
public class PrivateKey {

	/**
	 * The wrapped key: an RSAPrivateCrtKeyParameters
	 */
	public Object privateKeyObj;

	public PrivateKey() {
	}
}
