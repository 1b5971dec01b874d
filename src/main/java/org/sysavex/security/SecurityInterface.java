package org.sysavex.security;

import java.util.Enumeration;

import org.sysavex.exceptions.InvalidParameterException;

/**
 * The SecurityInterface defines a layer that hides the operation of underlying wrappers.<br>
 * It covers the management of the keystore (certificates, key pairs, passwords, symmetric keys) and data operations (encrypt, decrypt, sign, verify, hash, key generation).<p>
 * setKeystoreInfo(...) specifies where public keys, private keys, certificates and symmetric keys are stored.<p>
 */
public interface SecurityInterface {
	
	/**
	* Sets the path, name, password and root certificate alias of the keystore.
	* @param keyPath the path to the keystore
	* @param keyStoreName the file name of the keystore
	* @param keyPassword the password to the keystore
	* @param rootCertificateAlias the alias of the root certificate in the keystore
	*
	*/
	void setKeystoreInfo(String keyPath, String keyStoreName, String keyPassword, String rootCertificateAlias);
	
	/**
	 * Adds the Certificate into the keystore under the specified identifier.
	 * @param strcert the Certificate to add.
	 * @param IdCert A unique identifier which will be associated with the Certificate in the keystore. 
	 * @return the result of the operation.
	 * @throws SysavexSecurityException Could not add certificate to keystore.
	 */
	int addCertificate(Certificate strcert, String IdCert) throws SysavexSecurityException;
	
	/**
	 * Retrieves the certificate assigned to the specified ID from the keystore. In case the alias specified doesn't exist or no certificate was added for the alias, a null is returned instead of the certificate.
	 * @param certificateId a unique identifier that is required to correctly identify the certificate
	 * @return a certificate or null if no certificate was added for the alias specified or the alias doesn't exist
	 * @throws SysavexSecurityException The certificate could not be retrieved.
	 */
	Certificate getCertificate(String certificateId) throws SysavexSecurityException;
	
	/**
	 * Deletes the certificate that is assigned to specified alias, if a certificate was added with this id to the keystore. In case the alias specified doesn't exist or no certificate was added for the alias, a negative integer <0 is returned.
	 * @param certificateID a unique ID that is released so that it can be assigned a new certificate
	 * @return a positive value (SYSAVEX_OK) that is >0 if the certificate is deleted successfully or a negative integer (#SYSAVEX_ERROR) if there was an error (no certificate was added for this ID) or if the alias specified doesn't exist.
	 * @throws SysavexSecurityException Certificate could not be deleted.
	 */
	int deleteCertificate(String certificateID) throws SysavexSecurityException;
	
	/**
	 * Deletes all certificates which are added to this Keystore.
	 * @return a negative integer (#SYSAVEX_ERROR) if there was an error or a positive value (SYSAVEX_OK) that is >0 if all certificates are deleted successfully.
	 * @throws SysavexSecurityException Certificate could not be deleted.
	 */
	int deleteAllCertificates() throws SysavexSecurityException;
	
	/**
	 * Sets the root Certificate of the keystore, which is allowed to validate Certificates and to sign Certificates.<br>
	 * This Certificate can be retrieved using the method getRootCertificate().
	 * @param certificate the root Certificate which shall be set.
	 * @return a negative integer (#SYSAVEX_ERROR) if there was an error or a positive value (SYSAVEX_OK) that is >0 if the root certificate is set successfully.
	 * @throws SysavexSecurityException Root certificate could not be set.
	 */
	int addRootCertificate(Certificate certificate) throws SysavexSecurityException;
	
	/**
	 * This method provides the root Certificate of the keystore.<br>
	 * It can be set using the method addRootCertificate(...).
	 * @return the root Certificate of the keystore or null if there is no root Certificate
	 * @throws SysavexSecurityException The root certificate could not be retrieved.
	 */
	Certificate getRootCertificate() throws SysavexSecurityException;
	
	/**
	 * Deletes the root Certificate set with the method addRootCertificate(...).
	 * @return a negative integer (#SYSAVEX_ERROR) if there was an error or a positive value (SYSAVEX_OK) that is >0 if the root certificate is successfully deleted.
	 * @throws SysavexSecurityException The root certificate could not be deleted.
	 */
	int deleteRootCertificate() throws SysavexSecurityException;
	
