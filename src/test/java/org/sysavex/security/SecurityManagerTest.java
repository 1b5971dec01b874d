/*
 * Exercises the platform's SecurityInterface: the keystore of certificates, key pairs, symmetric
 * keys and passwords, plus encryption, signing, hashing and certificate checks. Every test uses
 * one security instance, taken from a platform started once. resource reads a text file from the
 * classpath folder /security, and alice builds a key pair from the key text followed by the
 * certificate text. Tests that add entries delete them again so the shared keystore stays as the
 * next test expects, and the test that clears all certificates puts the root back.
 */
package org.sysavex.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.Scanner;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sysavex.TestPlatform;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.security.wrappers.util.KeyStoreWrapperConstants;

/**
 * The security jobs through the platform's own SecurityManager, on the certificates under
 * src/test/resources/security (alice signed by the shipped root CA, mallory by another CA,
 * expired by the root but no longer valid).
 */
public class SecurityManagerTest {

	private static SecurityInterface security;

	@BeforeClass
	public static void startPlatform() {
		security = TestPlatform.start().getSecurityManager();
	}

	static String resource(String name) {
		InputStream in = SecurityManagerTest.class.getResourceAsStream("/security/" + name);
		// The "\A" delimiter makes next() return the whole stream as one token, that is, the
		// file's full text.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	static KeyPair alice() throws Exception {
		// importKeyPair takes the key text and the certificate text joined by a newline; given the
		// certificate alone it returns null.
		return security.importKeyPair(resource("alice.key") + "\n" + resource("alice.crt"));
	}

	@Test
	public void keystoreKeepsCertificatesAndKeyPairs() throws Exception {
		Certificate cert = security.importCertificate(resource("mallory.crt"));
		assertNotNull(cert.certificateObj);
		// The alias is added as "Mallory" but listed and fetched as "mallory", so the store
		// lowercases aliases.
		assertEquals(1, security.addCertificate(cert, "Mallory"));
		assertTrue(Collections.list(security.getAllAliases()).contains("mallory"));
		assertNotNull(security.getCertificate("mallory").certificateObj);
		assertEquals(1, security.deleteCertificate("mallory"));
		// After deletion the lookup still returns a Certificate object, but one whose
		// certificateObj is null.
		assertNull(security.getCertificate("mallory").certificateObj);

		KeyPair kp = alice();
		assertEquals(1, security.addKeyPair(kp, "alice"));
		KeyPair stored = security.getKeyPair("alice");
		// Sealing with the certificate's public key and opening with the stored private key proves
		// the store gave back the matching key.
		assertEquals("the stored key opens what the certificate sealed", "hello",
				security.decrypt(security.encrypt("hello", kp.cert), stored.privKey));
		assertEquals(1, security.deleteKeyPair("alice"));
		assertNull(security.getKeyPair("alice"));

		assertNull(security.importCertificate(null));
		assertNull(security.importKeyPair(resource("alice.crt")));
	}

	@Test
	public void deletingAllCertificatesKeepsTheKeys() throws Exception {
		// The root is saved and added back in the finally block, so that verifyCertificate in
		// other tests still has it after deleteAllCertificates.
		Certificate root = security.getRootCertificate();
		try {
			assertEquals(1, security.addCertificate(security.importCertificate(resource("mallory.crt")), "mallory"));
			assertEquals(1, security.addKeyPair(alice(), "alice"));
			assertEquals(1, security.storeSymKey(security.generateSymmetricKey(), "kept-key"));
			assertEquals(1, security.deleteAllCertificates());
			assertNull(security.getCertificate("mallory").certificateObj);
			assertNotNull(security.getKeyPair("alice"));
			assertNotNull(security.getSymKey("kept-key"));
		} finally {
			// This cleanup runs even when an assertion fails, so alice and kept-key do not stay in
			// the shared keystore.
			security.deleteKeyPair("alice");
			security.deleteSymKey("kept-key");
			security.addRootCertificate(root);
		}
	}

	@Test
	public void passwordStoreIsReadByItsOwnerOnly() throws Exception {
		security.addPassword("server-3", "pw3");
		// Files.getPosixFilePermissions throws UnsupportedOperationException on a file system
		// without POSIX attributes, so this test needs one.
		Set<PosixFilePermission> rights = Files.getPosixFilePermissions(
				new File(KeyStoreWrapperConstants.KEYSTORE_PATH, KeyStoreWrapperConstants.PWDSTORENAME).toPath());
		// Passing the permission set as the message shows the actual rights when the check fails.
		assertFalse(rights.toString(), rights.contains(PosixFilePermission.GROUP_READ) || rights.contains(PosixFilePermission.OTHERS_READ));
		assertEquals("pw3", security.getPassword("server-3"));
	}

