package org.sysavex.bouncycastle.wrappers;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AES key as the keystore stores it.
 */
public class SymetricKey implements SecretKey {

	private static final long serialVersionUID = 1L;

	private final byte[] key;

	/**
	 * @param key the raw key bytes (copied)
	 */
	public SymetricKey(byte[] key) {
		this.key = (byte[]) key.clone();
	}

	public String getAlgorithm() {
		return "AES";
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return (byte[]) key.clone();
	}

	/**
	 * The keystore seals keys by serialization and reloads only SecretKeySpec, so a
	 * SecretKeySpec is written in place of this object.
	 */
	Object writeReplace() {
		return new SecretKeySpec(key, "AES");
	}
}
