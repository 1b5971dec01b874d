/*
 * Checks the life cycle of the platform singleton. Before start it holds settings read from the
 * shipped properties file and has no managers. Starting with login, password and device builds
 * every manager, and settings are locked from then on. terminate clears the managers and makes
 * getInstance build a new instance. The second test swaps in another properties file and restores
 * the default one afterwards.
 */
package org.sysavex.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.sysavex.TestPlatform;

public class SysavexInitTest {

	@Test
	public void startsFromShippedSettingsAndTerminates() throws Exception {
		new File(System.getProperty("user.home")).mkdirs();
		SysavexInit.getInstance().terminate(); // a test class that ran before may have left it started
		SysavexInit platform = SysavexInit.getInstance();
		// Managers are built by start, so none exists yet.
		assertNull(platform.getDiscoveryManager());
		assertEquals("http://127.0.0.1:18080/proxy", platform.getProxyURL());
		// The scopes are asserted as the numbers that the shipped settings resolve to.
		assertEquals(1, platform.getDiscoveryScope());
		assertEquals(7, platform.getNamingScope());

		assertTrue(platform.start(new Object[] { TestPlatform.LOGIN, TestPlatform.PASSWORD, TestPlatform.DEVICE }));
		assertTrue(platform.isStarted());
		// A setter signals refusal by returning false rather than by throwing.
		assertFalse("settings are refused once started", platform.setProxyURL("http://127.0.0.1:1/proxy"));
		// The loader hands back the running instance, not a new one.
		assertSame(platform, SysavexLoader.load());

		assertNotNull("the shipped CA certificate is the root", platform.getSecurityManager().getRootCertificate().certificateObj);
		assertNotNull(platform.getAuthenticationManager());
		assertNotNull(platform.getNetInfoManager());
		assertNotNull(platform.getCommunicationManager());
		assertNotNull(platform.getNamingManager());
		assertNotNull(platform.getDiscoveryManager());
		assertNotNull(platform.getFileManager());
		assertNotNull(platform.getExchangeManager());
		assertNotNull(platform.getPartnershipManager());
		assertNotNull(platform.getBrokerManager("main"));
		assertNotNull(platform.getAdaptationManager());
		assertNotNull(platform.getPimManager());

		platform.terminate();
		assertFalse(platform.isStarted());
		assertNull(platform.getCommunicationManager());
		assertTrue("a new instance is built after terminate", SysavexInit.getInstance() != platform);
	}

	@Test
	public void readsSettingsWithoutADebugLine() throws Exception {
		SysavexInit.getInstance().terminate();
		File conf = new File(System.getProperty("user.home"), "nodebug.properties");
		conf.getParentFile().mkdirs();
		// This file has no debug line, and its scope names resolve to 3 and 1.
		Files.write(conf.toPath(), ("ProxyURL=http://127.0.0.1:18080/proxy\nRepositoryURL=http://127.0.0.1:18080/repository\n"
				+ "BrokerURL=http://127.0.0.1:18080/broker\nDiscoScope=SDP_SCOPE_NET\nNamingScope=SDP_SCOPE_NET_LOCAL\n").getBytes());
		SysavexInit platform = SysavexInit.getInstance();
		try {
			assertTrue(platform.setPropConfURL(conf.toURI().toURL()));
			assertEquals(3, platform.getDiscoveryScope());
			assertEquals(1, platform.getNamingScope());
		} finally {
			// Restoring the default file in finally keeps later tests on the shipped settings even
			// when an assertion fails.
			assertTrue(platform.setPropConfURL(new File(SysavexInit.DEFAULT_PROPERY_CONF_FILE).toURI().toURL()));
		}
	}
}
