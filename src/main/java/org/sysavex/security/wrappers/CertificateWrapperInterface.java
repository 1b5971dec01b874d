package org.sysavex.security.wrappers;

/**
 * Certificates and keys pass through as Object so each platform can supply its own types; callers
 * must hand back only objects produced by the same implementation.
 */
public interface CertificateWrapperInterface {
	
	/**
	 * Load a (X.509 compliant) certificate.
	 * @param certificateBytes
	 * @return A certificate object which can be handled with the cryptographic functions.
	 */
	public Object loadCertificate(byte[] certificateBytes);
	
	/**
	 * Load a keypair.
	 * @param keypairBytes
	 * @return A object which can be handled with the cryptographic functions (For JSR -> PrivateKey).
	 */
	public Object loadKeyPair(byte[] keypairBytes);
	
	/**
	 * Verify a certificate.
	 * @param certificate
	 * @return 0 if the verification was successful. 1 if the certificate has expired, 2 if it has not been verified yet.
	 */
	public int verifyCertificate(Object certificate);
	
	/**
	 * Get a string variant of a certificate object.
	 * @param certificate
	 * @return
	 */
	public String getCertificateAsString(Object certificate);
	
	/**
	 * Get a string variant of a keypair object.
	 * @param key
	 * @return
	 */
	public String getKeyAsString(Object key);
	
}
