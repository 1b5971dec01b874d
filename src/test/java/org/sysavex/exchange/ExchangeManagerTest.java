package org.sysavex.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sysavex.TestPlatform;
import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.filemanager.FileManager;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.naming.IBIURL;

/**
 * Two ends of a file exchange in one process, over socket mode 1. Both IBIURLs are resolved from
 * the local naming store (SDP_SCOPE_LOCAL), since a process does not hear its own LAN messages.
 */
public class ExchangeManagerTest {

	private static final String USER = "bob@example.org";
	private static SysavexInit platform;
	private static FileManager fm;
	private static ExchangeManager em;
	private static IBIURL receiverUrl;
	private static ExchangeReceiver receiver;
	private static Events inbox = new Events();
	private static byte[] data = new byte[3 * ExchangeConstants.BLOCKSIZE + 17];

	/** Records what both listeners are told, and can refuse or pause. */
	static class Events implements ExchangeSenderListener, ExchangeReceiverListener {
		final Vector events = new Vector();
		boolean accept = true;
		ExchangeSender pauseAtFirstBlock;
		ExchangeSession received;

		public void exchangeAccepted(ExchangeSession s) { events.add("accepted"); }
		public void exchangeRefused(ExchangeSession s) { events.add("refused"); }
		public void exchangeBlockSent(ExchangeSession s) {
			events.add("block");
			try {
				if (pauseAtFirstBlock != null) pauseAtFirstBlock.pauseExchange();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			pauseAtFirstBlock = null;
		}
		public void exchangeSndCompleted(ExchangeSession s) { events.add("completed"); }
		public void exchangeSndAborted(ExchangeSession s) { events.add("aborted"); }
		public void exchangeSndPaused(ExchangeSession s) { events.add("paused"); }
		public void exchangeSndResumed(ExchangeSession s) { events.add("resumed"); }
		public boolean exchangeDoAccept(ExchangeSession s) { events.add("ask " + s.getFilename()); return accept; }
		public void exchangeBlockReceived(ExchangeSession s) { }
		public void exchangeRcvCompleted(ExchangeSession s) { events.add("received " + s.getLocalPath()); received = s; }
		public void exchangeRcvAborted(ExchangeSession s) { events.add("aborted"); }

		String take() {
			String s = events.toString();
			events.clear();
			return s;
		}
	}

	@BeforeClass
	public static void startBothEnds() throws Exception {
		platform = TestPlatform.start();
		fm = platform.getFileManager();
		em = platform.getExchangeManager();
		em.init(platform.getProxyURL(), new CommunicationMode(1), "exdev", USER);
		for (String dir : new String[] { "exin", "exout" }) {
			if (fm.existsUserContent(dir)) fm.deleteUserContent(dir);
			fm.createDirectoryUserContent(dir);
		}
		new Random(9).nextBytes(data);
		if (fm.existsUserContent("exphoto.jpeg")) fm.deleteUserContent("exphoto.jpeg");
		fm.writeUserContent("exphoto.jpeg", data);
		receiverUrl = new IBIURL("ibiurl://exrcv:" + USER + "/sysavex/exchange/in" + System.nanoTime());
		receiver = em.createExchangeReceiver(receiverUrl, "exin/", inbox);
	}

	@AfterClass
	public static void stop() {
		receiver.terminateReceiver();
		platform.terminate();
	}

	@Before
	public void forgetEarlierEvents() {
		inbox.take();
	}

	private static ExchangeSender sender(Events events) throws Exception {
		return em.createExchangeSender(receiverUrl, events);
	}

	@Test
	public void sendsAFileWithMetadataAndKeepsASecondOfTheSameNameAsACopy() throws Exception {
		Hashtable md = new Hashtable();
		Vector title = new Vector();
		title.add("Beach <1>");
		md.put("title", title);
		Events out = new Events();
		sender(out).sendFileWithMetadata("exphoto.jpeg", new MetaDataList(md));
		assertEquals("[accepted, block, block, block, block, completed]", out.take());
		assertEquals("[ask exphoto.jpeg, received exin/exphoto.jpeg]", inbox.take());
		assertArrayEquals(data, fm.readUserContent("exin/exphoto.jpeg"));
		assertEquals(title, inbox.received.getMetaData().getMetaData().get("title"));

		sender(out).sendFile("exphoto.jpeg");
		assertEquals("[ask exphoto-copy1.jpeg, received exin/exphoto-copy1.jpeg]", inbox.take());
		assertArrayEquals(data, fm.readUserContent("exin/exphoto-copy1.jpeg"));
	}

	@Test
	public void aRefusedTransferSendsNothing() throws Exception {
		fm.writeUserContent("exout/refused.bin", data);
		Events out = new Events();
		inbox.accept = false;
		try {
			sender(out).sendFile("exout/refused.bin");
		} finally {
			inbox.accept = true;
		}
		assertEquals("[refused]", out.take());
		assertEquals("[ask refused.bin, aborted]", inbox.take());
		assertFalse(fm.existsUserContent("exin/refused.bin"));
	}

	@Test
	public void pausesAndResumes() throws Exception {
		fm.writeUserContent("exout/paused.bin", data);
		Events out = new Events();
		ExchangeSender sender = sender(out);
		out.pauseAtFirstBlock = sender;
		sender.sendFile("exout/paused.bin");
		assertEquals("[accepted, block, paused]", out.take());
		assertEquals(ExchangeConstants.BLOCKSIZE, fm.getFileSizeUserContent("exin/paused.bin"));

		sender.resumeExchange();
		assertEquals("[resumed, block, block, block, completed]", out.take());
		assertArrayEquals(data, fm.readUserContent("exin/paused.bin"));
	}

	@Test
	public void cancelDropsThePartialFile() throws Exception {
		fm.writeUserContent("exout/cancelled.bin", data);
		Events out = new Events();
		ExchangeSender sender = sender(out);
		out.pauseAtFirstBlock = sender;
		sender.sendFile("exout/cancelled.bin");
		assertEquals("[ask cancelled.bin]", inbox.take());
		sender.cancelExchange();
		assertEquals("[accepted, block, paused, aborted]", out.take());
		assertEquals("[aborted]", inbox.take());
		assertFalse(fm.existsUserContent("exin/cancelled.bin"));
	}

	@Test
	public void anUnfinishedTransferResumesFromTheReceiversTable() throws Exception {
		fm.writeUserContent("exout/table.bin", data);
		IBIURL from = new IBIURL("ibiurl://exsnd:" + USER + "/sysavex/exchange/out" + System.nanoTime());
		Events out = new Events();
		ExchangeSender first = new ExchangeSender(fm, from, receiverUrl, new CommunicationMode(1));
		first.setExchangeSenderListener(out);
		out.pauseAtFirstBlock = first;
		first.sendFile("exout/table.bin");
		first.terminateSender();
		out.take();

		ExchangeSender second = new ExchangeSender(fm, from, receiverUrl, new CommunicationMode(1));
		second.setExchangeSenderListener(out);
		second.sendFile("exout/table.bin");
		assertEquals("[accepted, block, block, block, completed]", out.take());
		assertArrayEquals(data, fm.readUserContent("exin/table.bin"));
	}
}