	/**
	 * Adds a keypair to the keystore and assigns a unique identifier. The unique identifier is only released if the keypair is deleted from the keystore using the method deleteKeyPair.
	 * If there is already a keypair added to the keystore with the same identifier an error is returned.
	 * @param keyPair keypair to be added to the keystore.
	 * @param keyPairID a unique identifier that is required to correctly identify the keypair.
	 * @return a negative integer (#SYSAVEX_ERROR) if there was an error or a positive value (SYSAVEX_OK) that is >0 if the key pair is successfully added to the keystore
	 * @throws SysavexSecurityException The keypair could not be added.
	 */
	int addKeyPair(KeyPair keyPair, String keyPairID) throws SysavexSecurityException;
	
	
	/**
	 * Retrieves the keypair assigned to the specified ID from the keystore.
	 * In case the alias specified doesn't exist or no keypair was added for the alias, a null is returned instead of the keypair.
	 * @param keyPairID a unique identifier that is required to correctly identify the keypair
	 * @return a keypair or null if no keypair was added for the alias specified or the alias doesn't exist
	 * @throws SysavexSecurityException The keypair could not be retrieved.
	 */
	KeyPair getKeyPair(String keyPairID) throws SysavexSecurityException;
	
	/**
	 * Deletes the keypair that is assigned to specified alias if a keypair was added with this id to the keystore.
	 * In case the alias specified doesn't exist or no keypair was added for the alias, a negative integer <0 is returned.
	 * @param keyPairID a unique ID that is released so that it can be assigned a new keypair.
	 * @return a negative integer (#SYSAVEX_ERROR) if there was an error or a positive value (SYSAVEX_OK) that is >0 if the keypair is deleted successfully
	 * @throws SysavexSecurityException The keypair could not be deleted.
	 */
	int deleteKeyPair(String keyPairID) throws SysavexSecurityException;
	
	
	
	/**
    *  Lists all aliases found in the keystore
	* @throws SysavexSecurityException There was an problem to retrieve the aliases. 
    */
	Enumeration getAllAliases() throws SysavexSecurityException;
	

	/**
	* This method retrieves the password stored in the store associated with the unique key.
	* @param IdServer the alias of the password to retrieve. The password was previously inserted with addPassword(...).
	* @return the password for the alias specified in cleartext, or a null value if the alias specified doesn't exist.
	* @throws SysavexSecurityException There was problem to retrieve the password. 
	*/
	String getPassword(String IdServer) throws SysavexSecurityException;
	
	/**
	* This method stores a password associated with the unique key.
	* @param IdServer the alias of the password.
	* @param password the password in clear text.
	* @return -1 (#SYSAVEX_ERROR) if there was an error or a +1 upon success (SYSAVEX_OK).
	* @throws SysavexSecurityException Password could not be stored. 
	*/
	int addPassword(String IdServer,String password) throws SysavexSecurityException;
	
	/**
    *  Verify that a certificate is correctly issued from the root Certificate, and that it is valid at this moment. 
    *   
	* @param certificate the Certificate to be verified.
	* @return true if the certificate can be verified from the root Certificate that is present in the Keystore, false if the certificate cannot be verified or if the certificate is expired. 
	* @throws SysavexSecurityException There was an problem to verify the certificate.
    */
	boolean verifyCertificate(Certificate certificate) throws SysavexSecurityException;
	
	
	/**
	* Sign the data specified using the specified private key.
	* @param data the data in cleartext.
	* @param key the private key
	* @return the signature (if there is no error)
	* @throws InvalidParameterException No data or no signing key were specified.
	* @throws SysavexSecurityException There was a problem to sign the data.
	**/
	String sign(String data,PrivateKey key) throws InvalidParameterException, SysavexSecurityException;
	
	/**
	 * Verify the signature specified for authenticity.
	 * @param message the data (in clear text) that was signed.
	 * @param signature the signature
	 * @param certificate the Certificate whose public key must match the private key that was used to sign the data
	 * @return true when the Signature is valid and could be authenticated, false otherwise
	 * @throws InvalidParameterException No message, signature or certificate was specified.
	 * @throws SysavexSecurityException There was a problem to verify the signature.
	 */
	boolean verifySignature(String message,String signature,Certificate certificate) throws InvalidParameterException, SysavexSecurityException;
	
