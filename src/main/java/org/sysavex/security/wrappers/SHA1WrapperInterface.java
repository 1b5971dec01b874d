/*
 * Declares string-valued hashing of either a string or raw bytes.
 */
package org.sysavex.security.wrappers;

/**
 * Interface of SHA1.
 * 
 */
public interface SHA1WrapperInterface {

	public String getHash(String text);

	public String getHash(byte[] bytes);
}
