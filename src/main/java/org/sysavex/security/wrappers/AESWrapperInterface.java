/*
 * Declares AES key generation and string, hex-string and byte-array encode and decode operations,
 * each keyed by a string.
 */
package org.sysavex.security.wrappers;

/**
 * Interface for a AES wrapper.
 */
public interface AESWrapperInterface {

	/** Generate a symmetric key using AES key generation. */
	public byte[] generateKey(int bits);

	public String encodeString(String text, String key);

	public String decodeString(String text, String key);

	public String encodeHexString(String text, String key);

	public String decodeHexString(String text, String key);

	public byte[] encodeBytes(byte[] bytes, String key);

	/**
	 * This overload writes into the caller's output array instead of returning a new one, and
	 * returns an int.
	 */
	public int encodeBytes(byte[] data, int offset, int datalen, byte[] output, String key);

	public byte[] decodeBytes(byte[] bytes, String key);

	public int decodeBytes(byte[] data, int offset, int datalen, byte[] output, String key);

	public byte[] generateKey(int bitlength, String algorithm);
}
