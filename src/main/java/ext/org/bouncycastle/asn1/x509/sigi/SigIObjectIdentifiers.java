package ext.org.bouncycastle.asn1.x509.sigi;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * OIDs and constants taken from the SigI specifications.
 */
public interface SigIObjectIdentifiers
{
    /**
     * Root arc of the SigI identifiers.
     */
    static final DERObjectIdentifier    ID_SIGI                       = new DERObjectIdentifier("1.3.36.8");
    
    /**
     * Arc for SigI key purposes.
     */
    static final DERObjectIdentifier    ID_SIGI_KP                    = new DERObjectIdentifier(ID_SIGI + ".2");
    
    /**
     * Arc for SigI certificate policies.
     */
    static final DERObjectIdentifier    ID_SIGI_CP                    = new DERObjectIdentifier(ID_SIGI + ".1");
    
    /**
     * Arc for SigI other names.
     */
    static final DERObjectIdentifier    ID_SIGI_ON                    = new DERObjectIdentifier(ID_SIGI + ".4");
    
    /**
     * id-kp-directoryService OID for directory service.
     */
    static final DERObjectIdentifier    ID_SIGI_KP_DIRECTORY_SERVICE  = new DERObjectIdentifier(ID_SIGI_KP + ".1");
    
    /**
     * <pre>
     * PersonData ::= SEQUENCE {
     *  nameOfPerson GeneralName OPTIONAL,
     *  dateOfBirth [0] IMPLICIT GeneralizedTime OPTIONAL,
     *  placeOfBirth [1] IMPLICIT DirectoryString OPTIONAL,
     *  gender [2] IMPLICIT PrintableString OPTIONAL,
     *  postalAddress [3] IMPLICIT DirectoryString OPTIONAL,
     *  nameAtBirth [4] IMPLICIT GeneralName OPTIONAL}
     * </pre>
     * 
     * Structure for SigI personal data
     */
    static final DERObjectIdentifier    ID_SIGI_ON_PERSONAL_DATA      = new DERObjectIdentifier(ID_SIGI_ON + ".1");
    
    /**
     * <pre>
     * ATTRIBUTE ::= {
     *  WITH SYNTAX PrintableString(SIZE(1..sigi-at-MaxSize))
     *  EQUALITY MATCHING RULE caseIgnoreMatch
     *  ID id-sigi-cp-sigconform }
     * </pre>
     * 
     * This attribute with the object identifier id-sigi-cp-sigconform
     * shall indicate that a smart card is signature conform. The
     * character string shall be interpreted as follows:
     * <ul>
     *   <li>Certificate is SigI-conform: "J" or "ja"</li>
     *   <li>Certificate is not SigI-conform: "N" or "nein"; </li>
     *   <li>undecidable if the certificate is SigI conform: "U" or "unbekannt"</li>
     * </ul>
     * 
     */
    static final DERObjectIdentifier    ID_SIGI_CP_SIGCONFORM         = new DERObjectIdentifier(ID_SIGI_CP + ".1");
}
