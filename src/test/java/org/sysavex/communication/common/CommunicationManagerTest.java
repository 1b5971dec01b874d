/*
 * Sends from the test platform to a Peer, a second platform in its own class loader, by socket
 * (mode 1) and UDP (mode 4). It covers one-way messages, blocking and asynchronous requests
 * answered with "re:" plus the request, stream frames of at least 20000 characters, a receiver
 * whose listener throws, and senders that share one local IBIURL. Peer methods are reached only
 * through Peer.call, by reflection, since the peer's classes are not this loader's. Asynchronous
 * answers pass through one static listener into a queue that the tests poll for 10 s. The last
 * test drives the socket and UDP managers directly against local sockets.
 */
package org.sysavex.communication.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sysavex.TestPlatform;
import org.sysavex.communication.socket.SocketManager;
import org.sysavex.communication.udp.CommonUdpSocket;
import org.sysavex.communication.udp.DatagramManager;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;

/**
 * Messages, requests and streams from this platform to a receiver of another one (a {@link Peer}),
 * by socket (mode 1) and UDP (mode 4), each end found through its own naming manager.
 */
public class CommunicationManagerTest {

	/** Keeps this run's IBIURLs apart from those of other runs on the same LAN. */
	private static final String RUN = "r" + System.currentTimeMillis() % 10000000;

	private static SysavexInit platform;
	private static CommunicationManager comm;
	/**
	 * Typed Object because the peer's class comes from another class loader and cannot be cast to
	 * this loader's Peer.
	 */
	private static Object peer;

