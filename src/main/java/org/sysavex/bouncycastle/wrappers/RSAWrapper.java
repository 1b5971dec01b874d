/*
 * Wraps BouncyCastle RSA for key generation, key extraction from pairs, certificates or encoded
 * bytes, and single-block PKCS#1 v1.5 encryption and decryption. Every cipher call goes through
 * process, which takes the key as an Object and casts it to CipherParameters. Public-key
 * encryption and private-key decryption let process's RuntimeException propagate, while
 * private-key encryption and public-key decryption catch it and return null.
 */
package org.sysavex.bouncycastle.wrappers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.sysavex.security.wrappers.RSAWrapperInterface;

/**
 * Concrete implementation of RSAWrapperInterface on BouncyCastle: PKCS#1 v1.5 over the raw
 * input. Private keys are RSAPrivateCrtKeyParameters, public keys RSAKeyParameters.
 */
public class RSAWrapper implements RSAWrapperInterface {

	public RSAWrapper() {
	}

	public Object generateKeyPair(int bits) {
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
		// Public exponent 65537, modulus size of bits, and 80 as the prime-test certainty.
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), bits, 80));
		return generator.generateKeyPair();
	}

	public Object getPrivateFromKeyPair(Object keyPair) {
		// The argument must be an AsymmetricCipherKeyPair, such as the one generateKeyPair
		// returns, or the cast throws ClassCastException.
		return ((AsymmetricCipherKeyPair) keyPair).getPrivate();
	}

	public Object getPublicFromKeyPair(Object keyPair) {
		return ((AsymmetricCipherKeyPair) keyPair).getPublic();
	}

	/**
	 * @throws RuntimeException if the encryption fails
	 */
	public byte[] encryptWithPublic(byte[] bytes, Object PublicKey) {
		return process(true, bytes, PublicKey);
	}

	/**
	 * @throws RuntimeException if the decryption fails
	 */
	public byte[] decryptWithPrivate(byte[] bytes, Object PrivateKey) {
		return process(false, bytes, PrivateKey);
	}

	/**
	 * @return the encrypted bytes, null on failure
	 */
	public byte[] encryptWithPrivate(byte[] bytes, Object PrivateKey) {
		try {
			return process(true, bytes, PrivateKey);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * @return the decrypted bytes, null on failure
	 */
	public byte[] decryptWithPublic(byte[] bytes, Object publicKey) {
		try {
			return process(false, bytes, publicKey);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * @param o an X509CertificateStructure or an X509Certificate
	 * @return its RSA public key, null if unknown or not RSA
	 */
	public Object getPublicFromCertificate(Object o) {
		try {
			SubjectPublicKeyInfo info;
			if (o instanceof X509CertificateStructure) {
				info = ((X509CertificateStructure) o).getSubjectPublicKeyInfo();
			} else if (o instanceof X509Certificate) {
				// The JCA public key is re-read as a SubjectPublicKeyInfo so both certificate
				// kinds reach the same factory call.
				info = SubjectPublicKeyInfo.getInstance(((X509Certificate) o).getPublicKey().getEncoded());
			} else {
				return null;
			}
			AsymmetricKeyParameter key = PublicKeyFactory.createKey(info);
			// A key of another algorithm yields null instead of being returned.
			return (key instanceof RSAKeyParameters) ? key : null;
		} catch (Exception e) {
			return null;
		}
	}

	public Object decodePublicKey(byte[] bytes) {
		try {
			// The bytes are read as a DER SubjectPublicKeyInfo structure.
			AsymmetricKeyParameter key = PublicKeyFactory.createKey(bytes);
			return (key instanceof RSAKeyParameters) ? key : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] process(boolean encrypt, byte[] bytes, Object key) {
		try {
			AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
			cipher.init(encrypt, (CipherParameters) key);
			// Only one block is processed, so input must fit the modulus less 11 bytes of padding,
			// e.g. at most 245 bytes with a 2048-bit key.
			return cipher.processBlock(bytes, 0, bytes.length);
		} catch (Exception e) {
			// Any failure, including null input, a wrong key type or bad padding, becomes this
			// RuntimeException carrying the cause's text.
			throw new RuntimeException("RSA " + (encrypt ? "encryption" : "decryption") + " failed: " + e);
		}
	}
}
