package org.sysavex.communication.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sysavex.StandIn;
import org.sysavex.TestPlatform;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.security.SecurityInterface;

/**
 * Session login of a started platform at the message paths of the stand-in server, with a
 * password and with a certificate (alice's key pair in the platform's keystore, alice.pem at the
 * stand-in).
 */
public class AuthenticationManagerTest {

	private static final String[] PATHS = { "/repository", "/proxy", "/broker", "/security" };

	private static AuthenticationInterface auth;
	private static SecurityInterface security;

	@BeforeClass
	public static void startPlatform() throws Exception {
		StandIn.url("");
		SysavexInit platform = TestPlatform.start();
		auth = platform.getAuthenticationManager();
		security = platform.getSecurityManager();
	}

	@After
	public void restoreUser() throws Exception {
		auth.setUseCertificate(false);
		auth.setUserLogin(TestPlatform.LOGIN);
		auth.setUserPassword(TestPlatform.PASSWORD);
		security.deleteKeyPair("alice");
		security.deleteKeyPair("mallory");
	}

	/**
	 * The delimiter \A matches only at the start of the input, so next returns the whole resource
	 * text.
	 */
	private static String resource(String name) {
		return new Scanner(AuthenticationManagerTest.class.getResourceAsStream("/security/" + name), "UTF-8")
				.useDelimiter("\\A").next();
	}

	private static String session(String path) throws Exception {
		return auth.getSessionID(StandIn.url(path), new NetworkMessageXml());
	}

	@Test
	public void passwordLoginAtEveryPath() throws Exception {
		for (String path : PATHS) {
			String id = session(path);
			assertTrue(id.matches("[0-9]+"));
			assertEquals("one session per URL", id, session(path));
		}
		String id = session("/repository");
		assertTrue(auth.terminateSession(id, StandIn.url("/repository"), new NetworkMessageXml()));
		assertNotEquals("a new login after terminateSession", id, session("/repository"));
	}

	@Test
	public void certificateLoginAtEveryPath() throws Exception {
		// importKeyPair takes the private key and the certificate as one text; addKeyPair is
		// expected to return 1 when it stores the pair under alice, the login that signs.
		assertEquals(1, security.addKeyPair(security.importKeyPair(resource("alice.key") + "\n" + resource("alice.crt")), "alice"));
		auth.setUseCertificate(true);
		auth.setUserPassword(null); // no fall-back to the password login
		for (String path : PATHS) {
			assertTrue(session(path).matches("[0-9]+"));
		}
	}

	@Test
	public void certificateLoginNeedsTheKeyOfTheServersCertificate() throws Exception {
		// the stand-in knows mallory by mallory.crt, the platform signs with alice's key
		Files.copy(AuthenticationManagerTest.class.getResourceAsStream("/security/mallory.crt"),
				new File(StandIn.DIR, "certs/mallory.pem").toPath(), StandardCopyOption.REPLACE_EXISTING);
		security.addKeyPair(security.importKeyPair(resource("alice.key") + "\n" + resource("alice.crt")), "mallory");
		auth.setUseCertificate(true);
		auth.setUserLogin("mallory");
		auth.setUserPassword(null);
		try {
			session("/repository");
			fail("a signature the certificate does not verify opened a session");
		} catch (ConnectionFailedException expected) {
		}
		auth.setUserLogin("bob"); // no bob.pem at the stand-in
		try {
			session("/repository");
			fail("a login without a certificate opened a session");
		} catch (ConnectionFailedException expected) {
		}
		// Once a password is set again, the refused certificate login is followed by a password
		// login that is expected to give a session.
		auth.setUserPassword("secret");
		assertTrue("falls back to the password", session("/repository").matches("[0-9]+"));
	}

	@Test
	public void authenticateLoginAcceptsOnlyTheCurrentUser() {
		assertTrue(auth.authenticateLogin(TestPlatform.LOGIN, TestPlatform.PASSWORD));
		assertFalse(auth.authenticateLogin(TestPlatform.LOGIN, "password"));
		assertFalse(auth.authenticateLogin("bob", TestPlatform.PASSWORD));
	}

	@Test
	public void aWrongAnswerToAChallengeIsRefused() {
		// The challenge is generated for alice herself, so only the answer is wrong.
		assertFalse(auth.verifyChallenge("alice", auth.generateChallenge("alice"), "wrong"));
	}
}
