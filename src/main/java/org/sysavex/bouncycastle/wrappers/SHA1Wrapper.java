package org.sysavex.bouncycastle.wrappers;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.sysavex.security.wrappers.SHA1WrapperInterface;
import org.sysavex.utils.Methods;

/**
 * Concrete implementation of SHA1WrapperInterface on BouncyCastle: the digest as 40 lower-case
 * hexadecimal characters.
 */
public class SHA1Wrapper implements SHA1WrapperInterface {

	public SHA1Wrapper() {
	}

	/**
	 * @return the SHA-1 of the UTF-8 bytes of text
	 */
	public String getHash(String text) {
		try {
			return getHash(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public String getHash(byte[] bytes) {
		SHA1Digest digest = new SHA1Digest();
		digest.update(bytes, 0, bytes.length);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return Methods.byteToHex(hash);
	}
}
