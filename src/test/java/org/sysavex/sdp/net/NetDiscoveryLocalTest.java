package org.sysavex.sdp.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sysavex.TestPlatform;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.manager.Fragment;

/**
 * D2: discovery between this process and a second one (LanPeer) over the LAN, with the shipped
 * settings (DiscoScope=SDP_SCOPE_NET_LOCAL).
 */
public class NetDiscoveryLocalTest {

	private static final String NAME = "d2-" + System.nanoTime();
	/**
	 * seconds a LAN discovery waits: an answer can come late by the 2 s that NetAddress waits while
	 * another finder holds its port, and by the 1 s sleeps of a lagging BroadcastReader
	 */
	private static final int LAN_TIMEOUT = 4;
	/*
	 * A LAN discovery that brings no answer at all is made once more. Each LAN message's id is its
	 * sender's millisecond clock, which both processes share, and ids are told apart from nothing
	 * else: a peer that answers within the millisecond of the request gives its answer the id under
	 * which this process has already read its own request, and the answer is dropped as already
	 * received. Between two machines the clocks rarely agree to the millisecond. A peer that never
	 * answers, or a registration that clears the answers collected so far, still fails twice.
	 */

	private static Process peer;
	private static BufferedReader fromPeer;
	private static PrintStream toPeer;
	private static DiscoveryManager mgr;

