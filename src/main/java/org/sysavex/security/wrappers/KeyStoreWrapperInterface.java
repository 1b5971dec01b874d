package org.sysavex.security.wrappers;

import java.util.Enumeration;

/**
 * Most int results are 0 on success and -1 on failure, but deleteCertificate returns the
 * certificate count on success, so callers should test for -1 rather than for 0. getKeyPair
 * returns an RMSKeyPair whose fields hold platform-specific types; on the JRE the certificate is a
 * chain.
 */
public interface KeyStoreWrapperInterface {

	/**
	 * Store a (X.509 compliant) certificate.
	 * @param certificate
	 * @return If successful it returns zero, -1 if it failed.
	 */
	public int addCertificate(Object certificate, String name);


	/**
	 * Get a certificate from the store.
	 * @param id
	 * @return
	 */
	public Object getCertificate(String id);

	/**
	 * Deletes a certificate from the local store with the given id.
	 *
	 * @return If successful it returns the certificate count, -1 if it failed.
	 */
	public int deleteCertificate(String id);

	/**
	 * Add a root certificate.
	 * @param certificate
	 * @return If successful it returns 0, -1 if it failed.
	 */
	public int addRootCertificate(Object certificate);
	
	/**
	 * Delete the sysaVex root certificate.
	 * @return If successful it returns 0, -1 if it failed.
	 */
	public int deleteRootCertificate();

	/**
	 * Get the sysaVex root certificate.
	 * @return Returns the certificate or null of not found.
	 */
	public Object getRootCertificate();
	
	/**
	 * Delete all certificates from keystore.
	 * @return Returns 0 if successful, -1 if it failed.
	 */
	public int deleteAllCertificates();

	/**
	 * Add a keypair to the internal keystore.
	 * @param certificate
	 * @param privKey
	 * @return
	 */
	public int addKeyPair(Object certificate, Object privKey, String name);
	
	/**
	 * Delete a key pair from the store based on the name/alias.
	 * @param alias of the entry
	 * @return Returns 0 if successful, -1 if it failed.
	 */
	public int deleteKeyPair(String alias);
	
	/**
	 * Get a key pair from the internal keystore. 
	 * Returns a RMSKeyPair structure containing the PrivateKey (SigningKey) and a CertificateChain (Certificate [] in JRE). 
	 * 
	 * @param key Key of server certificate and key pair which needs to be returned.
	 * @return
	 */
	public Object getKeyPair(String key);
	
	/**
	 * Get all available aliases from the internal keystore
	 * @return
	 */
	public Enumeration getAllAliases();
	
	/**
	 * Store a symmetric key at the internal storage.
	 * @param data
	 * @return
	 */
	public int storeSymKey(Object data, String alias);
	
	/**
	 * Get a symmetric key.
	 * @param alias The alias for the key that should be fetched.
	 * @return
	 */
	public Object getSymKey(String alias);
	
	/**
	 * Delete a symmetric key.
	 * @param alias The alias for the key that should be fetched.
	 * @return 0 if successful, -1 anything else.
	 */
	public int deleteSymKey(String alias);
	
	/**
	 * This method allows you to set the internal keystore info.
	 * @param path Where is the storage located?
	 * @param keystorename Name of the keystore.
	 * @param password Password for the keystore.
	 * @param rootCertificateAlias Alias of the root certificate in the keystore.
	 */
	public void setKeystoreInfo(String path, String keystorename, String password, String rootCertificateAlias);
	
	/**
	 * Add a password for future identification.
	 * @param id A sysaVex id.
	 * @param password Any kind of string representing the password.
	 * @return 0 if working, -1 if failed.
	 */
	public int addPassword(String id, String password);
	
	/**
	 * Get the password for ID
	 * @param id A sysaVex id.
	 * @return String representation of the password.
	 */
	public String getPassword(String id);
	
	
	
}
