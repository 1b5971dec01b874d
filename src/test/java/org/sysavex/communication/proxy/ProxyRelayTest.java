package org.sysavex.communication.proxy;

import static org.junit.Assert.assertEquals;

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
import org.sysavex.communication.common.IbiReceiver;
import org.sysavex.communication.common.IbiSender;
import org.sysavex.communication.common.IbiStReceiver;
import org.sysavex.communication.common.IbiStSender;
import org.sysavex.communication.common.ReceiverListener;
import org.sysavex.communication.common.SenderListener;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;

/**
 * A receiver and a sender of one platform that reach each other only through the relay of the
 * stand-in server: mode 3 (messages, requests and their replies) and mode 5 (stream frames). Both
 * IBIURLs are resolved from the local naming store.
 */
public class ProxyRelayTest {

	private static SysavexInit platform;
	private static CommunicationManager comm;

	/** Records what reaches a receiver or a sender; answers a request with "re:" and its text. */
	static class Inbox implements ReceiverListener, SenderListener {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

		public boolean acceptSenderConnection(IbiReceiver receiver, String senderId) { return true; }
		public void connectionStatus(IbiReceiver receiver, int statusCode) { got.add("status " + statusCode); }
		public void receivedMessageData(IbiReceiver receiver, String senderId, int requestId, DataBuffer data) {
			got.add(new String(data.toArray()));
		}
		public byte[] receivedMessageRequest(IbiReceiver receiver, String senderId, int requestId, int tag, byte[] data) {
			return ("re:" + new String(data)).getBytes();
		}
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
	}

	@AfterClass
	public static void stop() {
		platform.terminate();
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
		Inbox inbox = new Inbox();
		Inbox replies = new Inbox();
		IBIURL in = ibiurl("in");
		IbiReceiver receiver = comm.createReceiver(in, mode(3), platform.getProxyURL(), inbox);
		IbiSender sender = comm.createSender(ibiurl("out"), in, mode(3), replies);

		assertEquals(0, sender.send("one way".getBytes()));
		assertEquals("one way", inbox.next());
		assertEquals("re:ping", new String(sender.sendRequestResponse("ping".getBytes())));
		assertEquals(0, sender.sendRequest("pong".getBytes()));
		assertEquals("re:pong", replies.next());

		sender.stop();
		receiver.stop();
	}

	@Test
	public void aStreamFrameGoesThroughTheRelayInMode5() throws Exception {
		Inbox inbox = new Inbox();
		IBIURL in = ibiurl("stin");
		IbiStReceiver receiver = comm.createStReceiver(in, mode(5), platform.getProxyURL(), inbox);
		IbiStSender sender = comm.createStSender(ibiurl("stout"), mode(5), null, inbox);
		sender.addReceiver(in);

		assertEquals(0, sender.send("frame 1".getBytes()));
		assertEquals("frame 1", inbox.next());
		Thread.sleep(2100); // an idle sender streams on in a new upload, the old one left open
		assertEquals(0, sender.send("frame 2".getBytes()));
		assertEquals("frame 2", inbox.next());

		sender.stop();
		receiver.stop();
	}
}
