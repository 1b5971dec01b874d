package org.sysavex.bouncycastle.wrappers;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.sysavex.security.wrappers.CertificateWrapperInterface;
import org.sysavex.security.wrappers.util.RMSKeyPair;
import org.sysavex.utils.Base64;

/**
 * Concrete implementation of CertificateWrapperInterface on BouncyCastle: certificates are
 * X509CertificateStructure objects, private keys RSAPrivateCrtKeyParameters, both read from and
 * written to PEM text.
 */
public class CertificateWrapper implements CertificateWrapperInterface {

	private static final String CERTIFICATE = "CERTIFICATE";
	private static final String RSA_PRIVATE_KEY = "RSA PRIVATE KEY";
	private static final String PRIVATE_KEY = "PRIVATE KEY";

	public CertificateWrapper() {
	}

	/**
	 * Load a certificate from PEM text (UTF-8 bytes) or from DER bytes.
	 * 
	 * @return an X509CertificateStructure, null on failure
	 */
	public Object loadCertificate(byte[] certificateBytes) {
		if (certificateBytes == null) {
			return null;
		}
		byte[] der = readPem(certificateBytes, CERTIFICATE);
		if (der == null) {
			der = certificateBytes;
		}
		return toStructure(der);
	}

	/**
	 * Load a key pair from PEM text holding one certificate and one RSA private key (PKCS#1 or
	 * PKCS#8).
	 * 
	 * @return an RMSKeyPair, null on failure
	 */
	public Object loadKeyPair(byte[] keypairBytes) {
		if (keypairBytes == null) {
			return null;
		}
		Object cert = toStructure(readPem(keypairBytes, CERTIFICATE));
		if (cert == null) {
			return null;
		}
		RSAPrivateCrtKeyParameters key = null;
		try {
			byte[] der = readPem(keypairBytes, RSA_PRIVATE_KEY);
			if (der != null) {
				RSAPrivateKey k = RSAPrivateKey.getInstance(ASN1Sequence.fromByteArray(der));
				key = new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(),
						k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(),
						k.getExponent2(), k.getCoefficient());
			} else {
				der = readPem(keypairBytes, PRIVATE_KEY);
				if (der == null) {
					return null;
				}
				AsymmetricKeyParameter k = PrivateKeyFactory.createKey(der);
				if (!(k instanceof RSAPrivateCrtKeyParameters)) {
					return null;
				}
				key = (RSAPrivateCrtKeyParameters) k;
			}
		} catch (Exception e) {
			return null;
		}
		RMSKeyPair kp = new RMSKeyPair();
		kp.cert = cert;
		kp.privKey = key;
		return kp;
	}

	/**
	 * Verify a certificate against the root certificate of the keystore.
	 * 
	 * @return 0 if verified, 1 if expired or not yet valid, 2 if not verified
	 */
	public int verifyCertificate(Object certificate) {
		X509Certificate cert = toX509(certificate);
		X509Certificate root = toX509(new KeyStoreWrapper().getRootCertificate());
		if (cert == null || root == null) {
			return 2;
		}
		try {
			cert.verify(root.getPublicKey());
		} catch (Exception e) {
			return 2;
		}
		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			return 1;
		} catch (CertificateNotYetValidException e) {
			return 1;
		}
		return 0;
	}

	/**
	 * @return the PEM text of an X509CertificateStructure or X509Certificate, null otherwise
	 */
	public String getCertificateAsString(Object certificate) {
		try {
			if (certificate instanceof X509CertificateStructure) {
				return writePem(((X509CertificateStructure) certificate).getEncoded(ASN1Encoding.DER), CERTIFICATE);
			}
			if (certificate instanceof X509Certificate) {
				return writePem(((X509Certificate) certificate).getEncoded(), CERTIFICATE);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * @return the PKCS#1 PEM text of an RSAPrivateCrtKeyParameters, null otherwise
	 */
	public String getKeyAsString(Object key) {
		if (!(key instanceof RSAPrivateCrtKeyParameters)) {
			return null;
		}
		RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) key;
		try {
			RSAPrivateKey pk = new RSAPrivateKey(k.getModulus(), k.getPublicExponent(), k.getExponent(),
					k.getP(), k.getQ(), k.getDP(), k.getDQ(), k.getQInv());
			return writePem(pk.getEncoded(ASN1Encoding.DER), RSA_PRIVATE_KEY);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the decoded body of the first PEM block with that label, null if there is none
	 */
	private static byte[] readPem(byte[] text, String label) {
		String s;
		try {
			s = new String(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		String begin = "-----BEGIN " + label + "-----";
		String end = "-----END " + label + "-----";
		int start = s.indexOf(begin);
		if (start < 0) {
			return null;
		}
		int stop = s.indexOf(end, start);
		if (stop < 0) {
			return null;
		}
		return Base64.decode(s.substring(start + begin.length(), stop));
	}

	private static String writePem(byte[] der, String label) {
		String body = Base64.encode(der);
		StringBuffer buf = new StringBuffer();
		buf.append("-----BEGIN " + label + "-----\n");
		for (int i = 0; i < body.length(); i += 64) {
			buf.append(body.substring(i, Math.min(i + 64, body.length()))).append('\n');
		}
		buf.append("-----END " + label + "-----\n");
		return buf.toString();
	}

	private static X509CertificateStructure toStructure(byte[] der) {
		if (der == null) {
			return null;
		}
		ASN1Sequence seq = new ASN1Wrapper().getFromByte(der);
		if (seq == null) {
			return null;
		}
		try {
			return X509CertificateStructure.getInstance(seq);
		} catch (Exception e) {
			return null;
		}
	}

	private static X509Certificate toX509(Object certificate) {
		if (certificate instanceof X509Certificate) {
			return (X509Certificate) certificate;
		}
		if (!(certificate instanceof X509CertificateStructure)) {
			return null;
		}
		try {
			byte[] der = ((X509CertificateStructure) certificate).getEncoded(ASN1Encoding.DER);
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			return null;
		}
	}
}
