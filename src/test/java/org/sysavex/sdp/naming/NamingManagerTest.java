package org.sysavex.sdp.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.sysavex.TestPlatform;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.init.SysavexInit;

/**
 * N1 and N2 through the platform's naming manager.
 */
public class NamingManagerTest {

	private static final String APP = "n2-" + System.nanoTime();

	private static NamingManager start(int namingScope) {
		SysavexInit.getInstance().terminate();
		SysavexInit.getInstance().setNamingScope(namingScope);
		return TestPlatform.start().getNamingManager();
	}

	@After
	public void stop() {
		SysavexInit.getInstance().terminate();
	}

	private static Vector addrs(String addr) {
		Vector addrs = new Vector();
		addrs.addElement(addr);
		return addrs;
	}

	private static void refused(String ibiurl) {
		try {
			new IBIURL(ibiurl);
			fail(ibiurl);
		} catch (MalformedIbiurlException e) {
			// expected
		}
	}

	@Test
	public void ibiurlIsParsedBuiltAndValidated() throws Exception {
		IBIURL ibi = new IBIURL("ibiurl://PC:bob.m@x.org/app/svc/a/b=c+");
		assertEquals("PC", ibi.getTermid());
		assertEquals("bob.m@x.org", ibi.getUserid());
		assertEquals("app", ibi.getAppid());
		assertEquals("svc", ibi.getService());
		assertEquals("a/b=c+", ibi.getPath());
		assertEquals("ibiurl://PC:*/app/svc/", new IBIURL("ibiurl", "*", "PC", "app", "svc", "").toString());
		assertTrue(ibi.equals(new IBIURL("ibiurl://pc:BOB.m@x.org/APP/svc/a/b=c+")));
		assertEquals("bob@mail.x-y.org", new IBIURL("ibiurl://PC:bob@mail.x-y.org/app/svc/").getUserid());
		refused("http://PC:bob@x.org/app/svc/");
		refused("ibiurl://PC:bob@x.org/app");
		refused("ibiurl://PC:bob/app/svc/");
		refused("ibiurl://PC:bob@x.org//svc/");
		refused("ibiurl://PC:bob@x_y.org/app/svc/");
		refused("ibiurl://PC:b\u00e9b@x.org/app/svc/");
		try {
			new IBIURL("ibiurl", "bob@x.org", "PC", "app", "svc", "b=c");
			fail("fromValues refuses '=' in the path");
		} catch (MalformedIbiurlException e) {
			// expected
		}
	}

	@Test
	public void mappingIsRegisteredResolvedExactlyAndByWildcardAndUnregistered() throws Exception {
		NamingManager naming = start(7); // SDP_SCOPE_ALL, as shipped
		IBIURL first = new IBIURL("ibiurl://PC:bob@x.org/" + APP + "/video/one");
		IBIURL second = new IBIURL("ibiurl://TV:bob@x.org/" + APP + "/video/two");
		assertTrue(naming.registerMappingLoop(first, addrs("10.0.0.1"), 4000, 4001, ""));
		assertTrue(naming.registerMappingLoop(second, addrs("10.0.0.2"), 5000, 5001, "http://relay"));

		ResolvInfo info = naming.solveDestination(first, 1, true);
		assertEquals(first.toString(), info.getIbiurlStr());
		assertEquals(addrs("10.0.0.1"), info.getIpaddresses());
		assertEquals(4000, info.getPort());
		assertEquals(4001, info.getUdpPort());
		assertEquals("", info.getProxyAddress());
		assertEquals("http://relay", naming.forceUpdate(second.toString(), 1).getProxyAddress());

		assertEquals(2, naming.solveMultipleDestinations(new IBIURL("ibiurl://*:bob@x.org/" + APP + "/*/*"), 1, false).size());
		Vector one = naming.solveMultipleDestinations(new IBIURL("ibiurl://TV:*/" + APP + "/*/*"), 1, true);
		assertEquals(1, one.size());
		assertEquals(5000, ((ResolvInfo) one.get(0)).getPort());

		assertTrue(naming.unregisterDestination(first));
		assertNull(naming.solveDestination(first, 1, true));
		assertFalse(naming.unregisterDestination(first));
		assertEquals(1, naming.solveMultipleDestinations(new IBIURL("ibiurl://*:*/" + APP + "/*/*"), 1, true).size());
	}

	@Test
	public void forceUpdateDoesNotAnswerFromTheCache() throws Exception {
		NamingManager naming = start(3);
		IBIURL cached = new IBIURL("ibiurl://PC:bob@x.org/" + APP + "/cached/");
		assertTrue(naming.registerDestinationSingle(cached, addrs("10.0.0.3"), 4000, 4001, "", 60));
		assertNotNull(naming.solveDestination(cached, 1, true));
		assertNull(naming.forceUpdate(cached.toString(), 1));
	}
}