	/**Imports a Certificate from an external source.
	 * @param strcert the source of the Certificate.
	 * @return a Certificate object.
	 * @throws SysavexSecurityException There was a problem to import the certificate.
	 */
	Certificate importCertificate(String strcert) throws SysavexSecurityException;
	
	/**Imports a KeyPair from an external source.
	 * @param strstore the source of the keypair.
	 * @return a KeyPair object.
	 * @throws SysavexSecurityException There was a problem to import the keypair.
	 */
	KeyPair importKeyPair(String strstore) throws SysavexSecurityException;
	
	/**
	 * This method generates a new symmetric key.
	 * @return a symmetric key.
	 * @throws SysavexSecurityException There was a problem to generate the key.
	 */
	Key generateSymmetricKey() throws SysavexSecurityException;
	
	/**
	 * Generate a symmetric key depending on the password specified.
	 * @param password the password that will be used to generate the key.
	 * @return a symmetric key
	 * @throws SysavexSecurityException There was a problem to generate the key.
	 */
	Key generateSymmetricKey(String password) throws SysavexSecurityException;
	
	/**
	 * Encrypt the data specified with the symmetric key.
	 * @param data the data in cleartext that shall be encrypted
	 * @param key the symmetric encryption key
	 * @return the encrypted data
	 * @throws InvalidParameterException No data and no encryption key were specified.
	 * @throws SysavexSecurityException There was a problem to encrypt the data.
	 */
	String encrypt(String data,Key key) throws InvalidParameterException, SysavexSecurityException;
	
	/**
	 * Decrypt the data specified with the symmetric key.
	 * @param data the encrypted data that shall be decrypted
	 * @param key the symmetric decryption key
	 * @return the data in clear text
	 * @throws InvalidParameterException No data and no decryption key were specified.
	 * @throws SysavexSecurityException There was a problem to decrypt the data.
	 */
	String decrypt(String data,Key key) throws InvalidParameterException, SysavexSecurityException;
	
	
	
	/**
	 * Encrypt the data specified with the symmetric key.
	 * @param data the data in clear text that shall be encrypted as bytes
	 * @param key the symmetric encryption key
	 * @return the encrypted data as bytes
	 * @throws InvalidParameterException No data and no encryption key were specified.
	 * @throws SysavexSecurityException There was a problem to encrypt the data.
	 */
	byte[] encrypt(byte[] data,Key key) throws InvalidParameterException, SysavexSecurityException;
	
	
	/**Encrypt the data specified with the symmetric key.
	 * @param indata the data in clear text that shall be encrypted as bytes
	 * @param offset offset into the data array 
	 * @param length length of data to be encrypted
	 * @param outdata receives the encrypted data
	 * @param key the symmetric encryption key
	 * @return offset into the outdata array. If error occurred return negative value
	 * @throws InvalidParameterException No data and no encryption key were specified.
	 * @throws SysavexSecurityException There was a problem to encrypt the data.
	 */
	int encrypt(byte[] indata, int offset, int length, byte[] outdata, Key key) throws InvalidParameterException, SysavexSecurityException;
	
	/**
	 * Decrypt the data specified with the symmetric key.
	 * @param data the encrypted data that shall be decrypted as bytes
	 * @param key the symmetric decryption key
	 * @return the data in clear text as bytes
	 * @throws InvalidParameterException No data and no decryption key were specified.
	 * @throws SysavexSecurityException There was a problem to decrypt the data.
	 */
	byte[] decrypt(byte[] data,Key key) throws InvalidParameterException, SysavexSecurityException;
	
	/**
	 * Decrypt the data specified with the symmetric key.
	 * @param indata the encrypted data that shall be decrypted as bytes
	 * @param offset offset into the data array 
	 * @param length length of data to be decrypted
	 * @param outdata receives the decrypted data
	 * @param key the symmetric decryption key
	 * @return offset into the outdata array. If error occurred return negative value
	 * @throws InvalidParameterException No data and no decryption key were specified.
	 * @throws SysavexSecurityException There was a problem to decrypt the data.
	 */
	int decrypt(byte[] indata, int offset, int length, byte[] outdata, Key key) throws InvalidParameterException, SysavexSecurityException;
	
	
	
