/*
 * Stores certificates, RSA key pairs and symmetric keys in one keystore file, and service
 * passwords in a separate XML properties file, all found through static fields of
 * KeyStoreWrapperConstants. setKeystoreInfo must set the path, file name, password and root alias
 * before other calls, because every method reads those fields at call time. Each keystore method
 * loads the whole file with the shared password, reads or changes one alias, and writers save
 * through storeKeyStore. JCA certificates and keys are converted to and from BouncyCastle
 * X509CertificateStructure and RSA parameters at each boundary. Failures become return values (0,
 * -1 or null) rather than exceptions.
 */
package org.sysavex.bouncycastle.wrappers;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.sysavex.security.wrappers.KeyStoreWrapperInterface;
import org.sysavex.security.wrappers.util.KeyStoreWrapperConstants;
import org.sysavex.security.wrappers.util.RMSKeyPair;

/**
 * @file KeyStoreWrapper.java
 * @brief
 *        <p>Concrete implementation of KeyStoreWrapperInterface</p>
 * @specification
 *                <p>Keystore methods tha allows to get and add Certificates and
 *                keys.</p>
 * 
 */
public class KeyStoreWrapper implements KeyStoreWrapperInterface {

	/**
	 * Picks the keystore type and path prefix from the java.vendor property: a vendor containing
	 * "Android" gets the Android type and path, "Apple" gets the SE type with the Mac path, and
	 * any other vendor gets the SE type and path. The targets are static fields, so the last
	 * instance built sets them for all instances; when java.vendor is null they keep their
	 * previous values.
	 */
	public KeyStoreWrapper()
	{
		// The null check must come first, because each branch below calls contains on the property
		// value.
		if(System.getProperty("java.vendor") != null)
		{
			if(System.getProperty("java.vendor").contains("Android"))
			{
				KeyStoreWrapperConstants.KEYSTORETYPE = KeyStoreWrapperConstants.KEYSTORETYPE_ANDROID;
				KeyStoreWrapperConstants.PATH_PREFIX=KeyStoreWrapperConstants.KEYSTORE_PATH_ANDROID;

			}
			else if(System.getProperty("java.vendor").contains("Apple"))
			{
				KeyStoreWrapperConstants.KEYSTORETYPE = KeyStoreWrapperConstants.KEYSTORETYPE_SE;
				KeyStoreWrapperConstants.PATH_PREFIX=KeyStoreWrapperConstants.KEYSTORE_PATH_SE_MAC;

			}
			else
			{
				KeyStoreWrapperConstants.KEYSTORETYPE = KeyStoreWrapperConstants.KEYSTORETYPE_SE;
				KeyStoreWrapperConstants.PATH_PREFIX=KeyStoreWrapperConstants.KEYSTORE_PATH_SE;
			}
		}
	}
	/**
	 * <p>
	 * retrieve the root certificate from the keystore
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public Object getRootCertificate() {
		// Returns the root certificate as a BouncyCastle X509CertificateStructure, or null when
		// the file is missing, the root alias is absent or any step fails.
		X509Certificate xcert = null;
		X509CertificateStructure xcertstruct = null;
		try {

			// Every keystore method builds this same path, so they all share one file and see each
			// other's writes.
			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			if (!f.exists() || ks==null){
					return null;
			}
		
			FileInputStream fis = new FileInputStream(f);
			// A wrong KEYSTOREPASSWORD makes load throw IOException, which ends in the null return
			// below.
			ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			fis.close();

			// A trusted certificate entry carries no password, so null protection is passed;
			// getEntry yields null when the root alias is absent.
			KeyStore.TrustedCertificateEntry tscert = (KeyStore.TrustedCertificateEntry) ks
					.getEntry(KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE,
							null);
			if (tscert == null) {
	
				return null;
			}
			 xcert = (X509Certificate) tscert.getTrustedCertificate();
			
			if (xcert == null){
				// xcertstruct has not been assigned yet, so this returns null.
				return xcertstruct;
			}
			
			// The JCA certificate is re-encoded and parsed by ASN1Wrapper into an ASN1Sequence, so
			// callers get the same BouncyCastle type that addRootCertificate accepts.
			byte[] certbytes = xcert.getEncoded();
			ASN1Wrapper wrapper = new ASN1Wrapper();
			ASN1Sequence asn1seq = wrapper.getFromByte(certbytes);
	
			if (asn1seq != null) {
				xcertstruct = new X509CertificateStructure(asn1seq);
				return xcertstruct;
			} else {
	
				return null;
			}
			
		} catch (KeyStoreException e) {
	
			return null;
		} catch (NoSuchAlgorithmException e) {
			
			return null;
		} catch (CertificateException e) {
	
			return null;
		} catch (IOException e) {
	
			return null;
		} catch (UnrecoverableEntryException e) {
	
			return null;
		}

	}

	/**
	 * Writes the keystore to a temporary file beside f and moves it over f, so a write that fails
	 * partway leaves the old store whole.
	 */
	private static void storeKeyStore(KeyStore ks, File f) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		// The temporary file sits beside the target, for example store.ks becomes store.ks.tmp, so
		// the move below stays within one directory.
		File tmp = new File(f.getPath() + ".tmp");
		FileOutputStream fos = new FileOutputStream(tmp);
		ks.store(fos, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
		// The stream is closed before the move so that all bytes are written to tmp first.
		fos.close();
		// REPLACE_EXISTING is needed because f usually exists already; without it the move throws
		// and the store is never updated.
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * <p>
	 * remove the root certificate from the keystore
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 */
	@Override
	public int deleteRootCertificate() {

		// Returns 1 after removing the root alias and saving, and 0 when the file is missing or
		// any load or save step fails.
		try {
			

			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			if (!f.exists() || ks == null){
				return 0;
			}
		
			FileInputStream fis = new FileInputStream(f);
			ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			fis.close();

		
			// Removes whatever entry the root alias names, not only a certificate entry.
			ks.deleteEntry(KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE);
			storeKeyStore(ks, f);

			
			return 1;
		} catch (KeyStoreException e) {
			return 0;
		} catch (NoSuchAlgorithmException e) {
			return 0;
		} catch (CertificateException e) {
			return 0;
		} catch (IOException e) {
	
			return 0;
		}
	}

	/**
	 * <p>
	 * add the root certificate to the keystore
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public int addRootCertificate(Object rootcert) {
		// Accepts either a BouncyCastle X509CertificateStructure or a JCA X509Certificate; for any
		// other type xcert stays null going into the entry below.
		X509Certificate xcert = null;

		if (rootcert instanceof X509CertificateStructure) {
			try {
				// KeyStore stores only java.security.cert.Certificate objects, so the BouncyCastle
				// structure is DER-encoded and parsed back through the X.509 CertificateFactory.
				byte[] certbytes = ((X509CertificateStructure) rootcert)
						.getEncoded(ASN1Encoding.DER);
				ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);
				xcert = (X509Certificate) CertificateFactory.getInstance(
						"X.509").generateCertificate(bais);
				bais.close();
			} catch (CertificateException e) {
		
				return 0;
			} catch (IOException e) {
		
				return 0;
			}

		} else if (rootcert instanceof X509Certificate)
			xcert = (X509Certificate) rootcert;
		try {

			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			// When no file exists, load(null, ...) starts an empty store, so the first add creates
			// the keystore file through storeKeyStore.
			if (f.exists()){
				FileInputStream fis = new FileInputStream(f);
				ks.load(fis,
						KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
				fis.close();
			}
			else{
				ks.load(null, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			}
			
	

			KeyStore.TrustedCertificateEntry tsxcert = new KeyStore.TrustedCertificateEntry(
					xcert);
			// setEntry replaces any entry already under the root alias. Trusted certificates need
			// no protection, so null is passed.
			ks.setEntry(KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE,
					tsxcert, null);
		
			
			storeKeyStore(ks, f);

			return 1;
		} catch (KeyStoreException e) {
	
			return 0;
		} catch (NoSuchAlgorithmException e) {
		
			return 0;
		} catch (CertificateException e) {
			
			return 0;
		} catch (IOException e) {
		
			return 0;
		}

	}

	/**
	 * <p>
	 * removes all certificates the KeyStore
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public int deleteAllCertificates() {
		try {
			
			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			
			if (! f.exists() ||  ks==null){
				return 0;
			}
			FileInputStream fis = new FileInputStream(f);
			ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			fis.close();

			// Only certificate entries are removed; private key and secret key entries under other
			// aliases stay in the store.
			Enumeration<String> em = ks.aliases();
			
			while (em.hasMoreElements()) {
				String alias = em.nextElement();
				if (ks.isCertificateEntry(alias))
					ks.deleteEntry(alias);
			
			}
			// The store is written even when no certificate entry was found, and 1 is still
			// returned.
			storeKeyStore(ks, f);

			return 1;
		} catch (KeyStoreException e) {
		
			return 0;
		} catch (NoSuchAlgorithmException e) {
			
			return 0;
		} catch (CertificateException e) {
		
			return 0;
		} catch (IOException e) {
			
			return 0;
		}

	}

	/**
	 * <p>
	 * retrieve the password of a service
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 */
	@Override
	public String getPassword(String userID) {
		// Reads the XML properties file PWDSTORENAME in the keystore directory and returns the
		// value stored for userID. It returns null when the file is missing, the key is absent or
		// reading fails.
		try {
			Properties p = new Properties();
			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/" + KeyStoreWrapperConstants.PWDSTORENAME);
			if(!f.exists()){
				return null;
			}
			FileInputStream fis = new FileInputStream(f);

			p.loadFromXML(fis);

			fis.close();

			// The null default makes an unknown userID return null rather than throw.
			return p.getProperty(userID, null);
		} catch (IOException e) {
		
			// IOException, including a malformed XML file, is printed before returning null. Other
			// exceptions, such as the NullPointerException from a null userID, return null
			// silently.
			e.printStackTrace();
			return null;
		}catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * <p>
	 * add the password of a service to a store
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 */
	@Override
	public int addPassword(String userID, String pwd) {
		// Returns 0 on success and -1 on IOException, unlike the keystore methods, which return 1
		// for success and 0 for failure.
		try {

			Properties p = new Properties();
			
			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/" + KeyStoreWrapperConstants.PWDSTORENAME);
			// A new file gets an empty XML properties document rather than staying zero-length,
			// because loadFromXML below cannot parse an empty file.
			if (!f.exists()){
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				p.storeToXML(fos, "");
				fos.close();
			}
			FileInputStream fis = new FileInputStream(f);
			p.loadFromXML(fis);
			fis.close();

			// An existing password for the same userID is overwritten. A null userID or pwd throws
			// NullPointerException, which the IOException handler does not catch, so it reaches
			// the caller.
			p.setProperty(userID, pwd);
			File tmp = new File(f.getPath() + ".tmp");
			FileOutputStream fos = new FileOutputStream(tmp);
			// The order matters: read access is first removed for everyone, then granted to the
			// owner only; the reverse order would leave the file unreadable. The boolean results
			// are not checked.
			tmp.setReadable(false, false);
			tmp.setReadable(true, true);
			p.storeToXML(fos, "");
			fos.close();
			// As in storeKeyStore, the properties file is replaced only after the whole new copy
			// is written.
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);

			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * <p>
	 * add a certificate to the keystore
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public int addCertificate(Object cert, String userID) {
		// Same certificate conversion as addRootCertificate, then the certificate is stored as a
		// trusted entry under userID instead of the root alias.
		X509Certificate xcert = null;
		if (cert instanceof X509CertificateStructure) {
			try {
				byte[] certbytes = ((X509CertificateStructure) cert)
						.getEncoded(ASN1Encoding.DER);
				ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);
				xcert = (X509Certificate) CertificateFactory.getInstance(
						"X.509").generateCertificate(bais);
				bais.close();
			} catch (CertificateException e) {
			
				return 0;
			} catch (IOException e) {
			
				return 0;
			}
		} else if (cert instanceof X509Certificate)
			xcert = (X509Certificate) cert;

		try {
			

			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);

			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			if (f.exists()){
				FileInputStream fis = new FileInputStream(f);
				ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
				fis.close();
			}
			else {
				ks.load(null, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			}

			// KeyStore throws KeyStoreException when userID already names an entry that is not a
			// trusted certificate, such as a key pair, so that case returns 0 and nothing is
			// saved.
			ks.setCertificateEntry(userID, xcert);
		
			
			storeKeyStore(ks, f);

		
			return 1;
		} catch (KeyStoreException e) {
			
			return 0;
		} catch (NoSuchAlgorithmException e) {
		
			return 0;
		} catch (CertificateException e) {
			
			return 0;
		} catch (IOException e) {
		
			return 0;
		}

	}

	/**
	 * <p>
	 * remove a certificate from the keystore</br>
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation<br>
	 */
	@Override
	public int deleteCertificate(String userID) {
		
		// Returns 1 after deleting and saving, and 0 when the file is missing or any step fails.
		try {
			
			
			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			if (!f.exists() || ks == null){
				return 0;
			}
			
			FileInputStream fis = new FileInputStream(f);
			ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			fis.close();

		
			// deleteEntry takes out any entry type under userID, so this removes a key pair the
			// same way deleteKeyPair does.
			ks.deleteEntry(userID);
		
			
			storeKeyStore(ks, f);

	
			return 1;
		} catch (KeyStoreException e) {
		

			return 0;
		} catch (NoSuchAlgorithmException e) {

			return 0;
		} catch (CertificateException e) {
		

			return 0;
		} catch (IOException e) {
			
			return 0;
		}
	}

	/**
	 * <p>
	 * retrieve the certificate associated with the user's ID
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public Object getCertificate(String userID) {
		// Returns the certificate for userID as an X509CertificateStructure, or null when the
		// file, the alias or the parsing is missing or fails.
		X509Certificate xcert = null;
		X509CertificateStructure bcxcert = null;
		try {
			
			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE); 
			if (!f.exists()){
				return null;
			}
			FileInputStream fis = new FileInputStream(f);
			ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			fis.close();
			
			// For a key pair alias, KeyStore.getCertificate gives the first certificate of its
			// chain, so this also returns the certificate stored by addKeyPair.
			xcert = (X509Certificate) ks.getCertificate(userID);
			if (xcert==null){
				// bcxcert is still null at this point, so the result is null.
				return bcxcert;
			}
			byte[] certbytes = xcert.getEncoded();
			ASN1Wrapper wrapper = new ASN1Wrapper();
			ASN1Sequence asn1seq = wrapper.getFromByte(certbytes);
			if (asn1seq != null) {
				bcxcert = new X509CertificateStructure(asn1seq);
				return bcxcert;
			} else {
				return null;
			}
		} catch (KeyStoreException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {

			return null;
		} catch (CertificateException e) {
		
			return null;
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * <p>
	 * remove a couple of keys </br>
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public int deleteKeyPair(String userID) {
		
		// Loads the store, removes userID whatever its entry type, saves, and returns 1; a missing
		// file or any failure returns 0.
		try {
			
			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			if (!f.exists() || ks==null){
				return 0;
			}
			FileInputStream fis = new FileInputStream(f);
			ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			fis.close();
			
			
			ks.deleteEntry(userID);
		
			storeKeyStore(ks, f);

		
			return 1;
		} catch (KeyStoreException e) {

			return 0;
		} catch (NoSuchAlgorithmException e) {
		
			return 0;
		} catch (CertificateException e) {
			
			return 0;
		} catch (IOException e) {
		
			return 0;
		}

	}
	
	/**
	 * <p>
	 * add a key pair to the KeyStore</br>
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public int addKeyPair(Object cert, Object privkey, String userID) {

		// Turns the certificate and the BouncyCastle RSA private key into JCA objects, then stores
		// them as one password-protected private key entry under userID.
		X509Certificate xcert = null;
		RSAPrivateCrtKeySpec pKey = null;
		PrivateKey newPkey = null;
		if (cert instanceof X509CertificateStructure) {
			try {
				byte[] certbytes = ((X509CertificateStructure) cert)
						.getEncoded(ASN1Encoding.DER);
				ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);
				xcert = (X509Certificate) CertificateFactory.getInstance(
						"X.509").generateCertificate(bais);
				bais.close();
			} catch (CertificateException e) {
			
				return 0;
			} catch (IOException e) {
			
				return 0;
			}
		} else if (cert instanceof X509Certificate)
			xcert = (X509Certificate) cert;

		// The eight CRT components (modulus, public exponent, private exponent, p, q, dP, dQ,
		// qInv) go into an RSAPrivateCrtKeySpec, and the RSA KeyFactory builds a JCA PrivateKey
		// from it.
		if (privkey instanceof RSAKeyParameters) {

			pKey = new RSAPrivateCrtKeySpec(
					((RSAKeyParameters) privkey).getModulus(),
					((RSAPrivateCrtKeyParameters) privkey).getPublicExponent(),
					((RSAKeyParameters) privkey).getExponent(),
					((RSAPrivateCrtKeyParameters) privkey).getP(),
					((RSAPrivateCrtKeyParameters) privkey).getQ(),
					((RSAPrivateCrtKeyParameters) privkey).getDP(),
					((RSAPrivateCrtKeyParameters) privkey).getDQ(),
					((RSAPrivateCrtKeyParameters) privkey).getQInv());
			try {
				
				newPkey = KeyFactory.getInstance("RSA").generatePrivate(pKey);
			} catch (InvalidKeySpecException e) {
			
				return 0;
			} catch (NoSuchAlgorithmException e) {
			
				return 0;
			}
		}
		try {
			

			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			if (f.exists()){
				FileInputStream fis = new FileInputStream(f);
				ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
				fis.close();
			}
			else {
				ks.load(null, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			}


			// Both parts are required; if either conversion produced nothing, the method returns 0
			// without writing the store.
			if (xcert != null && newPkey != null) {
				// The chain holds only the given certificate, which getKeyPair later reads back as
				// the entry's certificate.
				Certificate[] certchain = new Certificate[1];
				certchain[0] = xcert;
				KeyStore.PrivateKeyEntry kspke = new KeyStore.PrivateKeyEntry(
						newPkey, certchain);
				// The entry is protected with the keystore password, so getKeyPair must pass the
				// same password to read it.
				KeyStore.PasswordProtection prtpwd = new KeyStore.PasswordProtection(KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
				ks.setEntry(userID, kspke, prtpwd);
				
			

			} else {
				return 0;
			}

			
			storeKeyStore(ks, f);

			return 1;
		} catch (KeyStoreException e) {
		
			return 0;
		} catch (NoSuchAlgorithmException e) {
		
			return 0;
		} catch (CertificateException e) {

			return 0;
		} catch (IOException e) {
		
			return 0;
		}

	}
	
	/**
	 * <p>
	 * retrieve a key pair from the KeyStore </br>
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public Object getKeyPair(String userID) {
		
		// Builds an RMSKeyPair from the entry under userID. It returns null unless both the
		// certificate structure and the private key parameters were produced.
		X509Certificate xcert = null;
		RSAKeyParameters privParameters = null;
		X509CertificateStructure xcertstruct = null;
		RMSKeyPair rmskp = null;
		
		try {
			
		
			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
		
			if (!f.exists() || ks == null){
				return null;
			}
			FileInputStream fis = new FileInputStream(f);
			ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			fis.close();
			
			KeyStore.PasswordProtection prtpwd = new KeyStore.PasswordProtection(KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			
			// An absent alias gives null here, which skips the block and leaves both parts null,
			// so the method returns null.
			KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) ks.getEntry(userID, prtpwd);
		
			if (pke!=null){
				
			
			// getCertificate returns the first certificate of the entry's chain, the one
			// addKeyPair stored.
			xcert = (X509Certificate) pke.getCertificate();
			
			if (xcert!=null){
				
			
				byte[] certbytes = xcert.getEncoded();
				ASN1Wrapper wrapper = new ASN1Wrapper();
				ASN1Sequence asn1seq = wrapper.getFromByte(certbytes);
				if (asn1seq == null){
				
					return null;
				}
				xcertstruct = new X509CertificateStructure(asn1seq);
				
			
			}
			
			
			
			PrivateKey spk = pke.getPrivateKey();
			
			// Asking the RSA KeyFactory for an RSAPrivateCrtKeySpec extracts the CRT components. A
			// stored key that cannot supply them throws InvalidKeySpecException, which returns
			// null.
			Class spec = Class.forName("java.security.spec.RSAPrivateCrtKeySpec");
	
			RSAPrivateCrtKeySpec rsapks = (RSAPrivateCrtKeySpec) KeyFactory.getInstance("RSA").getKeySpec(spk, spec);
		
			
			// The components are passed in the same order addKeyPair reads them, so a stored pair
			// round-trips to equal parameters.
			privParameters = new RSAPrivateCrtKeyParameters(rsapks.getModulus(), rsapks.getPublicExponent(), rsapks.getPrivateExponent(), 
					rsapks.getPrimeP(), rsapks.getPrimeQ(), rsapks.getPrimeExponentP(), rsapks.getPrimeExponentQ(), rsapks.getCrtCoefficient());	
		
			
			
			}
			
		} catch (KeyStoreException e) {
		
			return null;
		} catch (NoSuchAlgorithmException e) {
	
			return null;
		} catch (CertificateException e) {
		
			return null;
		} catch (IOException e) {
			
			return null;
		} catch (UnrecoverableEntryException e) {
		
			return null;
		} catch (ClassNotFoundException e) {
		
			return null;
		} catch (InvalidKeySpecException e) {
		
			return null;
		}
		
		// A key with no certificate, or a failed conversion, leaves one part null and yields null
		// instead of a half-filled pair.
		if (xcertstruct!=null && privParameters!=null){
			rmskp = new RMSKeyPair();
			rmskp.cert = xcertstruct;
			rmskp.privKey = privParameters;
		}
		return rmskp;
	
		
	}
	
	/**
	 * <p>
	 * add a symmetric key to the KeyStore </br>
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public int storeSymKey(Object key, String keyID) {
		
		// key must be a byte array. SymetricKey is passed to SecretKeyEntry and setKeyEntry, so it
		// is a SecretKey wrapping those bytes.
		SymetricKey symKey = new SymetricKey((byte[]) key);

		try {
		
			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			if (f.exists()){
				FileInputStream fis = new FileInputStream(f);
				ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
				fis.close();
			}
			else {
				ks.load(null, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			}
			// The store type decides the storage form. BKS stores a SecretKeyEntry with
			// null-password protection, JCEKS stores a key entry protected by the keystore
			// password, and any other type returns 0 without saving. getSymKey reads each form
			// back the same way.
			if(ks.getType().equals("BKS"))
			{
				KeyStore.PasswordProtection prtpwd = new KeyStore.PasswordProtection(null);
				KeyStore.SecretKeyEntry ksEntry = new KeyStore.SecretKeyEntry(symKey);
				ks.setEntry(keyID, ksEntry, prtpwd);
			}
			else if(ks.getType().equals("JCEKS"))
			{
				ks.setKeyEntry(keyID, symKey, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray(), null);
			}
			else
			{
				return 0;
			}
			storeKeyStore(ks, f);

		

			return 1;
		} catch (KeyStoreException e) {

			return 0;
		} catch (NoSuchAlgorithmException e) {

			return 0;
		} catch (CertificateException e) {

			return 0;
		} catch (IOException e) {

			return 0;
		}
	}
	
	/**
	 * <p>
	 * retrieve a symmetric key </br>
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public Object getSymKey(String keyId) {

		// Returns the raw bytes of the secret key under keyId, or null. A missing file loads an
		// empty store, so the lookup finds nothing and null is returned.
		try {
			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			
			if (f.exists()){
				FileInputStream fis = new FileInputStream(f);
				ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
				fis.close();
			}
			else {
				ks.load(null, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			}
			if(ks.getType().equals("BKS"))
			{
				KeyStore.PasswordProtection prtpwd = new KeyStore.PasswordProtection(null);
				// Uses the same null-password protection that storeSymKey uses for BKS; an absent
				// alias gives null.
				KeyStore.SecretKeyEntry secretKeyEntry2 = (KeyStore.SecretKeyEntry) ks.getEntry(keyId, prtpwd);
				if(secretKeyEntry2 == null)
					return null;
				SecretKey skey = secretKeyEntry2.getSecretKey();
				// getEncoded returns the key bytes, matching the byte array given to storeSymKey.
				return skey.getEncoded();
			}
			else if(ks.getType().equals("JCEKS"))
			{
				/*
				 * This try/catch could be suppressed if there was a proper check of the key existence 	
				 */
				try{
					// getKey returns null for an absent alias. An UnrecoverableKeyException is
					// swallowed below, so control reaches the final return null.
					SecretKey symKey = (SecretKey) ks.getKey(keyId, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
					if(symKey == null)
						return null;
					return symKey.getEncoded();
				}
				catch(UnrecoverableKeyException c)
				{
					
				}
			}
			else
			{
				return null;
			}
			
		} catch (KeyStoreException e) {

			return null;
		} catch (NoSuchAlgorithmException e) {

			return null;
		} catch (CertificateException e) {

			return null;
		} catch (IOException e) {

			return null;
		} catch (UnrecoverableEntryException e) {

			return null;
		}
		return null;
	}
	
