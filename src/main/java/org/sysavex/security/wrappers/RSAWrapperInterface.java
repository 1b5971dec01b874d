package org.sysavex.security.wrappers;

/**
 * Keys and key pairs are opaque Objects. Pass only values created by the same implementation, and
 * apply getPrivateFromKeyPair or getPublicFromKeyPair to what generateKeyPair returned.
 */
public interface RSAWrapperInterface {

	/** Generate a KeyPair. */
	public Object generateKeyPair(int bits);

	/** Gets out the private key from the keypair. */
	public Object getPrivateFromKeyPair(Object keyPair);

	/** Gets out the public key from the keypair. */
	public Object getPublicFromKeyPair(Object keyPair);

	/** Encrypt with the public key of the recipient. */
	public byte[] encryptWithPublic(byte[] bytes, Object PublicKey);

	/** Decrypt with the private key from self. */
	public byte[] decryptWithPrivate(byte[] bytes, Object PrivateKey);

	/** Encrypt with the own private key. */
	public byte[] encryptWithPrivate(byte[] bytes, Object PrivateKey);

	/** Decrypt with the public key of the party that encrypted with its private key. */
	public byte[] decryptWithPublic(byte[] bytes, Object publicKey);

	/** Get the public of the certificate. */
	public Object getPublicFromCertificate(Object o);

	/**
	 * Rebuilds a public key object from its byte form.
	 */
	public Object decodePublicKey(byte[] bytes);

}
