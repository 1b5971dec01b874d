package org.sysavex.communication.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sysavex.TestPlatform;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.naming.IBIURL;

/**
 * Messages, requests and streams from this platform to a receiver of another one (a {@link Peer}),
 * by socket (mode 1) and UDP (mode 4), each end found through its own naming manager.
 */
public class CommunicationManagerTest {

	/** Keeps this run's IBIURLs apart from those of other runs on the same LAN. */
	private static final String RUN = "r" + System.currentTimeMillis() % 10000000;

	private static SysavexInit platform;
	private static CommunicationManager comm;
	private static Object peer;

	/** The responses of asynchronous requests, as "sender response". */
	private static final LinkedBlockingQueue<String> responses = new LinkedBlockingQueue<String>();
	private static final SenderListener listener = new SenderListener() {
		public void connectionStatus(IbiSender sender, int statusCode, String message) {
		}

		public void receivedMessageResponse(IbiSender sender, String senderId, int requestId, byte[] data) {
			responses.add(senderId + " " + new String(data));
		}
	};

	@BeforeClass
	public static void startBoth() throws Exception {
		platform = TestPlatform.start();
		platform.getNamingManager(); // LAN discovery listens from now on
		comm = platform.getCommunicationManager();
		peer = Peer.create();
	}

	@AfterClass
	public static void stopBoth() throws Exception {
		Peer.call(peer, "terminate");
		platform.terminate();
	}

	private static IBIURL url(String user, String name) throws Exception {
		return new IBIURL("ibiurl://" + name + RUN + ":" + user + "@sysavex.org/commtest/test/");
	}

	/** An IBIURL the peer receives on with these modes. */
	private static IBIURL peerReceiver(String name, boolean stream, int... modes) throws Exception {
		IBIURL receiver = url("bob", name);
		Peer.call(peer, "receive", receiver.toString(), modes, stream);
		return receiver;
	}

	private static CommunicationOptions modes(int... modes) {
		CommunicationOptions options = new CommunicationOptions();
		options.setCommunicationMode(new CommunicationMode(modes));
		options.setMaxCommTimeoutSeconds(10);
		return options;
	}

	private static String take() throws Exception {
		return (String) Peer.call(peer, "take");
	}

	@Test
	public void sendsOneWayMessagesBySocketAndUdp() throws Exception {
		IBIURL receiver = peerReceiver("oneway", false, 1, 4);
		IbiSender bySocket = comm.createSender(url("alice", "onewaysocket"), receiver, modes(1), null);
		IbiSender byUdp = comm.createSender(url("alice", "onewayudp"), receiver, modes(4), null);

		assertEquals(0, bySocket.send("by socket".getBytes()));
		assertEquals("by socket", take());
		assertEquals(0, byUdp.send("by udp".getBytes()));
		assertEquals("by udp", take());
		assertEquals(0, bySocket.stop());
		assertEquals(0, byUdp.stop());
	}

	@Test
	public void answersBlockingAndAsynchronousRequests() throws Exception {
		IBIURL receiver = peerReceiver("request", false, 1);
		IbiSender sender = comm.createSender(url("alice", "request"), receiver, modes(1), listener);

		assertEquals("re:blocking", new String(sender.sendRequestResponse("blocking".getBytes())));
		assertEquals(0, sender.sendRequest("async".getBytes()));
		assertEquals(receiver + " re:async", responses.poll(10, TimeUnit.SECONDS));
		assertEquals(0, sender.stop());
	}

	@Test
	public void answersAUdpRequestToItsOwnSender() throws Exception {
		// a receiver on UDP alone answers through UDP
		IBIURL udpOnly = peerReceiver("udponly", false, 4);
		IbiSender sender = comm.createSender(url("alice", "udponly"), udpOnly, modes(4), null);
		assertEquals("re:udp only", new String(sender.sendRequestResponse("udp only".getBytes())));
		sender.stop();

		// a socket sender is connected (socket #0) when a UDP request comes
		IBIURL both = peerReceiver("both", false, 1, 4);
		IbiSender bySocket = comm.createSender(url("alice", "bothsocket"), both, modes(1), null);
		IbiSender byUdp = comm.createSender(url("alice", "bothudp"), both, modes(4), null);
		assertEquals("re:by udp", new String(byUdp.sendRequestResponse("by udp".getBytes())));
		bySocket.stop();
		byUdp.stop();
	}

	@Test
	public void sendersInTurnShareTheirLocalIbiurl() throws Exception {
		IBIURL receiver = peerReceiver("inturn", false, 1);
		IBIURL local = url("alice", "inturn");
		IbiSender first = comm.createSender(local, receiver, modes(1), listener);
		assertEquals(0, first.sendRequest("first".getBytes()));
		assertEquals(receiver + " re:first", responses.poll(10, TimeUnit.SECONDS));
		IbiSender second = comm.createSender(local, receiver, modes(1), listener);
		assertEquals(0, second.sendRequest("second".getBytes()));
		assertEquals(receiver + " re:second", responses.poll(10, TimeUnit.SECONDS));
		assertEquals(0, first.stop());
		assertEquals(0, second.stop());

		// the last sender closed the receiver they shared: the next one opens its own
		IbiSender third = comm.createSender(local, receiver, modes(1), listener);
		assertEquals(0, third.sendRequest("third".getBytes()));
		assertEquals(receiver + " re:third", responses.poll(10, TimeUnit.SECONDS));
		assertEquals(0, third.stop());
		assertEquals("the local IBIURL is free", 0, comm.createReceiver(local, modes(1), null, null).stop());
	}

	@Test
	public void streamsFramesBySocketAndUdpAboveTheFirstBufferSize() throws Exception {
		IBIURL receiver = peerReceiver("stream", true, 1, 4);
		StringBuilder frame = new StringBuilder();
		while (frame.length() < 20000) {
			frame.append("frame ").append(frame.length()).append('\n');
		}
		String large = frame.toString();

		IBIURL source = url("alice", "streamsocket");
		IbiStSender bySocket = comm.createStSender(source, modes(1), platform.getProxyURL(), null);
		bySocket.addReceiver(receiver);
		assertEquals(source, bySocket.getSource());
		assertEquals(0, bySocket.send("small".getBytes()));
		assertEquals("small", take());
		assertEquals(0, bySocket.send(large.getBytes()));
		assertTrue("the large frame arrives whole by socket", large.equals(take()));

		IbiStSender byUdp = comm.createStSender(url("alice", "streamudp"), modes(4), platform.getProxyURL(), null);
		byUdp.addReceiver(receiver);
		assertEquals(0, byUdp.send(large.getBytes()));
		assertTrue("the large frame arrives whole by UDP", large.equals(take()));
		assertEquals(0, bySocket.stop());
		assertEquals(0, byUdp.stop());
	}
}