	/**
	 * <p>
	 * remove a symmetric key to the KeyStore </br>
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public int deleteSymKey(String keyId) {
		// A missing file is loaded as an empty store and then saved, so this call creates an empty
		// keystore file and returns 1.
		try {

			File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
					+ KeyStoreWrapperConstants.KEYSTORENAME);
			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			if (f.exists()){
				FileInputStream fis = new FileInputStream(f);
				ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
				fis.close();
			}
			else {
				ks.load(null, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			}
			// Removes the entry under keyId whatever its type, including certificates and key
			// pairs.
			ks.deleteEntry(keyId);

			storeKeyStore(ks, f);

		

			return 1;
		} catch (KeyStoreException e) {

			return 0;
		} catch (NoSuchAlgorithmException e) {

			return 0;
		} catch (CertificateException e) {

			return 0;
		} catch (IOException e) {

			return 0;
		}
	}
	
	/**
	 * <p>
	 * retrieve all the aliases </br>
	 * </p>
	 * 
	 * @precondition none
	 * @postcondition none
	 * @note base on BouncyCastle implementation <br>
	 */
	@Override
	public Enumeration<String> getAllAliases() {
		// Returns the aliases of the freshly loaded store, or null when the file is missing or
		// loading fails.
		Enumeration<String> em = null;
		File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH + "/"
				+ KeyStoreWrapperConstants.KEYSTORENAME);
		
