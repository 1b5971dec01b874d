/*
 * Gives one shared entry point for keystore storage, certificate handling, RSA signing and
 * encryption, AES symmetric encryption and SHA1 hashing, and passes each call on to a wrapper
 * object. Each wrapper is created on first use by loading a class by name and is then kept in an
 * instance field. The wrappers are rebuilt only after terminateInstace drops the singleton and
 * getInstance builds a new one. Public methods mostly check their arguments, fetch the right
 * wrapper, and convert between the library's Certificate, PrivateKey, KeyPair and Key holders and
 * the raw objects the wrappers take and return. RSA results in String form are Base64 text, and
 * wrapper failures come back as SysavexSecurityException.
 */
package org.sysavex.security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.security.wrappers.AESWrapperInterface;
import org.sysavex.security.wrappers.CertificateWrapperInterface;
import org.sysavex.security.wrappers.KeyStoreWrapperInterface;
import org.sysavex.security.wrappers.RSAWrapperInterface;
import org.sysavex.security.wrappers.SHA1WrapperInterface;
import org.sysavex.security.wrappers.util.KeyStoreWrapperConstants;
import org.sysavex.security.wrappers.util.RMSKeyPair;
import org.sysavex.utils.Base64;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public class SecurityManager implements SecurityInterface {

	/**
	 * Byte limit for one RSA encrypt call: encrypt(byte[], Certificate) rejects data of this
	 * length or longer, so 255 bytes is the largest input it accepts and 256 bytes throws.
	 */
	private static final int MAX_RSA_ENCODE_LENGTH = 256;
	/**
	 * Implementation classes are looked up with Class.forName on first use, so this class compiles
	 * against the wrapper interfaces only, and the named classes just have to be loadable at
	 * runtime.
	 */
	private static final String CERTIFICATE_WRAPPER = "org.sysavex.bouncycastle.wrappers.CertificateWrapper";
	private static final String KEYSTORE_WRAPPER = "org.sysavex.bouncycastle.wrappers.KeyStoreWrapper";
	private static final String RSA_WRAPPER = "org.sysavex.bouncycastle.wrappers.RSAWrapper";
	private static final String AES_WRAPPER = "org.sysavex.bouncycastle.wrappers.AESWrapper";
	private static final String SHA1_WRAPPER = "org.sysavex.bouncycastle.wrappers.SHA1Wrapper";
    private static final IbiLoggerInterface LOG = Log.getLog(SecurityManager.class.getName());
	/**
	 * Shared instance; it is read and written only inside the synchronized static methods below.
	 */
	private static SecurityManager singleton = null;

	/**
	 * Each wrapper stays null until its getter creates it; from then on the same object serves
	 * every later call on this instance.
	 */
	private KeyStoreWrapperInterface keyStoreWrapper = null;
	private RSAWrapperInterface rsaWrapper = null;
	private CertificateWrapperInterface certificateWrapper = null;
	private AESWrapperInterface aesWrapper = null;
	private SHA1WrapperInterface sha1Wrapper = null;

    /* Cannot allow the constructor to be called outside the class loader*/
    public static synchronized SecurityManager getInstance(){
        // The first call creates the instance; later calls return that same instance until
        // terminateInstace clears it.
        if( singleton == null )
            singleton = new SecurityManager();
        return singleton;
    }

    public static synchronized SecurityManager getInstance(String keyStorePath, String keyStoreType){
        if( singleton == null )
            singleton = new SecurityManager();

        // These static settings are written on every call, even when the singleton already exists,
        // so the last caller's path and type are what any later reader of these constants sees.
        KeyStoreWrapperConstants.KEYSTORE_PATH=keyStorePath;
        KeyStoreWrapperConstants.KEYSTORETYPE=keyStoreType;
        return singleton;
    }

     public static synchronized void terminateInstace(){
        // Dropping the reference also drops the wrappers cached in it; the next getInstance builds
        // a fresh instance whose wrappers are created again when first needed.
        singleton = null;
    }

    /**
     * This is a private constructor and cannot be accessed from outside
     */

	private SecurityManager() {
        // Debug output only; the constructor does no setup because every wrapper is created
        // lazily.
        if( Log.DEBUG_MODE )
        LOG.debug("inside SM constrcutor");
        if( Log.DEBUG_MODE )
        LOG.debug("exiting from constructor");
	}

        @Override
        public void setKeystoreInfo(String path, String name, String pwd, String rootCertif){
             // If the keystore wrapper cannot be created, the exception is caught here, so this
             // method returns without throwing and without passing the settings on.
             try{
                    KeyStoreWrapperInterface kw = getKeyStoreWrapper();
                    kw.setKeystoreInfo(path, name, pwd, rootCertif);
            }catch(SysavexSecurityException e){}
        }

        /**
         * Points the keystore at a file in the user's home directory, then imports the embedded
         * PEM certificate and stores it as the root certificate. The keystore info is set first so
         * that addRootCertificate runs against those settings.
         */
        private synchronized  void loadDefaultCert()  throws IOException,SysavexSecurityException{
                String homeDir =  System.getProperty("user.home");
                String ksPassword = "kspassword";
                String ksName = "sysavex.ks";
                String ksRootCertif =  "sysaVexRootCertificate";
                String ksPath = homeDir;

                setKeystoreInfo( ksPath, ksName, ksPassword, ksRootCertif);

               // Handed to importCertificate, which turns this text into UTF-8 bytes for the
               // certificate wrapper's loadCertificate.
               String cacertstring =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIG3zCCBMegAwIBAgIJAMyK6pCMACnUMA0GCSqGSIb3DQEBBQUAMIGlMQswCQYD\n" +
            "VQQGEwJGUjETMBEGA1UECBMKU29tZS1TdGF0ZTEOMAwGA1UEBxMFUEFSSVMxFjAU\n" +
            "BgNVBAoTDUFtYmllbnRpYyBTQVMxFDASBgNVBAsTC0RldmVsb3BtZW50MR0wGwYD\n" +
            "VQQDExR3d3cuYW1iaWVudGljLmNvbSBDQTEkMCIGCSqGSIb3DQEJARYVY29udGFj\n" +
            "dEBhbWJpZW50aWMuY29tMB4XDTEyMDYyNTEyMDg0N1oXDTE1MDMyMjEyMDg0N1ow\n" +
            "gaUxCzAJBgNVBAYTAkZSMRMwEQYDVQQIEwpTb21lLVN0YXRlMQ4wDAYDVQQHEwVQ\n" +
            "QVJJUzEWMBQGA1UEChMNQW1iaWVudGljIFNBUzEUMBIGA1UECxMLRGV2ZWxvcG1l\n" +
            "bnQxHTAbBgNVBAMTFHd3dy5hbWJpZW50aWMuY29tIENBMSQwIgYJKoZIhvcNAQkB\n" +
            "FhVjb250YWN0QGFtYmllbnRpYy5jb20wggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAw\n" +
            "ggIKAoICAQC+Wl7uf82UjVdoweHePFTAtGcOJZj2XV5ePfwgDUogsQzUBCV1eEDF\n" +
            "vZta3wdhsCn3qkKhaLhxOU1GeKcdZyLTqARUsITBQ0cGiUmtQJZX7VH0wQdO0Due\n" +
            "ATiTs3ynGGKAJf0uBf+zgdOw1CPQyAltLVDywz47jMQjb8U6GHof48Ub/KlUZEPO\n" +
            "LKIX/T5UJSs7ZGXVRaYjlLfjECiJiy9cfN6NlV1BIKnDJUfg4ZkXeYgf0y9jtZXI\n" +
            "NkRwAPCfMwC+m9/LfRByk/M+k+CHIjJIhwahmJEcrLndrx+OzGEXWQJDnpHXLXky\n" +
            "lVHW6REzcKmn85Szzbe8fut5cPMqiwaZud/P3BCqYpvLc6ZV+rU/UF2gUx3NPzA7\n" +
            "mMpcA+updw2zgJfgzyg3l9FnJG1E4r7wznhIAWW+Ft+4FP6bmd5cinFPjp7fNWIQ\n" +
            "IdNY6nBHiYXxJErji8CFgpu8YFbAa3m/FehQiupM/ph/rJ5dWGyy0Ok7UPg7EPzj\n" +
            "Se9uiUouV2aUeCa1X5E/Xp9bqA84ysR2DZG023jYMV+no33xAqeVIeCvV3n3JXVz\n" +
            "bDKAMSymA/DGtJ8zJU+AGQG8KhTmLEKBPV1rqh8nNf2RMh8WLVZgVJ/ZvEPfHWZv\n" +
            "7a/74HWVhu6xU7OsKykPc3ALkxaoQA8ScGzVuFb0zZ2U1uU3F+q8eQIDAQABo4IB\n" +
            "DjCCAQowHQYDVR0OBBYEFIk7/3EcGVtZA2XXqFlsmER5QbZgMIHaBgNVHSMEgdIw\n" +
            "gc+AFIk7/3EcGVtZA2XXqFlsmER5QbZgoYGrpIGoMIGlMQswCQYDVQQGEwJGUjET\n" +
            "MBEGA1UECBMKU29tZS1TdGF0ZTEOMAwGA1UEBxMFUEFSSVMxFjAUBgNVBAoTDUFt\n" +
            "YmllbnRpYyBTQVMxFDASBgNVBAsTC0RldmVsb3BtZW50MR0wGwYDVQQDExR3d3cu\n" +
            "YW1iaWVudGljLmNvbSBDQTEkMCIGCSqGSIb3DQEJARYVY29udGFjdEBhbWJpZW50\n" +
            "aWMuY29tggkAzIrqkIwAKdQwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQUFAAOC\n" +
            "AgEAAbXHwh9VuN6/AxvrEA0gemKQl/kAO8+vMUpjTbXjLaAvy80DX4g3bLQfouVg\n" +
            "2wgBJUv13+ylGkUPCyN3QbnMOuhCpjaCv9aDNzd7yOEYMDojZUeTXf9lcxTrv6S7\n" +
            "KvPow4fAGjLqLzhDLdY+soXriQu3oD5MrbkXnCWVbpBiBhWDrgNbkmum9SLPa14w\n" +
            "nnCJQwCKWCYSsua4Y5f49s+RSmAbNVWRNx+9GwW8VX4VYRM+zbPoa01hJe9UnBMi\n" +
            "mUUM0oB62tU4vC/rZ8ykle8bbqEooPwlDgzgoj6t9uoZQ/ACY187Aup2xLMmxqSo\n" +
            "y4Bl36K+xAwVIWPMiFZRz926GVum0nQnaZ4XpnZ+Yx+240NZmEX8bWIdLiXvCGWv\n" +
            "670Uhas5pP6Yx3OHm6itTWEHsgQDpjYOJ1VANfGidbf6+OqDB/rxFczBuy3AJbSj\n" +
            "+ZxBSY3LIjW+qwANSPKaEcefF7SQIvSgl5vs3/d5cu3sIJR5nsSiFuVd/criXPDa\n" +
            "r+nyjvj8uJm713XkGKtxwRX0H1JvMIYtLmHHo13358V9GsZcudy89Q8E3oX2hTU3\n" +
            "pAz9tvG4HaTzuU82U14AeUxfO4Ybksi+Wnv5HcFl3wi7FqlFuve3JH/8SqE86YFr\n" +
            "7a5ZZHsgWd8Kq36kgyXghZJVILdnLR3OiIqFJ+sgPdNXnw4=\n" +
            "-----END CERTIFICATE-----\n";

                // A SysavexSecurityException from importing or storing goes straight out of this
                // method, together with the declared IOException.
                org.sysavex.security.Certificate cacert = importCertificate(cacertstring);
                addRootCertificate(cacert);
        }

        @Override
	public int addCertificate(Certificate cert, String userID)
			throws SysavexSecurityException {
		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
		// Only the raw certificateObj goes to the keystore; a null cert raises
		// NullPointerException here, not InvalidParameterException.
		return kw.addCertificate(cert.certificateObj, userID);
	}

        @Override
        public int addPassword(String userID, String password)  throws SysavexSecurityException{
    		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
                return kw.addPassword(userID,password);
        }

        @Override
        public String getPassword(String userID)  throws SysavexSecurityException{
                KeyStoreWrapperInterface kw = getKeyStoreWrapper();
                return kw.getPassword(userID);
        }

        @Override
	public int addKeyPair(KeyPair certandprivkey, String userID)
			throws SysavexSecurityException {
		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
		// The certificate object and the private key object are both unwrapped and stored together
		// under the one userID.
		return kw.addKeyPair(certandprivkey.cert.certificateObj,certandprivkey.privKey.privateKeyObj, userID);
	}

        @Override
	public int addRootCertificate(Certificate cert)
			throws SysavexSecurityException {
		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
		return kw.addRootCertificate(cert.certificateObj);
	}
    @Override
	public int deleteAllCertificates() throws SysavexSecurityException {
		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
		return kw.deleteAllCertificates();
	}
    @Override
	public int deleteCertificate(String userID)
			throws SysavexSecurityException {
		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
		return kw.deleteCertificate(userID);
	}
        @Override
	public int deleteKeyPair(String userID) throws SysavexSecurityException {
		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
		return kw.deleteKeyPair(userID);
	}
        @Override
	public int deleteRootCertificate() throws SysavexSecurityException {
		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
		return kw.deleteRootCertificate();
	}

    @Override
	public Certificate getCertificate(String userID)
			throws SysavexSecurityException {
		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
		Object certObj = kw.getCertificate(userID);
		// A Certificate is always returned, even when the keystore gives null, so callers must
		// check certificateObj rather than the returned reference.
		Certificate cert = new Certificate();
		cert.certificateObj = certObj;
		return cert;
	}
    @Override
	public KeyPair getKeyPair(String userID) throws SysavexSecurityException {
		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
		// The cast throws ClassCastException if the wrapper returns anything other than an
		// RMSKeyPair; a null result passes the cast and leads to a null return.
		RMSKeyPair rmskp = (RMSKeyPair)kw.getKeyPair(userID);
		KeyPair kp = null;
		// Rebuilds the public holder types from the raw fields, so callers never see RMSKeyPair.
		if(rmskp != null) {
			kp = new KeyPair();
			Certificate cert = new Certificate();
			PrivateKey prvkey = new PrivateKey();
			cert.certificateObj = rmskp.cert;
			prvkey.privateKeyObj = rmskp.privKey;
			kp.cert = cert;
			kp.privKey = prvkey;
		}

		return kp;
	}

    @Override
	public Certificate getRootCertificate() throws SysavexSecurityException {
		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
		// As in getCertificate, a missing root still gives a non-null Certificate whose inner
		// object is null.
		Object certObj = kw.getRootCertificate();
		Certificate cert = new Certificate();
		cert.certificateObj = certObj;
		return cert;
	}

	@Override
	public boolean verifyCertificate(Certificate cert)
			throws SysavexSecurityException {		
		CertificateWrapperInterface cw = getCertificateWrapper();
		// The wrapper reports the result as an int; only 0 becomes true, and any other code, for
		// example -1, gives false.
		int result = cw.verifyCertificate(cert.certificateObj);
		
		boolean flag = false;

		if(result == 0){
        		flag = true;
		}
		

		return flag;

	}
    @Override
	public String sign(String data, PrivateKey prKey)
			throws InvalidParameterException, SysavexSecurityException {
		// Arguments are checked before the wrapper is loaded, so bad input fails without any
		// reflective class loading.
		if(data == null || prKey == null || prKey.privateKeyObj == null )
			throw new InvalidParameterException();

		RSAWrapperInterface rsawrapper = getRSAWrapper();
		byte[] cryptedHash;
		try {
			// The UTF-8 bytes of data are encrypted directly with the private key, and this method
			// does no hashing of its own; verifySignature reverses the step by decrypting with the
			// public key.
			cryptedHash = rsawrapper.encryptWithPrivate(data.getBytes("UTF-8"), prKey.privateKeyObj);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// Base64 turns the binary result into text; verifySignature decodes it back before
		// decrypting.
		return Base64.encode(cryptedHash);
	}

    @Override
	public boolean verifySignature(String encryptedHashString, String plainHashString, Certificate cert)
			throws InvalidParameterException, SysavexSecurityException {
		if(encryptedHashString == null || plainHashString == null || cert == null || cert.certificateObj == null)
		throw new InvalidParameterException();



		RSAWrapperInterface rsawrapper = getRSAWrapper();


		// If no public key can be taken from the certificate, the check ends with false instead of
		// an exception.
		Object pubKey = rsawrapper.getPublicFromCertificate(cert.certificateObj);

		if(pubKey == null)
			return false;


		byte[] encryptedHashData = Base64.decode(encryptedHashString);

		// Decrypting with the public key undoes the private-key encryption done in sign; a null
		// result counts as a failed check.
		byte[] decodedHashData = rsawrapper.decryptWithPublic(encryptedHashData,pubKey);
		if(decodedHashData == null)
			return false;
		String decodedHash = new String(decodedHashData, StandardCharsets.UTF_8);


		// The comparison is exact and case-sensitive on the decoded UTF-8 text, so "AB12" and
		// "ab12" do not match.
		if(decodedHash.equals(plainHashString))
			return true;
		else
			return false;
	}
    @Override
	public Certificate importCertificate(String pemFileString)
			throws SysavexSecurityException {
		// Null input gives null here, whereas most methods in this class throw
		// InvalidParameterException.
		if(pemFileString == null)
			return null;
		
		CertificateWrapperInterface certwrapper = getCertificateWrapper ();

                Object obj;

                try {
                obj = certwrapper.loadCertificate(pemFileString.getBytes("UTF-8") ); // we assume the certificate is encoded in UTF-8
		} catch (UnsupportedEncodingException e) {
			return null;
		}


		// The wrapper's result is stored as-is; this method does not check it before wrapping.
		Certificate cert = new Certificate ();
		cert.certificateObj = obj;
		
		return cert;
	}

    @Override
	public KeyPair importKeyPair(String pemFileString) throws SysavexSecurityException {


		if(pemFileString == null)
			return null;

		CertificateWrapperInterface certwrapper = getCertificateWrapper ();


                RMSKeyPair rmskp=null;
                try {
                    // Cast to RMSKeyPair as in getKeyPair; a null result from the wrapper gives a
                    // null KeyPair.
                    rmskp = (RMSKeyPair) certwrapper.loadKeyPair(pemFileString.getBytes("UTF-8")); // we assume the keypair is in UTF-8
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		KeyPair kp = null;
		if(rmskp != null) {
			kp = new KeyPair();
			Certificate cert = new Certificate();
			PrivateKey prvkey = new PrivateKey();
                        cert.certificateObj = rmskp.cert;
			prvkey.privateKeyObj = rmskp.privKey;
			kp.cert = cert;
			kp.privKey = prvkey;
		}

		return kp;

	}
    @Override
	public String decrypt(String data, PrivateKey prKey) throws InvalidParameterException,SysavexSecurityException  {

		// Reverses encrypt(String, Certificate): the Base64 text is decoded to bytes, decrypted
		// with RSA, then read as UTF-8.
		byte[] b64decodedString = Base64.decode(data);
		byte[] decodedData = decrypt(b64decodedString,prKey);
		return new String(decodedData, StandardCharsets.UTF_8);
	}
    @Override
	public byte[] decrypt(byte[] data, PrivateKey prKey) throws InvalidParameterException,SysavexSecurityException {
		if(data == null || prKey == null || prKey.privateKeyObj == null )
			throw new InvalidParameterException();

	    RSAWrapperInterface rsawrapper = getRSAWrapper();

		try {
			// Any exception from the wrapper, checked or unchecked, is thrown again as
			// SysavexSecurityException carrying the original's toString text.
			return rsawrapper.decryptWithPrivate(data, prKey.privateKeyObj);
		} catch (Exception e) {
            throw new SysavexSecurityException("DecryptionException " + e.toString());

		}

	}
    @Override
	public String encrypt(String data, Certificate cert) throws InvalidParameterException ,SysavexSecurityException {
		byte[] encodedData;
		try {
			// The string is turned into UTF-8 before the byte overload checks the length, so the
			// limit counts bytes: 100 characters that take three bytes each make 300 bytes and are
			// rejected.
			encodedData = encrypt(data.getBytes("UTF-8"),cert);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return  Base64.encode(encodedData);
	}
    @Override
	public byte[] encrypt(byte[] data, Certificate cert) throws InvalidParameterException ,SysavexSecurityException {

	    if(data == null || cert == null || cert.certificateObj == null )
			throw new InvalidParameterException();


	    if(data.length>=MAX_RSA_ENCODE_LENGTH)
	    	throw new InvalidParameterException("Max RSA encode length is " + MAX_RSA_ENCODE_LENGTH);

	    RSAWrapperInterface rsawrapper = getRSAWrapper();

		Object pubKey = rsawrapper.getPublicFromCertificate(cert.certificateObj);

		// A missing public key makes this overload return null rather than throw.
		if(pubKey == null)
			return null;

        try {
			return rsawrapper.encryptWithPublic(data, pubKey);
		} catch (Exception e) {
            throw new SysavexSecurityException("EncryptionException " + e.toString());
		}
	}

    @Override
	public Key generateSymmetricKey(){
        // Key creation is left to the Key object itself; this method only allocates the key and
        // returns it.
        Key newKey = new Key();
        newKey.newKey();
        return newKey;
	}

    /**
     * Generate a symmetric key from a passphrase
     * @param passphrase
     * @return a new key
     * @throws SysavexSecurityException
     */
    @Override
	public Key generateSymmetricKey(String passphrase) throws SysavexSecurityException{
        Key newKey = new Key();
        // How the key is derived from the passphrase is decided inside Key.newKey(String).
        newKey.newKey(passphrase);
        return newKey;
	}

    @Override
	public String decrypt(String data, org.sysavex.security.Key key) throws InvalidParameterException , SysavexSecurityException{
		if(data == null || key == null )
			throw new InvalidParameterException();

	    AESWrapperInterface aeswrapper = getAESWrapper();
	    // The String overloads use the wrapper's hex-string methods and the byte overloads use its
	    // byte methods, and all of them pass key.keyByteSring() as the key. A null result is the
	    // wrapper's failure signal and becomes an exception.
	    String res = aeswrapper.decodeHexString(data, key.keyByteSring());
            if(res == null)
                throw new SysavexSecurityException("Unable to decryot");
	    return res;
	}
    @Override
	public byte [] decrypt(byte[] data, org.sysavex.security.Key key) throws InvalidParameterException , SysavexSecurityException{
		if(data == null || key == null )
			throw new InvalidParameterException();

	    AESWrapperInterface aeswrapper = getAESWrapper();
	    byte [] res = aeswrapper.decodeBytes(data, key.keyByteSring());
            if(res == null)
                throw new SysavexSecurityException("Unable to decryot");
	    return res;
	}
    @Override
	public String encrypt(String data, org.sysavex.security.Key key) throws InvalidParameterException , SysavexSecurityException{
		if(data == null || key == null )
			throw new InvalidParameterException();

	    AESWrapperInterface aeswrapper = getAESWrapper();
	    String res = aeswrapper.encodeHexString(data, key.keyByteSring());
            if(res == null)
                throw new SysavexSecurityException("Unable to encrypt");
	    return res;
	}
    @Override
	public byte[] encrypt(byte[] data, org.sysavex.security.Key key) throws InvalidParameterException , SysavexSecurityException{
		if(data == null || key == null )
			throw new InvalidParameterException();

	    AESWrapperInterface aeswrapper = getAESWrapper();

	    byte [] res = aeswrapper.encodeBytes(data, key.keyByteSring());
            if(res == null)
                throw new SysavexSecurityException("Unable to encrypt");

            return res;

	}

    @Override
	public int encrypt(byte[] data, int srcPos, int length, byte[] out, org.sysavex.security.Key key) throws InvalidParameterException , SysavexSecurityException{
		if(data == null || out == null || key == null )
			throw new InvalidParameterException();

	    AESWrapperInterface aeswrapper = getAESWrapper();
	    // Hands data, srcPos, length and out to the wrapper unchanged; this method does not check
	    // the ranges and returns the wrapper's int result.
	    int res = aeswrapper.encodeBytes(data, srcPos, length, out, key.keyByteSring());
		
            // Failure is any result of 0 or below, so a result of 0 throws just as negative codes
            // do.
            if(res <= 0)
                throw new SysavexSecurityException("Unable to encrypt");

            return res;
	}
    @Override
	public int decrypt(byte[] data, int srcPos, int length, byte[] out, org.sysavex.security.Key key) throws InvalidParameterException , SysavexSecurityException{
		if(data == null || out == null ||  key == null )
			throw new InvalidParameterException();

	    AESWrapperInterface aeswrapper = getAESWrapper();
	    // Same rule as the encrypt overload above: out must be non-null, and a result of 0 or
	    // below throws.
	    int res = aeswrapper.decodeBytes(data, srcPos, length, out, key.keyByteSring());
            if(res <= 0)
                throw new SysavexSecurityException("Unable to decryot");

	    return res;
	}

    @Override
	public String hash(String data) throws InvalidParameterException, SysavexSecurityException {

		if(data == null)
			throw new InvalidParameterException();


		SHA1WrapperInterface sha1wrapper = getSHA1Wrapper();
		String hashString;

		try {
			// Any wrapper exception becomes SysavexSecurityException; the format of the hash
			// string is whatever the SHA1 wrapper returns.
			hashString = sha1wrapper.getHash(data);
		} catch (Exception e) {
            throw new SysavexSecurityException("HashException " + e.toString());
		}
		return hashString;
	}

    @Override
	public String hash(byte[] data) throws InvalidParameterException, SysavexSecurityException {

		if(data == null)
			throw new InvalidParameterException();


		SHA1WrapperInterface sha1wrapper = getSHA1Wrapper();
		String hashString;

		try {
			// This overload hashes the raw bytes, so no character encoding is involved.
			hashString = sha1wrapper.getHash(data);
		} catch (Exception e) {
            throw new SysavexSecurityException("HashException " + e.toString());
		}
		return hashString;
	}

    @Override
    public Enumeration getAllAliases() throws SysavexSecurityException {
        KeyStoreWrapperInterface kw = getKeyStoreWrapper();
        // Returns the keystore wrapper's Enumeration unchanged; the type of its elements is not
        // checked here.
        return kw.getAllAliases();
}

    @Override
    public int storeSymKey(org.sysavex.security.Key key, String keyID) throws SysavexSecurityException {
		KeyStoreWrapperInterface kw = getKeyStoreWrapper();
		// Stores the key's raw bytes; getSymKey builds a Key back from those bytes.
		return kw.storeSymKey(key.keyBytes(), keyID);
	}

    @Override
    public org.sysavex.security.Key getSymKey(String keyID) throws SysavexSecurityException {
       KeyStoreWrapperInterface kw = getKeyStoreWrapper();
        // The cast expects the keystore to return a byte array; an unknown keyID gives null, which
        // leads to a null Key.
        byte []data = (byte[])kw.getSymKey(keyID);
        if(data== null)
            return null;
        org.sysavex.security.Key key =  new org.sysavex.security.Key();
        // The stored bytes are set directly instead of going through newKey, so the saved key
        // comes back exactly as it was stored.
        key.data = data;
        return key;
    }

    @Override
    public int deleteSymKey(String keyID) throws SysavexSecurityException {
	   KeyStoreWrapperInterface kw = getKeyStoreWrapper();
	   return kw.deleteSymKey(keyID);
    }

	/**
	 * The first call loads the class named by KEYSTORE_WRAPPER and creates it through its no-arg
	 * constructor; the three possible reflection failures each become a SysavexSecurityException
	 * holding the cause's text. The other wrapper getters follow the same pattern.
	 */
	private KeyStoreWrapperInterface getKeyStoreWrapper() throws SysavexSecurityException {
		if(keyStoreWrapper == null) {
			try {
				keyStoreWrapper = (KeyStoreWrapperInterface)Class.forName(KEYSTORE_WRAPPER).newInstance();
			} catch (InstantiationException e) {
                throw new SysavexSecurityException( e.toString());
			} catch (IllegalAccessException e) {
                throw new SysavexSecurityException( e.toString());
			} catch (ClassNotFoundException e) {
                throw new SysavexSecurityException( e.toString());
			}
		}
		return keyStoreWrapper;
	}

	private RSAWrapperInterface getRSAWrapper() throws SysavexSecurityException {
		if(rsaWrapper == null) {
			try {
				rsaWrapper = (RSAWrapperInterface)Class.forName(RSA_WRAPPER).newInstance();
			} catch (InstantiationException e) {
                throw new SysavexSecurityException( e.toString());
			} catch (IllegalAccessException e) {
                throw new SysavexSecurityException( e.toString());
			} catch (ClassNotFoundException e) {
                throw new SysavexSecurityException( e.toString());
			}
		}
		return rsaWrapper;
	}

	/**
	 * Unlike the other getters this one is public, so code outside the class can reach the cached
	 * certificate wrapper directly.
	 */
	public  CertificateWrapperInterface getCertificateWrapper() throws SysavexSecurityException {
		if(certificateWrapper == null) {
			try {
				certificateWrapper = (CertificateWrapperInterface)Class.forName(CERTIFICATE_WRAPPER).newInstance();
			} catch (InstantiationException e) {
                throw new SysavexSecurityException( e.toString());
			} catch (IllegalAccessException e) {
                throw new SysavexSecurityException( e.toString());
			} catch (ClassNotFoundException e) {
                throw new SysavexSecurityException( e.toString());
			}
		}
		return certificateWrapper;
	}

	private AESWrapperInterface getAESWrapper()  throws SysavexSecurityException {
		if(aesWrapper == null) {
			try {
				// Same lazy creation, using the class named by AES_WRAPPER.
				aesWrapper = (AESWrapperInterface)Class.forName(AES_WRAPPER).newInstance();
			} catch (InstantiationException e) {
                throw new SysavexSecurityException( e.toString());
			} catch (IllegalAccessException e) {
                throw new SysavexSecurityException( e.toString());
			} catch (ClassNotFoundException e) {
                throw new SysavexSecurityException( e.toString());
			}
		}
		return aesWrapper;
	}

	private SHA1WrapperInterface getSHA1Wrapper()  throws SysavexSecurityException {
		if(sha1Wrapper == null) {
			try {
				// Same lazy creation, using the class named by SHA1_WRAPPER.
				sha1Wrapper = (SHA1WrapperInterface)Class.forName(SHA1_WRAPPER).newInstance();
			} catch (InstantiationException e) {
                throw new SysavexSecurityException( e.toString());
			} catch (IllegalAccessException e) {
                throw new SysavexSecurityException( e.toString());
			} catch (ClassNotFoundException e) {
                throw new SysavexSecurityException( e.toString());
			}
		}
		return sha1Wrapper;
	}
        
}
