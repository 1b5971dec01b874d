/*
 * Registers, discovers, updates and unregisters resources through the platform's
 * DiscoveryManagerImpl, always in scope 2, after pointing it once at a remote repository URL. The
 * tests share one started platform and the static discovery and auth fields. One test switches the
 * login to another user to check ownership, so the login is put back after each test. Each lookup
 * goes through find, which asks by name only and waits 1 second.
 */
package org.sysavex.sdp.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sysavex.StandIn;
import org.sysavex.TestPlatform;
import org.sysavex.communication.auth.AuthenticationInterface;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;

/**
 * Discovery through the remote repository (scope 2) of the stand-in server.
 */
public class NetDiscoveryServletTest {

	/**
	 * The scope passed as the last argument of every discovery call here, which sends the call to
	 * the remote repository set up before the tests.
	 */
	private static final int REMOTE = 2;

	private static DiscoveryManagerImpl discovery;
	private static AuthenticationInterface auth;

	@BeforeClass
	public static void startPlatform() throws Exception {
		SysavexInit platform = TestPlatform.start();
		auth = platform.getAuthenticationManager();
		discovery = (DiscoveryManagerImpl) platform.getDiscoveryManager();
		// This must run before any test, since every REMOTE call goes to this URL.
		discovery.setRemoteRepository(StandIn.url("/repository"));
	}

	@After
	public void restoreUser() {
		// onlyTheOwnerUpdatesOrRemovesAnEntry switches to "bob"; if one of its assertions fails
		// before it switches back, this keeps the later tests from running as bob.
		auth.setUserLogin(TestPlatform.LOGIN);
	}

	private static ResourceDescription printer(String name) {
		ResourceDescription res = new ResourceDescription();
		res.setResName(name);
		res.setResType("printer");
		// registerDiscoverUnregister reads this parameter back from a found entry, to check that
		// parameters survive the trip through the repository.
		res.addParam(new ResourceParam("room", "B12"), true);
		return res;
	}

	private static Vector find(String name) throws Exception {
		ResourceDescription request = new ResourceDescription();
		request.setResName(name);
		// The 1 is the timeout in seconds, and REMOTE is the scope.
		return discovery.discoverResource(request, 1, REMOTE);
	}

	@Test
	public void registerDiscoverUnregister() throws Exception {
		String uid = discovery.registerResource(printer("printer-a"), 60, REMOTE);
		// The repository does not merge entries by name: both registrations get their own UID, so
		// the lookup by name finds 2.
		String other = discovery.registerResource(printer("printer-a"), 60, REMOTE);
		assertNotNull(uid);
		assertNotNull(other);
		Vector found = find("printer-a");
		assertEquals(2, found.size());
		assertEquals("B12", ((ResourceDescription) found.elementAt(0)).paramValue("room"));

		assertTrue(discovery.unregisterResource(uid, REMOTE));
		found = find("printer-a");
		assertEquals(1, found.size());
		assertEquals(other, ((ResourceDescription) found.elementAt(0)).getUID());
		// Unregistering a UID that is already gone returns false rather than throwing.
		assertFalse("already gone", discovery.unregisterResource(uid, REMOTE));
	}

	@Test
	public void onlyTheOwnerUpdatesOrRemovesAnEntry() throws Exception {
		ResourceDescription res = printer("printer-b");
		res.setUID(discovery.registerResource(res, 60, REMOTE));
		// The copy keeps the version from before the update; once the stored entry is at 1, this
		// stale version is not above it and its update returns null.
		ResourceDescription stale = res.copy();
		assertEquals(res.getUID(), discovery.updateResource(res, 60, REMOTE));
		assertEquals(1, ((ResourceDescription) find("printer-b").elementAt(0)).getVersion());
		assertNull("a version not above the stored one is refused", discovery.updateResource(stale, 60, REMOTE));

		// As another user, updating gives null and removing gives false; unregisterAllPersonal
		// removes only that user's entries, so the owner's entry is still found once.
		auth.setUserLogin("bob");
		assertNull(discovery.updateResource(res, 60, REMOTE));
		assertFalse(discovery.unregisterResource(res.getUID(), REMOTE));
		discovery.unregisterAllPersonal(REMOTE);
		assertEquals(1, find("printer-b").size());

		auth.setUserLogin(TestPlatform.LOGIN);
		discovery.unregisterAllPersonal(REMOTE);
		assertEquals(0, find("printer-b").size());
	}

	@Test
	public void entriesExpireAfterTheirTimeout() throws Exception {
		// The entry's timeout is 1 s; the 3 s sleep leaves room before the expiry is checked.
		assertNotNull(discovery.registerResource(printer("printer-c"), 1, REMOTE));
		assertEquals(1, find("printer-c").size());
		Thread.sleep(3000);
		assertEquals(0, find("printer-c").size());
	}
}
