package org.sysavex.sdp.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Test;
import org.sysavex.TestPlatform;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.sdp.manager.neodatis.PersistanteDiscoveryStore;

/**
 * D1 (the local store, scope 4) and D4 (PersistanteDiscoveryStore) through the platform's
 * discovery manager.
 */
public class DiscoveryManagerTest {

	private static final String NAME = "d1-" + System.nanoTime();

	static ResourceDescription res(String name, String type, String param, String value) {
		ResourceDescription res = new ResourceDescription();
		res.setResName(name);
		res.setResType(type);
		res.setParams(new ResourceParam[] { new ResourceParam(param, value) });
		return res;
	}

	private static Vector find(DiscoveryManager mgr, String name) throws Exception {
		ResourceDescription request = new ResourceDescription();
		request.setResName(name);
		return mgr.discoverResource(request, 1, 4);
	}

	@AfterClass
	public static void stop() {
		SysavexInit.getInstance().terminate();
	}

	@Test
	public void registerUpdateUnregisterAndDiscoverInTheLocalStore() throws Exception {
		DiscoveryManager mgr = TestPlatform.start().getDiscoveryManager();
		ResourceDescription printer = res(NAME, "printer", "ppm", "12");
		String uid = mgr.registerResource(printer, 60, 4);
		assertNotNull(uid);
		assertEquals("", printer.getUID());
		assertEquals(0, ((ResourceDescription) find(mgr, NAME).get(0)).getVersion());

		printer.setUID(uid);
		printer.setParams(new ResourceParam[] { new ResourceParam("ppm", "20") });
		assertEquals(uid, mgr.updateResource(printer, 60, 4));
		ResourceDescription found = (ResourceDescription) find(mgr, NAME).get(0);
		assertEquals(1, found.getVersion());
		assertEquals("20", found.paramValue("ppm"));
		printer.setVersion(0);
		assertEquals("an older version is refused", null, mgr.updateResource(printer, 60, 4));
		assertEquals(0, printer.getVersion());

		String other = mgr.registerResource(res(NAME, "scanner", "dpi", "600"), 60, 4);
		assertEquals(2, mgr.discoverResourceWithMinResult(res(NAME, "", "", ""), 2, 1, 4).size());
		assertTrue(mgr.unregisterResource(uid, 4));
		assertFalse(mgr.unregisterResource(uid, 4));
		assertEquals(1, find(mgr, NAME).size());
		mgr.unregisterAllPersonal(4);
		assertEquals(0, find(mgr, NAME).size());
		assertFalse(mgr.unregisterResource(other, 4));
	}

	@Test
	public void persistentStoreKeepsLongLivedEntriesAcrossARestart() throws Exception {
		String storeID = "d4-" + System.nanoTime();
		String folder = new File("target/disco").getAbsolutePath();
		new File(folder).mkdirs();
		DiscoveryManagerImpl.addStore(new PersistanteDiscoveryStore(storeID, 1, folder));
		DiscoveryManagerImpl mgr = (DiscoveryManagerImpl) TestPlatform.start().getDiscoveryManager();
		String kept = mgr.registerResource(storeID, res("kept", "t", "a", "1"), 3600, 4);
		mgr.registerResource(storeID, res("dropped", "t", "a", "1"), 60, 4);
		ResourceDescription update = res("kept", "t", "a", "2");
		update.setUID(kept);
		assertEquals(kept, mgr.updateResource(storeID, update, 3600, 4));
		String gone = mgr.registerResource(storeID, res("gone", "t", "a", "1"), 3600, 4);
		assertTrue(mgr.unregisterResource(storeID, gone, 4));

		SysavexInit.getInstance().terminate();
		mgr = (DiscoveryManagerImpl) TestPlatform.start().getDiscoveryManager();
		DiscoveryManagerImpl.addStore(new PersistanteDiscoveryStore(storeID, 1, folder));
		Vector found = mgr.discoverResource(storeID, res("", "t", "", ""), 1, 4);
		assertEquals(1, found.size());
		ResourceDescription res = (ResourceDescription) found.get(0);
		assertEquals(kept, res.getUID());
		assertEquals(1, res.getVersion());
		assertEquals("2", res.paramValue("a"));
	}
}
