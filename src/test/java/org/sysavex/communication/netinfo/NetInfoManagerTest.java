package org.sysavex.communication.netinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;
import org.sysavex.TestPlatform;

public class NetInfoManagerTest {

	/** more calls after a null answer, each of at most 2 s */
	private static final int ATTEMPTS = 5;

	@Test
	public void reportsAddressesBroadcastAddressesAndInterfaces() throws Exception {
		NetInfoManager netInfo = TestPlatform.start().getNetInfoManager();
		// this host's IPv4 addresses but loopback, as the JDK sees them: address -> broadcast
		Hashtable<String, String> expected = new Hashtable<String, String>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InterfaceAddress a : ni.getInterfaceAddresses()) {
				if (a.getAddress() instanceof Inet4Address && !a.getAddress().isLoopbackAddress()) {
					int hostBits = (1 << (32 - a.getNetworkPrefixLength())) - 1;
					int broadcast = ByteBuffer.wrap(a.getAddress().getAddress()).getInt() | hostBits;
					expected.put(a.getAddress().getHostAddress(),
							InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(broadcast).array()).getHostAddress());
				}
			}
		}
		assertFalse(expected.isEmpty());

		assertEquals(expected.keySet(), new HashSet<Object>(netInfo.getNetworkAdresses()));
		// both broadcast calls answer null while another finder (this platform's LAN discovery, or a
		// platform in another process) holds the finder's UDP port: a caller asks again
		for (String address : expected.keySet()) {
			String broadcast = netInfo.getBroadcastAddress(address);
			for (int i = 0; broadcast == null && i < ATTEMPTS; i++) {
				broadcast = netInfo.getBroadcastAddress(address);
			}
			assertEquals(expected.get(address), broadcast);
		}
		Vector broadcasts = netInfo.getBroadcastAddresses();
		for (int i = 0; broadcasts == null && i < ATTEMPTS; i++) {
			broadcasts = netInfo.getBroadcastAddresses();
		}
		assertEquals(new HashSet<String>(expected.values()), new HashSet<Object>(broadcasts));

		// a new callback hears at once of every interface that is up
		final Set<String> up = new HashSet<String>();
		netInfo.registerCallback(new NetInfoCallback() {
			public void interfaceUp(String name, String ip) {
				up.add(ip);
			}

			public void interfaceDown(String name) {
			}

			public void interfaceChange(String name, String ip) {
			}
		}, "NetInfoManagerTest");
		netInfo.unregisterCallback("NetInfoManagerTest");
		assertEquals(expected.keySet(), up);
	}
}
