package org.sysavex.security;

/**
 * A certificate as the security wrappers handle it.
 */
public class Certificate {

	/**
	 * The wrapped certificate: an X509CertificateStructure, or a java.security.cert.X509Certificate
	 */
	public Object certificateObj;

	public Certificate() {
	}
}