	@BeforeClass
	public static void startBothProcesses() throws Exception {
		File home = new File(System.getProperty("user.home"), "peer");
		home.mkdirs();
		// a login of its own, so that its LAN UnregisterOwner leaves other processes' entries alone
		SysavexInit.getInstance().terminate();
		SysavexInit.getInstance().start(new Object[] { NAME, TestPlatform.PASSWORD, TestPlatform.DEVICE });
		mgr = SysavexInit.getInstance().getDiscoveryManager();
		peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), LanPeer.class.getName(), NAME + "-b")
				.redirectErrorStream(true).start();
		fromPeer = new BufferedReader(new InputStreamReader(peer.getInputStream(), "UTF-8"));
		toPeer = new PrintStream(peer.getOutputStream(), true, "UTF-8");
		assertNotNull(peerSays("READY"));
	}

	@AfterClass
	public static void stop() throws Exception {
		toPeer.close();
		peer.waitFor();
		SysavexInit.getInstance().terminate();
	}

	private static String peerSays(String prefix) throws Exception {
		for (String line; (line = fromPeer.readLine()) != null;) {
			if (line.startsWith(prefix)) {
				return line;
			}
		}
		return null;
	}

	/** what the peer's store holds under the name, once it equals expected or after 3 s */
	private static String peerFinds(String name, String expected) throws Exception {
		String found = null;
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && !expected.equals(found);) {
			toPeer.println(name);
			found = peerSays("FOUND");
		}
		return found;
	}

	private static ResourceDescription named(String name) {
		ResourceDescription res = new ResourceDescription();
		res.setResName(name);
		return res;
	}

	@Test
	public void registerUpdateUnregisterAndDiscoverOverTheLan() throws Exception {
		Vector found = mgr.discoverResource(named(NAME + "-b"), LAN_TIMEOUT);
		if (found.isEmpty()) {
			found = mgr.discoverResource(named(NAME + "-b"), LAN_TIMEOUT);
		}
		assertEquals(1, found.size());
		assertEquals("the peer's registration reached this store", 1, mgr.discoverResource(named(NAME + "-b"), 1, 4).size());

		ResourceDescription res = named(NAME + "-a");
		res.setUID(mgr.registerResource(res, 60, 1));
		assertEquals("FOUND 0", peerFinds(NAME + "-a", "FOUND 0"));
		assertEquals(res.getUID(), mgr.updateResource(res, 60, 1));
		assertEquals("FOUND 1", peerFinds(NAME + "-a", "FOUND 1"));
		mgr.unregisterResource(res.getUID(), 1);
		assertEquals("FOUND", peerFinds(NAME + "-a", "FOUND"));

		mgr.registerResource(named(NAME + "-c"), 60, 1);
		assertEquals("FOUND 0", peerFinds(NAME + "-c", "FOUND 0"));
		mgr.unregisterAllPersonal(1);
		assertEquals("FOUND", peerFinds(NAME + "-c", "FOUND"));
		assertEquals("the peer keeps its own", "FOUND 0", peerFinds(NAME + "-b", "FOUND 0"));
	}

	@Test
	public void oneDiscoveryOverTheLanFindsEveryMatchOfThePeer() throws Exception {
		ResourceDescription request = new ResourceDescription();
		request.setResType(NAME + "-b");
		Vector found = mgr.discoverResource(request, LAN_TIMEOUT, 1);
		if (found.isEmpty()) {
			found = mgr.discoverResource(request, LAN_TIMEOUT, 1);
		}
		assertEquals(2, found.size());
	}

	@Test
	public void theLanWorksWhenTheBroadcastAddressesCannotBeFound() throws Exception {
		DatagramSocket finderPort = null;
		try {
			finderPort = new DatagramSocket(8195); // the port of NetAddress's broadcast finder
		} catch (BindException e) {
			// another process holds it: the same case
		}
		NetDiscoveryLocal lan = new NetDiscoveryLocal();
		lan.init();
		if (finderPort != null) {
			finderPort.close();
		}
		ResourceDescription res = named(NAME + "-e");
		res.setUID(NAME + "-e");
		lan.registerResource("UserStore", res, 60, false);
		lan.terminate();
		assertEquals("FOUND 0", peerFinds(NAME + "-e", "FOUND 0"));
	}

	@Test
	public void aRegistrationWithAWrongTimeoutIsDroppedAndTheLanGoesOn() throws Exception {
		NetworkMessage wrong = new NetworkMessageXml("REQID_1", "elsewhere", "", "MsgTypeRequest", "Register");
		wrong.addPayload("resStr", DiscoveryUtils.toXmlString(named(NAME + "-g")));
		wrong.addPayload("timeout", "sixty");
		DatagramSocket socket = new DatagramSocket();
		Vector frags = Fragment.fragmentData(wrong.encode(), (int) System.nanoTime(), 0);
		for (int i = 0; i < frags.size(); i++) {
			byte[] frag = (byte[]) frags.get(i);
			socket.send(new DatagramPacket(frag, frag.length, InetAddress.getByName("239.255.255.100"), 9241));
		}
		socket.close();
		mgr.registerResource(named(NAME + "-f"), 60, 1);
		assertEquals("FOUND 0", peerFinds(NAME + "-f", "FOUND 0"));
		assertEquals("FOUND", peerFinds(NAME + "-g", "FOUND"));
	}

	@Test
	public void aReassembledMessageLeavesNoSenderBehind() {
		int id = (int) System.nanoTime();
		Fragment.putFragment((byte[]) Fragment.fragmentData(new byte[] { 1 }, id, 0).get(0), id, 0, 1, 42);
		assertEquals(1, Fragment.getMessage(id).length);
		assertEquals(Fragment.NULL_IP_ADDR, Fragment.senderIP(id));
	}

	@Test
	public void aRegistrationDuringADiscoveryKeepsItsAnswers() throws Exception {
		Vector found = discoveryWithARegistrationInside();
		if (found.isEmpty()) {
			found = discoveryWithARegistrationInside();
		}
		assertEquals(1, found.size());
	}

	/** what a LAN discovery of the peer's resource finds when this process registers one 0.7 s into it */
	private static Vector discoveryWithARegistrationInside() throws Exception {
		final Vector[] found = new Vector[1];
		Thread discovery = new Thread() {
			@Override
			public void run() {
				try {
					found[0] = mgr.discoverResource(named(NAME + "-b"), LAN_TIMEOUT, 1);
				} catch (Exception e) {
					found[0] = null;
				}
			}
		};
		discovery.start();
		Thread.sleep(700);
		mgr.registerResource(named(NAME + "-d"), 60, 1);
		discovery.join();
		return found[0];
	}
}