	@Test
	public void passwordsArePerServer() throws Exception {
		security.addPassword("server-1", "pw1");
		security.addPassword("server-2", "pw2");
		try {
			// A null server id must throw NullPointerException, and the passwords stored before it
			// must still be readable afterwards.
			security.addPassword(null, "x");
			fail("a null id is refused");
		} catch (NullPointerException e) {
			// the password file is left as it was
		}
		assertEquals("pw1", security.getPassword("server-1"));
		assertEquals("pw2", security.getPassword("server-2"));
	}

	@Test
	public void symmetricKeysEncryptAndDecrypt() throws Exception {
		Key key = security.generateSymmetricKey();
		String sealed = security.encrypt("secret text", key);
		assertFalse(sealed.contains("secret"));
		assertEquals("secret text", security.decrypt(sealed, key));

		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		assertArrayEquals(data, security.decrypt(security.encrypt(data, key), key));

		byte[] out = new byte[200];
		// Encrypts the 50 bytes from offset 10, that is, values 10 to 59, into out and returns the
		// cipher length n; decrypting n bytes gives back 50 bytes, whose first is 10 and whose
		// last is 59.
		int n = security.encrypt(data, 10, 50, out, key);
		byte[] back = new byte[200];
		int m = security.decrypt(out, 0, n, back, key);
		assertEquals(50, m);
		assertEquals(10, back[0]);
		assertEquals(59, back[49]);

		// A key built from a passphrase is the same each time, so a second key built from the same
		// phrase decrypts; a key from another phrase must throw SysavexSecurityException.
		Key fromPhrase = security.generateSymmetricKey("passphrase");
		assertEquals("hi", security.decrypt(security.encrypt("hi", fromPhrase), security.generateSymmetricKey("passphrase")));
		try {
			security.decrypt(security.encrypt("hi", fromPhrase), security.generateSymmetricKey("other"));
			fail("another passphrase gives another key");
		} catch (SysavexSecurityException e) {
		}

		assertEquals(1, security.storeSymKey(key, "session-key"));
		assertEquals("secret text", security.decrypt(sealed, security.getSymKey("session-key")));
		assertEquals(1, security.deleteSymKey("session-key"));
		assertNull(security.getSymKey("session-key"));

		try {
			// The cast picks the String overload, which refuses null with
			// InvalidParameterException.
			security.encrypt((String) null, key);
			fail();
		} catch (InvalidParameterException e) {
		}
	}

	@Test
	public void rsaEncryptsWithCertificateAndDecryptsWithPrivateKey() throws Exception {
		KeyPair kp = alice();
		String sealed = security.encrypt("for alice", kp.cert);
		assertEquals("for alice", security.decrypt(sealed, kp.privKey));
		byte[] data = { 1, 2, 3 };
		assertArrayEquals(data, security.decrypt(security.encrypt(data, kp.cert), kp.privKey));
		try {
			// The cast picks the certificate overload; a null certificate is refused even when the
			// data is empty.
			security.encrypt(new byte[0], (Certificate) null);
			fail();
		} catch (InvalidParameterException e) {
		}
	}

	@Test
	public void signsVerifiesAndHashes() throws Exception {
		// The expected value is the well-known SHA-1 digest of "abc" in lowercase hex; the String
		// and byte[] overloads must agree on it.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", security.hash("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", security.hash("abc".getBytes("UTF-8")));

		KeyPair kp = alice();
		String hash = security.hash("message");
		// The signature is made over the hash string, not over the message, and verifySignature is
		// given that same hash.
		String signature = security.sign(hash, kp.privKey);
		assertTrue(security.verifySignature(signature, hash, kp.cert));
		assertFalse(security.verifySignature(signature, security.hash("other"), kp.cert));
		assertFalse("another key did not sign it",
				security.verifySignature(signature, hash, security.importCertificate(resource("mallory.crt"))));
		try {
			security.sign(null, kp.privKey);
			fail();
		} catch (InvalidParameterException e) {
		}
	}

	@Test
	public void verifiesCertificatesAgainstTheRoot() throws Exception {
		// verifyCertificate returns false, rather than throwing, both for a certificate from
		// another CA and for an expired one.
		assertTrue(security.verifyCertificate(security.importCertificate(resource("alice.crt"))));
		assertFalse(security.verifyCertificate(security.importCertificate(resource("mallory.crt"))));
		assertFalse(security.verifyCertificate(security.importCertificate(resource("expired.crt"))));
	}
}