	/**
	 * This method encrypts the data specified with the public key that is found in the Certificate specified.
	 * @param data the data in clear text
	 * @param cert the certificate whose public key shall be used to encrypt the data
	 * @return the encrypted data (no error)
	 * @throws InvalidParameterException No data and no certificate were specified.
	 * @throws SysavexSecurityException There was a problem to encrypt the data.
	 */
	String encrypt(String data,Certificate cert) throws InvalidParameterException, SysavexSecurityException;
	
	/**
	 * This method decrypts the data specified using the private key specified.
	 * @param data the encrypted data
	 * @param outkey the key to decrypt data
	 * @return the data in cleartext
	 * @throws InvalidParameterException No data and no decryption key were specified.
	 * @throws SysavexSecurityException There was a problem to decrypt the data.
	 */
	String decrypt(String data,PrivateKey outkey) throws InvalidParameterException, SysavexSecurityException;
	
	/**
	 * This method encrypts the data specified with the public key that is found in the Certificate specified.
	 * @param indata the data in clear text as bytes
	 * @param cert the certificate whose public key shall be used to encrypt the data
	 * @return the encrypted data as bytes
	 * @throws InvalidParameterException No data and no certificate were specified.
	 * @throws SysavexSecurityException There was a problem to encrypt the data.
	 */
	byte[] encrypt(byte[] indata,Certificate cert) throws InvalidParameterException, SysavexSecurityException;
	
	/**
	 * This method decrypts the data specified using the private key specified.
	 * @param indata the encrypted data as bytes
	 * @param outkey the key to decrypt data 
	 * @return the data in cleartext as bytes
	 * @throws InvalidParameterException No data and no decryption key were specified.
	 * @throws SysavexSecurityException There was a problem to decrypt the data.
	 */
	byte[] decrypt(byte[] indata,PrivateKey outkey) throws InvalidParameterException, SysavexSecurityException;
	
	/**
    * Computes a hash of the data to check its integrity.
    * @param data the data for which the integrity shall be ensured
    * @return the integrity check code for the data (no error)
	* @throws InvalidParameterException No data was specified.
	* @throws SysavexSecurityException There was a problem with the hash.
    */
	String hash(byte[] data) throws InvalidParameterException, SysavexSecurityException;
	
	/**
	* Computes a hash of the data to check its integrity.
	* @param data the data for which the integrity shall be ensured in string format
	* @return the integrity check code for the data (no error)
	* @throws InvalidParameterException No data was specified.
	* @throws SysavexSecurityException There was a problem with the hash.
    */
	String hash(String data) throws InvalidParameterException, SysavexSecurityException;
	
	/**
	 * This method stores a symmetric key to specified alias.
	 * If no key is specified and/or also if the alias is null or empty, the method is unsuccessful.
	 * @param key key to be stored in the keystore.
	 * @param alias a alias which shall be associated with the symmetric key. The alias can be used to retrieve the key from the keystore.
	 * @return a negative integer (#SYSAVEX_ERROR) if there was an error or a positive integer (SYSAVEX_OK) that is >0 upon success. 
	 * @throws SysavexSecurityException Key could not be stored to keystore.
	 */
	int storeSymKey(Key key,String alias) throws SysavexSecurityException;
	
	/**
	 * Retrieves from the keystore a symmetric key assigned to the specified alias.
	 * @param alias the alias of a symmetric key
	 * @return a symmetric key or a null if no key was added for this alias
	 * @throws SysavexSecurityException Key could not be retrieved. 
	 */
	Key getSymKey(String alias) throws SysavexSecurityException;
	
	/**
	 * Delete from the keystore the symmetric key assigned to the specified alias.
	 * @param alias the alias whose symmetric key shall be deleted 
	 * @return a negative integer (#SYSAVEX_ERROR) if the key does not exist in keystore or if there is some problem or a positive integer (SYSAVEX_OK) is >0 is returned upon success.
	 * @throws SysavexSecurityException key could not be deleted.
	 */
	int deleteSymKey(String alias) throws SysavexSecurityException;
}