	/** The responses of asynchronous requests, as "sender response". */
	private static final LinkedBlockingQueue<String> responses = new LinkedBlockingQueue<String>();
	/**
	 * Shared by the request tests; each answer is queued as the sender id, a space and the decoded
	 * data, which the tests compare with receiver + " re:...".
	 */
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
		// The peer's platform is terminated before this one.
		Peer.call(peer, "terminate");
		platform.terminate();
	}

	private static IBIURL url(String user, String name) throws Exception {
		return new IBIURL("ibiurl://" + name + RUN + ":" + user + "@sysavex.org/commtest/test/");
	}

	/** An IBIURL the peer receives on with these modes. */
	private static IBIURL peerReceiver(String name, boolean stream, int... modes) throws Exception {
		// Peer receivers use the user bob and local ends use alice; the peer gets only a String,
		// an int array and a boolean, all JDK types.
		IBIURL receiver = url("bob", name);
		Peer.call(peer, "receive", receiver.toString(), modes, stream);
		return receiver;
	}

	private static CommunicationOptions modes(int... modes) {
		CommunicationOptions options = new CommunicationOptions();
		options.setCommunicationMode(new CommunicationMode(modes));
		// Caps each communication at 10 seconds, the same time the tests poll for answers.
		options.setMaxCommTimeoutSeconds(10);
		return options;
	}

	private static String take() throws Exception {
		// Waits up to 10 s in the peer's queue; a null result then fails the caller's
		// assertEquals.
		return (String) Peer.call(peer, "take");
	}

	@Test
	public void sendsOneWayMessagesBySocketAndUdp() throws Exception {
		// One peer receiver accepts both modes, so each sender's message is taken in turn from the
		// same queue.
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

		// sendRequestResponse blocks until the answer arrives, while sendRequest returns 0 at once
		// and the answer comes through the listener, under the receiver's IBIURL.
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
		// The second sender is created on the same local IBIURL while the first is still open;
		// each answer is awaited before the next request, so the queue order is known.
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
		// A receiver created on that IBIURL and stopped with 0 shows that no sender still holds
		// it.
		assertEquals("the local IBIURL is free", 0, comm.createReceiver(local, modes(1), null, null).stop());
	}

	@Test
	public void streamsFramesBySocketAndUdpAboveTheFirstBufferSize() throws Exception {
		IBIURL receiver = peerReceiver("stream", true, 1, 4);
		StringBuilder frame = new StringBuilder();
		// The loop stops once the text reaches 20000 characters; each line names the offset it
		// starts at, so a lost or reordered piece changes the text.
		while (frame.length() < 20000) {
			frame.append("frame ").append(frame.length()).append('\n');
		}
		String large = frame.toString();

		IBIURL source = url("alice", "streamsocket");
		IbiStSender bySocket = comm.createStSender(source, modes(1), platform.getProxyURL(), null);
		// The stream sender is created with no receiver and given the peer's IBIURL afterwards;
		// "small" goes first, then the large frame over the same sender.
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

	@Test
	public void aReceiverWhoseListenerThrowsClosesTheSenderSocket() throws Exception {
		IBIURL local = url("alice", "throwing");
		IbiReceiver receiver = comm.createReceiver(local, modes(1), null, new ReceiverListener() {
			public boolean acceptSenderConnection(IbiReceiver r, String senderId) {
				throw new IllegalStateException("busy");
			}

			public void connectionStatus(IbiReceiver r, int statusCode) {
			}

			public void receivedMessageData(IbiReceiver r, String senderId, int requestId, DataBuffer data) {
			}

			public byte[] receivedMessageRequest(IbiReceiver r, String senderId, int requestId, int tag, byte[] data) {
				return null;
			}
		});
		IbiSender sender = comm.createSender(url("alice", "tothrowing"), local, modes(1), null);
		// The listener throws on every connection, so the sender retries every 100 ms, at most 50
		// times (about 5 s), until send returns a negative code.
		int result = sender.send("first".getBytes());
		for (int i = 0; i < 50 && result == 0; i++) {
			Thread.sleep(100);
			result = sender.send("next".getBytes());
		}
		assertTrue("the sender learns that the connection is closed", result < 0);
		sender.stop();
		receiver.stop();
	}

	@Test
	public void socketAndUdpEndsStartedAgainUseTheirNewDestination() throws Exception {
		// A loopback ServerSocket with a backlog of 5 completes TCP connections without accept
		// being called, which is enough for startSender to connect and sendData to write.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ResolvInfo to = new ResolvInfo();
		to.setIpaddresses(new Vector<String>(Arrays.asList("127.0.0.1")));
		to.setPort(server.getLocalPort());
		SocketManager socket = new SocketManager();
		assertEquals(0, socket.startSender(url("alice", "again"), null, to, modes(1)));
		// Starting again after terminate must reach the same destination with a new socket, not
		// the one the first start closed.
		socket.terminate();
		assertEquals(0, socket.startSender(url("alice", "again"), null, to, modes(1)));
		assertEquals("no closed socket is left to send on", 0, socket.sendData(new DataBuffer("again".getBytes())));
		socket.terminate();
		server.close();

		Connection conn = new Connection();
		conn.setSourceId(url("alice", "udpagain"));
		conn.setResolvInfo(new ResolvInfo());
		DatagramManager udp = new DatagramManager();
		// only probes come, which the UDP end answers itself: the callback given is never called
		assertEquals(0, udp.startReceiver(socket, conn, modes(4)));
		// A second startReceiver on the same manager is refused with -5.
		assertEquals("one receiver per manager", -5, udp.startReceiver(socket, conn, modes(4)));
		DatagramSocket silent = new DatagramSocket();
		CommonUdpSocket probe = new CommonUdpSocket();
		// openSenderSocket returns true only when the destination answers its probe: the plain
		// DatagramSocket never answers, while the started UDP receiver does.
		assertFalse(probe.openSenderSocket("127.0.0.1", silent.getLocalPort()));
		assertTrue("the next destination is probed", probe.openSenderSocket("127.0.0.1", conn.getResolvInfo().getUdpPort()));
		probe.terminate();
		silent.close();
		// The test reads the receiver's UDP port from conn's ResolvInfo after startReceiver and
		// uses it as the destination of a separate sender manager, which is started twice with a
		// terminate in between.
		to.setUdpPort(conn.getResolvInfo().getUdpPort());
		DatagramManager udpSender = new DatagramManager();
		assertEquals(0, udpSender.startSender(url("alice", "udpsender"), null, to, modes(4)));
		udpSender.terminate();
		assertEquals(0, udpSender.startSender(url("alice", "udpsender"), null, to, modes(4)));
		udpSender.terminate();
		udp.terminate();
	}
}
