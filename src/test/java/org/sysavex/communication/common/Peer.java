package org.sysavex.communication.common;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.sysavex.TestPlatform;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;

/**
 * The other device of the communication tests: a second platform, loaded by its own class loader
 * so that its managers are its own, and so its naming hears the first one's over the LAN. It
 * receives on IBIURLs, keeps the data that arrives and answers a request with "re:" and the
 * request. The tests call it with {@link #call}, passing only JDK types.
 */
public class Peer implements ReceiverListener {

	private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private SysavexInit platform;

	/**
	 * @return a started peer, in a new class loader over the test class path
	 */
	public static Object create() throws Exception {
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			urls[i] = new File(paths[i]).toURI().toURL();
		}
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		return loader.loadClass(Peer.class.getName()).getConstructor().newInstance();
	}

	/**
	 * Calls the public method of that name on a peer.
	 */
	public static Object call(Object peer, String name, Object... args) throws Exception {
		for (Method m : peer.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				return m.invoke(peer, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	public Peer() {
		platform = TestPlatform.start();
		platform.getNamingManager(); // LAN discovery listens from now on
	}

	/**
	 * Starts the peer's platform again with its relay at proxyURL.
	 */
	public void useProxy(String proxyURL) {
		platform.terminate();
		SysavexInit.getInstance().setProxyURL(proxyURL);
		platform = TestPlatform.start();
		platform.getNamingManager();
	}

	/**
	 * Receives on ibiurl with the given modes, with an IbiStReceiver if stream is true.
	 */
	public void receive(String ibiurl, int[] modes, boolean stream) throws Exception {
		CommunicationOptions options = new CommunicationOptions();
		options.setCommunicationMode(new CommunicationMode(modes));
		CommunicationManager comm = platform.getCommunicationManager();
		if (stream) {
			comm.createStReceiver(new IBIURL(ibiurl), options, platform.getProxyURL(), this);
		} else {
			comm.createReceiver(new IBIURL(ibiurl), options, platform.getProxyURL(), this);
		}
	}

	/**
	 * @return the next data received, null after 10 s without
	 */
	public String take() throws InterruptedException {
		return received.poll(10, TimeUnit.SECONDS);
	}

	public void terminate() {
		platform.terminate();
	}

	public boolean acceptSenderConnection(IbiReceiver receiver, String senderId) {
		return true;
	}

	public void connectionStatus(IbiReceiver receiver, int statusCode) {
	}

	public void receivedMessageData(IbiReceiver receiver, String senderId, int requestId, DataBuffer data) {
		received.add(new String(data.toArray()));
	}

	public byte[] receivedMessageRequest(IbiReceiver receiver, String senderId, int requestId, int tag, byte[] data) {
		return ("re:" + new String(data)).getBytes();
	}
}