		try {

			KeyStore ks = KeyStore.getInstance(KeyStoreWrapperConstants.KEYSTORETYPE);
			if(! f.exists())
				return null;
			FileInputStream fis = new FileInputStream(f);
			ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			fis.close();
			if (ks != null)
				em = ks.aliases();
			return em;
		} catch (KeyStoreException e) {
			return null;
		} catch (FileNotFoundException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (CertificateException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * <p>
	 * set the informations relative to the keystore </br>
	 * </p>
	 * <p>
	 * this method must be called first. Otherwise no value is set and stored into the device.Only null values are returned.  
	 * </p> 
	 * @precondition none
	 * @postcondition none
	 * @note must be called one time from the middleware <br>
	 */
	@Override
	public void setKeystoreInfo(String path, String name, String pwd, String rootCertif) {

		// These are static fields shared by every instance and read at each call, so calling this
		// again moves all instances to another store. The password both opens the file and
		// protects key pair and JCEKS secret entries, so changing it makes an existing file fail
		// to load, and methods then return 0 or null. rootCertif is the alias used by the three
		// root certificate methods.
		KeyStoreWrapperConstants.KEYSTORENAME = name;
		KeyStoreWrapperConstants.KEYSTORE_PATH = path ;
		KeyStoreWrapperConstants.KEYSTOREPASSWORD = pwd;
		KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE = rootCertif;
		
	}

}
