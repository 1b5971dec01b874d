package org.sysavex.communication.proxy;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sysavex.StandIn;
import org.sysavex.TestPlatform;
import org.sysavex.communication.common.CommunicationManager;
import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.Connection;
import org.sysavex.communication.common.IbiSender;
import org.sysavex.communication.common.IbiStSender;
import org.sysavex.communication.common.MessageCallback;
import org.sysavex.communication.common.Peer;
import org.sysavex.communication.common.PluginInterface;
import org.sysavex.communication.common.SenderListener;
import org.sysavex.communication.proxyst.ProxyStManager;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;

import com.sun.net.httpserver.HttpServer;

/**
 * Two platforms, this one sending and a peer receiving, that reach each other only through the
 * relay of the stand-in server: mode 3 (messages, requests and their replies) and mode 5 (stream
 * frames). The peer's IBIURLs are resolved through naming. Also the relay plugins of both modes
 * on their own.
 */
public class ProxyRelayTest {

	private static SysavexInit platform;
	private static CommunicationManager comm;
	private static Object peer;

	/** Records the replies that reach a sender. */
	static class Inbox implements SenderListener {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

		public void connectionStatus(IbiSender sender, int statusCode, String message) { }
		public void receivedMessageResponse(IbiSender sender, String senderId, int requestId, byte[] data) {
			got.add(new String(data));
		}

		String next() throws InterruptedException {
			return got.poll(15, TimeUnit.SECONDS);
		}
	}

	@BeforeClass
	public static void startPlatform() throws Exception {
		String relay = StandIn.url("/proxy");
		if (SysavexInit.getInstance().isStarted()) SysavexInit.getInstance().terminate();
		SysavexInit.getInstance().setProxyURL(relay);
		platform = TestPlatform.start();
		comm = platform.getCommunicationManager();
		platform.getNamingManager(); // LAN discovery listens from now on
		peer = Peer.create();
		Peer.call(peer, "useProxy", relay);
	}

	@AfterClass
	public static void stop() throws Exception {
		Peer.call(peer, "terminate");
		platform.terminate();
	}

	/** An IBIURL the peer receives on, with mode 3 or, for a stream, mode 5. */
	private static IBIURL peerReceiver(String service, boolean stream) throws Exception {
		IBIURL receiver = ibiurl(service);
		Peer.call(peer, "receive", receiver.toString(), new int[] { stream ? 5 : 3 }, stream);
		return receiver;
	}

	private static String peerGot() throws Exception {
		return (String) Peer.call(peer, "take");
	}

	private static CommunicationOptions mode(int mode) {
		CommunicationOptions options = new CommunicationOptions();
		options.setCommunicationMode(new CommunicationMode(mode));
		return options;
	}

	private static IBIURL ibiurl(String service) throws Exception {
		return new IBIURL("ibiurl://relaydev:bob@example.org/sysavex/relay/" + service + System.nanoTime());
	}

	@Test
	public void messagesRequestsAndRepliesGoThroughTheRelayInMode3() throws Exception {
		Inbox replies = new Inbox();
		IBIURL in = peerReceiver("in", false);
		IbiSender sender = comm.createSender(ibiurl("out"), in, mode(3), replies);

		assertEquals(0, sender.send("one way".getBytes()));
		assertEquals("one way", peerGot());
		assertEquals("re:ping", new String(sender.sendRequestResponse("ping".getBytes())));
		assertEquals(0, sender.sendRequest("pong".getBytes()));
		assertEquals("re:pong", replies.next());

		sender.stop();
	}

	@Test
	public void aStreamFrameGoesThroughTheRelayInMode5() throws Exception {
		IBIURL in = peerReceiver("stin", true);
		IbiStSender sender = comm.createStSender(ibiurl("stout"), mode(5), null, new Inbox());
		sender.addReceiver(in);

		assertEquals(0, sender.send("frame 1".getBytes()));
		assertEquals("frame 1", peerGot());
		Thread.sleep(2100); // an idle sender streams on in a new upload, the old one ended
		String large = new String(new char[20000]).replace('\0', 'x'); // above the first 5000-byte buffer
		assertEquals(0, sender.send(large.getBytes()));
		assertEquals(large, peerGot());

		sender.stop();
	}

	/** A receiver IBIURL behind the relay at proxy. */
	private static ResolvInfo at(String proxy) throws Exception {
		ResolvInfo info = new ResolvInfo();
		info.setIbiurlStr(ibiurl("in").toString());
		info.setProxyAddress(proxy);
		return info;
	}

	@Test
	public void aMode3SenderStartsAndStopsWhenOneOfItsRelaysFails() throws Exception {
		String relay = StandIn.url("/proxy");
		ProxyManager plugin = new ProxyManager(); // a receiver with no relay address
		assertEquals(0, plugin.startSender(ibiurl("out"), new Connection(), new ResolvInfo[] { at(null), at(relay) }, mode(3)));
		assertEquals(0, plugin.addMulticastReceiver(at(relay), mode(3)));
		plugin.terminate();
		plugin = new ProxyManager(); // /broker opens no relay connection
		assertEquals(0, plugin.startSender(ibiurl("out"), new Connection(), new ResolvInfo[] { at(StandIn.url("/broker")), at(relay) }, mode(3)));
		plugin.terminate();
	}

	@Test
	public void aReceiverTheRelayRefusesIsNotReportedAsAdded() throws Exception {
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", exchange -> { // opens connections, answers AddReceiver with -1
			NetworkMessage request = new NetworkMessageXml(), reply = new NetworkMessageXml();
			request.decode(exchange.getRequestBody().readAllBytes());
			reply.setMsgId(request.getMsgId());
			reply.setMsgOperation(request.getMsgOperation());
			reply.setMsgType("MsgTypeResponse");
			reply.addPayload("code", request.getMsgOperation().equals("AddReceiver") ? "-1" : "1");
			exchange.sendResponseHeaders(200, reply.encode().length);
			exchange.getResponseBody().write(reply.encode());
			exchange.close();
		});
		refusing.start();
		ProxyConnection.getInstance(StandIn.url("/proxy")).getSessionId(); // the process's one relay session
		String relay = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/proxy";
		ProxyManager plugin = new ProxyManager();
		assertEquals(0, plugin.startSender(ibiurl("out"), new Connection(), at(relay), mode(3)));
		assertEquals(-5, plugin.addMulticastReceiver(at(relay), mode(3)));
		plugin.terminate();
		refusing.stop(0);
	}

	/** @return the number of threads running the receive loop of a mode 5 plugin */
	private static int streamPolls() {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				n += frame.getClassName().equals(ProxyStManager.class.getName()) && frame.getMethodName().equals("run") ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void aMode5ReceiverStopsItsPollAndStartsAgain() throws Exception {
		MessageCallback none = new MessageCallback() {
			public void receivedMessage(int connectionId, int tag, DataBuffer msg) { }
			public void connectionStatus(int connectionId, int statusCode, PluginInterface plugin) { }
		};
		Connection conn = new Connection();
		conn.setSourceId(ibiurl("stop"));
		conn.setResolvInfo(at(StandIn.url("/proxy")));
		ProxyStManager plugin = new ProxyStManager();
		int polls = streamPolls();
		for (int i = 0; i < 2; i++) { // twice on the same plugin
			assertEquals(0, plugin.startReceiver(none, conn, mode(5)));
			Thread.sleep(1000); // its poll is open
			plugin.terminate();
			for (int wait = 0; wait < 50 && streamPolls() != polls; wait++) {
				Thread.sleep(100);
			}
			assertEquals("the poll ends with its receiver", polls, streamPolls());
		}
	}
}
