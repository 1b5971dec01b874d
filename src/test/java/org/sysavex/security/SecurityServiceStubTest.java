/*
 * Sends key pairs, certificates and passwords to a remote keystore through SecurityServiceStub,
 * with the local SecurityManager importing and checking the keys. It is one test because each step
 * depends on the state left by the previous one, ending with a lookup that must fail after the key
 * pair is deleted.
 */
package org.sysavex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.sysavex.StandIn;
import org.sysavex.TestPlatform;

/**
 * The remote keystore client against the keystore servlet of the stand-in server.
 */
public class SecurityServiceStubTest {

	@Test
	public void remoteKeystoreKeepsKeyPairsCertificatesAndPasswords() throws Exception {
		SecurityInterface security = TestPlatform.start().getSecurityManager();
		SecurityServiceStub stub = SecurityServiceStub.getInstance(StandIn.url("/security"));
		String alice = SecurityManagerTest.resource("alice.key") + "\n" + SecurityManagerTest.resource("alice.crt");
		KeyPair kp = security.importKeyPair(alice);

		// Stored under "Alice" but read back as "alice", so the remote store lowercases aliases as
		// well.
		assertEquals(1, stub.sendAddKeyPairRequest(kp, "Alice"));
		Vector stored = stub.sendGetKeyPairRequest("alice");
		// The reply holds the key text at index 0 and the certificate text at index 1, the order
		// importKeyPair expects.
		KeyPair back = security.importKeyPair(stored.elementAt(0) + "\n" + stored.elementAt(1));
		assertEquals("hello", security.decrypt(security.encrypt("hello", back.cert), kp.privKey));
		assertEquals(stored.elementAt(0), stub.sendGetPrivateKeyRequest("alice"));

		assertEquals(1, stub.sendAddCertificateRequest(security.importCertificate(SecurityManagerTest.resource("mallory.crt")), "mallory"));
		assertTrue(stub.sendGetAllCertificateAliasesRequest().containsAll(Arrays.asList("alice", "mallory")));
		assertNotNull(security.importCertificate(stub.sendGetCertificateRequest("mallory")).certificateObj);
		assertEquals(1, stub.sendDeleteCertificateRequest("mallory"));
		assertEquals(1, stub.sendDeleteKeyPairRequest("alice"));
		try {
			// A key pair that is missing comes back as an IOException, not as null or an empty
			// Vector.
			stub.sendGetKeyPairRequest("alice");
			fail("a deleted key pair came back");
		} catch (IOException expected) {
		}

		stub.sendAddPassword("server-1", "pw1");
		assertEquals("pw1", stub.sendGetPassword("server-1"));
	}
}
