package org.sysavex.bouncycastle.wrappers;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.sysavex.security.wrappers.AESWrapperInterface;
import org.sysavex.utils.Base64;
import org.sysavex.utils.Methods;

/**
 * Concrete implementation of AESWrapperInterface on BouncyCastle: AES in CBC mode with PKCS#7
 * padding and a random IV, which leads the output. Keys are given as the hexadecimal string of
 * their bytes.
 */
public class AESWrapper implements AESWrapperInterface {

	private static final int IV_LENGTH = 16;

	private final SecureRandom random = new SecureRandom();

	public AESWrapper() {
	}

	/**
	 * @param bits the number of random bytes to return
	 */
	public byte[] generateKey(int bits) {
		byte[] key = new byte[bits];
		random.nextBytes(key);
		return key;
	}

	/**
	 * @param bitlength the number of bytes to return (at most 32)
	 * @param algorithm the passphrase the key derives from (the same passphrase gives the same key)
	 */
	public byte[] generateKey(int bitlength, String algorithm) {
		byte[] phrase = utf8(algorithm);
		SHA256Digest digest = new SHA256Digest();
		digest.update(phrase, 0, phrase.length);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		byte[] key = new byte[bitlength];
		System.arraycopy(hash, 0, key, 0, bitlength);
		return key;
	}

	public String encodeString(String text, String key) {
		byte[] res = encodeBytes(utf8(text), key);
		return (res == null) ? null : Base64.encode(res);
	}

	public String decodeString(String text, String key) {
		return string(decodeBytes(Base64.decode(text), key));
	}

	public String encodeHexString(String text, String key) {
		byte[] res = encodeBytes(utf8(text), key);
		return (res == null) ? null : Methods.byteToHex(res);
	}

	public String decodeHexString(String text, String key) {
		try {
			return string(decodeBytes(Methods.hexToByte(text), key));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public byte[] encodeBytes(byte[] bytes, String key) {
		return (bytes == null) ? null : process(true, bytes, 0, bytes.length, key);
	}

	public int encodeBytes(byte[] data, int offset, int datalen, byte[] output, String key) {
		return copy(process(true, data, offset, datalen, key), output);
	}

	public byte[] decodeBytes(byte[] bytes, String key) {
		return (bytes == null) ? null : process(false, bytes, 0, bytes.length, key);
	}

	public int decodeBytes(byte[] data, int offset, int datalen, byte[] output, String key) {
		return copy(process(false, data, offset, datalen, key), output);
	}

	/**
	 * Encrypt (IV, then the cipher text) or decrypt (IV taken from the first bytes).
	 * 
	 * @return the result, null on failure
	 */
	private byte[] process(boolean encrypt, byte[] data, int offset, int datalen, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			if (encrypt) {
				random.nextBytes(iv);
			} else {
				System.arraycopy(data, offset, iv, 0, IV_LENGTH);
				offset += IV_LENGTH;
				datalen -= IV_LENGTH;
			}
			BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
			cipher.init(encrypt, new ParametersWithIV(new KeyParameter(Methods.hexToByte(key)), iv));
			int start = encrypt ? IV_LENGTH : 0;
			byte[] out = new byte[start + cipher.getOutputSize(datalen)];
			int length = cipher.processBytes(data, offset, datalen, out, start);
			length += cipher.doFinal(out, start + length);
			if (encrypt) {
				System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			}
			byte[] res = new byte[start + length];
			System.arraycopy(out, 0, res, 0, res.length);
			return res;
		} catch (Exception e) {
			return null;
		}
	}

	private static int copy(byte[] res, byte[] output) {
		if (res == null || output == null || res.length > output.length) {
			return -1;
		}
		System.arraycopy(res, 0, output, 0, res.length);
		return res.length;
	}

	private static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static String string(byte[] data) {
		try {
			return (data == null) ? null : new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
