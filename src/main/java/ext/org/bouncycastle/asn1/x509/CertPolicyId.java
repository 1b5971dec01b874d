package ext.org.bouncycastle.asn1.x509;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * The CertPolicyId object.
 * <pre>
 *     CertPolicyId ::= OBJECT IDENTIFIER
 * </pre>
 */
public class CertPolicyId
    extends DERObjectIdentifier
{
    /**
     * Takes the policy OID in dotted form, as DERObjectIdentifier does.
     */
    public CertPolicyId(
        String id)
    {
        super(id);
    }
}
