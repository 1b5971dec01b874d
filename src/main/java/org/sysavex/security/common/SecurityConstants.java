package org.sysavex.security.common;

/**
 * Collective of protocol constants for security.
 * 
 */
public final class SecurityConstants {

	/**
	 * Private so the class is never instantiated; it only holds constants.
	 */
	private SecurityConstants() {    
    }
    
	/**Add certificate operation message*/
	public final static String MESS_OP_ADD_CERTIFICATE = "AddCertificate";
	/** Add a root certificate operation*/
	public final static String MESS_OP_ADD_ROOT_CERTIFICATE = "AddRootCertificate";
	/** Add a key pair operation */
	public final static String MESS_OP_ADD_KEY_PAIR = "AddKeyPair";
	/** Delete a keypair (based on the alias) operation */
	public final static String MESS_OP_DELETE_KEY_PAIR = "DeleteKeyPair";
	/** Get the key pair */
	public final static String MESS_OP_GET_KEY_PAIR = "GetKeyPair";
	/** Get the private key */
	public final static String MESS_OP_GET_PRIVATE_KEY = "GetPrivateKey";
	/** Delete a certificate based on its alias */
	public final static String MESS_OP_DELETE_CERTIFICATE = "DeleteCertificate";
	/** Get all stored certificate ids */
	public final static String MESS_OP_GET_ALL_CERT_IDS = "GetAllCertificateIDs";
	/** Get the server certificate and private key, based on a unique alias */
	public final static String MESS_OP_GET_SERVER_KEY_PAIR = "GetServerKeyPair";
	/** Get a certificate based on the name */
	public final static String MESS_OP_GET_CLIENT_CERTIFICATE = "GetClientCertificate";
	/** Get a password from the password store */
	public final static String MESS_OP_GET_CLIENT_PASSWORD = "GetClientPassword";
	/** Add a password to the password store */
	public final static String MESS_OP_ADD_CLIENT_PASSWORD = "AddClientPassword";

	/**
	 * Fixed alias under which the server key pair is looked up; every side must use this same
	 * value.
	 */
	public final static String SERVER_KEYPAIR_ALIAS = "sysaVexWebKeyPairAlias";
}
