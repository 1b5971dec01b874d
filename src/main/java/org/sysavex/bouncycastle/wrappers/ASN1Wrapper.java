package org.sysavex.bouncycastle.wrappers;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Reads DER encoded ASN.1 structures.
 */
public class ASN1Wrapper {

	public ASN1Wrapper() {
	}

	/**
	 * Read a DER encoded ASN.1 sequence.
	 * 
	 * @param der the DER bytes
	 * @return the sequence, null if the bytes do not hold one
	 */
	public ASN1Sequence getFromByte(byte[] der) {
		try {
			return ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
		} catch (Exception e) {
			return null;
		}
	}
}
