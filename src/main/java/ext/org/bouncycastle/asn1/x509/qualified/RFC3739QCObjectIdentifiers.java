/*
 * Defines the base arc for qualified-certificate statement identifiers and two syntax-version
 * identifiers built by appending ".1" and ".2".
 */
package ext.org.bouncycastle.asn1.x509.qualified;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface RFC3739QCObjectIdentifiers
{
    static final String             ID_QCS = "1.3.6.1.5.5.7.11";

    static final DERObjectIdentifier ID_QCS_PKIXQCSYNTAX_V1 = new DERObjectIdentifier(ID_QCS + ".1");

    static final DERObjectIdentifier ID_QCS_PKIXQCSYNTAX_V2 = new DERObjectIdentifier(ID_QCS + ".2");
}
