package org.sysavex.communication.proxy;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.sysavex.StandIn;
import org.sysavex.TestPlatform;
import org.sysavex.communication.auth.AuthenticationInterface;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.config.NetworkMessageXml;

/**
 * HTTPS to the stand-in server: a server certificate signed by the platform's root CA is
 * accepted, a self-signed one or one for another host name is refused.
 */
public class CommonHttpTest {

	/**
	 * @return the session id of a login at a stand-in serving HTTPS with that certificate, reached
	 *         by that host name
	 */
	private static String loginOverHttps(AuthenticationInterface auth, String name, String host) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String dir = new File("src/test/resources/https").getAbsolutePath();
		Process server = StandIn.start("--https", "" + port, dir + "/" + name + ".crt", dir + "/" + name + ".key");
		try {
			StandIn.port(server);
			return auth.getSessionID("https://" + host + ":" + port + "/repository", new NetworkMessageXml());
		} finally {
			server.destroy();
		}
	}

	@Test
	public void httpsServerMustBeSignedByTheRoot() throws Exception {
		AuthenticationInterface auth = TestPlatform.start().getAuthenticationManager();
		assertTrue(loginOverHttps(auth, "server", "127.0.0.1").matches("[0-9]+"));
		try {
			loginOverHttps(auth, "rogue", "127.0.0.1");
			fail("a server certificate the root did not sign was accepted");
		} catch (ConnectionFailedException expected) {
		}
	}

	@Test
	public void httpsServerMustBeCertifiedForItsHostName() throws Exception {
		AuthenticationInterface auth = TestPlatform.start().getAuthenticationManager();
		try {
			loginOverHttps(auth, "server", "localhost"); // certified for 127.0.0.1 only
			fail("a server certificate for another host name was accepted");
		} catch (ConnectionFailedException expected) {
		}
	}
}
