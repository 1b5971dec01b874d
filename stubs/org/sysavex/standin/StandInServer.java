package org.sysavex.standin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.sysavex.broker.common.BrokerUtils;
import org.sysavex.broker.common.EventDuration;
import org.sysavex.broker.common.IbiResource;
import org.sysavex.broker.common.IbiTopicEvent;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageBin;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.config.SessionContext;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.sdp.manager.DiscoveryStore;
import org.sysavex.security.Certificate;
import org.sysavex.security.KeyPair;
import org.sysavex.security.SecurityManager;
import org.sysavex.security.wrappers.CertificateWrapperInterface;
import org.sysavex.utils.Base64;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.Methods;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the servers outside this code that the platform talks to, on 127.0.0.1 with the
 * JDK's HTTP server: session login on every message path (password, or a certificate read from
 * &lt;login&gt;.pem in the certificate folder), the remote discovery repository (/repository), the
 * keystore servlet (/security, on a keystore of its own), file downloads (/files/&lt;name&gt;
 * from the files folder), the event broker (/broker: resources, one topic per resource holding an
 * event per update, subscriptions; it pushes no notifications) and the relay of communication
 * modes 3 and 5 (/proxy: messages queued per receiver IBIURL and handed out by long polls,
 * streamed SendDataSt uploads). Messages, frames, sessions, the repository, the keystore and the
 * broker's event XML are the platform's own classes.
 * <p>
 * Command line: &lt;port&gt; &lt;certificate folder&gt; &lt;files folder&gt; &lt;keystore
 * folder&gt; [--https &lt;port&gt; &lt;cert.pem&gt; &lt;key.pem&gt;] (key.pem: PKCS#8). Port 0
 * takes a free port. It prints "READY &lt;port&gt;" once it listens.
 */
public class StandInServer {

	/**
	 * The operations of one message path. The login operations are answered before it is asked.
	 */
	interface Service {
		/**
		 * @param login the login of the request's session (null on /security, which has none)
		 * @return false for an operation the path does not know
		 */
		boolean answer(NetworkMessage request, NetworkMessage reply, String login) throws Exception;
	}

	private static final char[] HTTPS_KEY_PASSWORD = "standin".toCharArray();
	/** a long poll that has written nothing for this long ends with its timeout frame */
	private static final long POLL_IDLE_MILLIS = 20000;
	/** the most a /proxy request is read ahead to find its operation */
	private static final int PROXY_READ_AHEAD = 1 << 20;

	private final File certFolder;
	private final Path filesFolder;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final SecureRandom random = new SecureRandom();
	/** session id to login, for every path; never emptied, as SessionContext drops idle sessions */
	private final Hashtable sessions = new Hashtable();
	/** certificate login challenge to login, each used once */
	private final Hashtable challenges = new Hashtable();
	/** storeID to its DiscoveryStore */
	private final Hashtable stores = new Hashtable();
	/** guards the relay tables below; waited on by the long polls */
	private final Object relay = new Object();
	/** relay connection id to the Vector of its destination IBIURLs */
	private final Hashtable relayConnections = new Hashtable();
	private int lastConnectionId;
	/** mode 3: receiver IBIURL to the receive key of its session */
	private final Hashtable receiverKeys = new Hashtable();
	/** receiver IBIURL to the Vector of frames waiting for its poll, one table per mode */
	private final Hashtable xmlQueues = new Hashtable();
	private final Hashtable binQueues = new Hashtable();
	/** "3 key" or "5 IBIURL" to its open poll; a poll ends once it is no longer here */
	private final Hashtable polls = new Hashtable();

	public static void main(String[] args) throws Exception {
		if (args.length != 4 && !(args.length == 8 && args[4].equals("--https"))) {
			System.err.println("usage: StandInServer <port> <certificate folder> <files folder> <keystore folder>"
					+ " [--https <port> <cert.pem> <key.pem>]");
			System.exit(2);
		}
		StandInServer standIn = new StandInServer(args[1], args[2], args[3]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		standIn.serve(server);
		if (args.length == 8) {
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[5])), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[6], args[7])));
			standIn.serve(https);
		}
		System.out.println("READY " + server.getAddress().getPort());
	}

	StandInServer(String certFolder, String filesFolder, String keystoreFolder) {
		this.certFolder = new File(certFolder);
		this.filesFolder = Paths.get(filesFolder).toAbsolutePath().normalize();
		new File(keystoreFolder).mkdirs();
		SecurityManager.getInstance().setKeystoreInfo(keystoreFolder, "standin.ks", "standin", "standinroot");
	}

	/**
	 * One context per path; a context also answers the paths below it, any other path gets 404.
	 */
	private void serve(HttpServer server) {
		server.createContext("/repository", messages(this::repository, true));
		server.createContext("/security", messages(this::security, false));
		server.createContext("/proxy", proxy(messages(this::relay, true)));
		server.createContext("/broker", messages(this::broker, true));
		server.createContext("/files/", this::file);
		server.setExecutor(threads);
		server.start();
	}

	/**
	 * @return an SSL context serving the certificate and PKCS#8 private key of two PEM files
	 */
	private static SSLContext sslContext(String certPem, String keyPem) throws Exception {
		String key = new String(Files.readAllBytes(Paths.get(keyPem)), StandardCharsets.UTF_8);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		try (FileInputStream cert = new FileInputStream(certPem)) {
			ks.setKeyEntry("server",
					KeyFactory.getInstance("RSA").generatePrivate(
							new PKCS8EncodedKeySpec(Base64.decode(key.replaceAll("-----[A-Z ]+-----|\\s", "")))),
					HTTPS_KEY_PASSWORD,
					new java.security.cert.Certificate[] { CertificateFactory.getInstance("X.509").generateCertificate(cert) });
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, HTTPS_KEY_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	/**
	 * A message path: decodes the request (a multipart part "xml", NetworkMessageBin, or
	 * NetworkMessageXml), answers in its encoding, and turns every failure into an error reply.
	 */
	private HttpHandler messages(Service service, boolean needsSession) {
		return exchange -> {
			String path = exchange.getRequestURI().getPath();
			String context = exchange.getHttpContext().getPath();
			if (!path.equals(context) && !path.startsWith(context + "/")) {
				send(exchange, 404, new byte[0]);
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			NetworkMessage request = new NetworkMessageXml();
			NetworkMessage reply;
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				// the message follows the part's first empty line; its parser stops at the root end tag
				String text = new String(body, StandardCharsets.UTF_8);
				body = text.substring(text.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.UTF_8);
			} else if (body.length > 1 && body[0] == 0x10 && body[1] == 0x11) {
				request = new NetworkMessageBin();
			}
			try {
				if (!request.decode(body)) {
					throw new IOException("the message does not parse");
				}
				reply = reply(request, NetworkMessage.MSG_TYPE_RESPONSE);
				if (!login(request, reply)) {
					String login = null;
					if (needsSession) {
						// the relay spells the key sessionID in some operations
						String id = request.getPayload("sessionId");
						if (id == null) {
							id = request.getPayload("sessionID");
						}
						login = id == null ? null : (String) sessions.get(id);
						if (login == null) {
							throw new IOException("unknown session");
						}
					}
					if (!service.answer(request, reply, login)) {
						throw new IOException("unknown operation " + request.getMsgOperation());
					}
				}
			} catch (Exception e) {
				reply = reply(request, NetworkMessage.MSG_TYPE_EXCEPTION);
				reply.addPayload("error", e.getMessage() != null ? e.getMessage() : e.toString());
				reply.addPayload("code", "" + NetworkMessage.MSG_EXCEPTION_FAIL);
			}
			send(exchange, 200, reply.encode());
		};
	}

	/**
	 * @return an empty reply to the request, in its encoding
	 */
	private static NetworkMessage reply(NetworkMessage request, String type) {
		NetworkMessage reply = request instanceof NetworkMessageBin ? new NetworkMessageBin() : new NetworkMessageXml();
		reply.setMsgId(request.getMsgId());
		reply.setMsgOperation(request.getMsgOperation());
		reply.setMsgType(type);
		return reply;
	}

	/**
	 * Answers the login operations, which every message path knows.
	 * 
	 * @return false for any other operation
	 */
	private boolean login(NetworkMessage request, NetworkMessage reply) throws Exception {
		SecurityManager security = SecurityManager.getInstance();
		String operation = request.getMsgOperation();
		if (operation.equals("StartSessionLogin")) {
			reply.addPayload("sessionId", newSession(required(request, "userLogin")));
		} else if (operation.equals("CertificateStartSessionLogin")) {
			String login = required(request, "userLogin");
			certificate(login);
			String challenge = "" + (random.nextLong() & Long.MAX_VALUE);
			challenges.put(challenge, login);
			reply.addPayload("challenge", challenge);
		} else if (operation.equals("CertificateEndSessionLogin")) {
			// strtosend is "<r>#<challenge>#<url>"
			String signed = required(request, "strtosend");
			String[] parts = signed.split("#", 3);
			String login = parts.length < 3 ? null : (String) challenges.remove(parts[1]);
			if (login == null) {
				throw new IOException("unknown challenge");
			}
			Certificate cert = certificate(login);
			if (!security.verifySignature(required(request, "signeddata"), security.hash(signed), cert)) {
				throw new IOException("the signature does not verify");
			}
			reply.addPayload("sessionId", security.encrypt(newSession(login), cert));
		} else if (operation.equals("TerminateSession")) {
			reply.addPayload("code", "0");
		} else {
			return false;
		}
		return true;
	}

	private String newSession(String login) {
		String id = SessionContext.getInstance().createNewSession();
		sessions.put(id, login);
		return id;
	}

	private static String required(NetworkMessage request, String key) throws IOException {
		String value = request.getPayload(key);
		if (value == null || value.equals("")) {
			throw new IOException("missing " + key);
		}
		return value;
	}

	/**
	 * @return the certificate of &lt;login&gt;.pem in the certificate folder
	 */
	private Certificate certificate(String login) throws Exception {
		byte[] pem = Files.readAllBytes(new File(certFolder, login + ".pem").toPath());
		Certificate cert = SecurityManager.getInstance().importCertificate(new String(pem, StandardCharsets.UTF_8));
		if (cert == null || cert.certificateObj == null) {
			throw new IOException("no certificate for " + login);
		}
		return cert;
	}

	/**
	 * /repository: one DiscoveryStore per storeID, entries owned by the session's login.
	 */
	private boolean repository(NetworkMessage request, NetworkMessage reply, String login) throws Exception {
		String operation = request.getMsgOperation();
		DiscoveryStore store = store(request.getPayload("storeID"));
		if (operation.equals("Discover")) {
			// sessionId and storeID, then one description per request
			ResourceDescription[] requests = new ResourceDescription[request.getParameterCount() - 2];
			for (int i = 0; i < requests.length; i++) {
				requests[i] = description(request.getPayload(i + 2));
			}
			Vector found = store.getMatchingResources(requests, 0, true);
			for (int i = 0; i < found.size(); i++) {
				// unkeyed: the client's parser keeps only the last of payloads that share a key
				reply.addPayload(null, DiscoveryUtils.toXmlString((ResourceDescription) found.elementAt(i)));
			}
		} else if (operation.equals("Register")) {
			String uid = store.addResource(login, description(request.getPayload("descrStr")),
					Integer.parseInt(request.getPayload("timeout")), false, "true".equals(request.getPayload("checkVersion")));
			if (uid == null) {
				throw new IOException("registration refused");
			}
			reply.addPayload("uid", uid);
		} else if (operation.equals("UnregisterOwner")) {
			store.unregisterAllOwner(login);
			reply.addPayload("code", "0");
		} else if (operation.equals("UnregisterSingle")) {
			reply.addPayload("result", "" + store.removeResource(login, request.getPayload("uid")));
		} else {
			return false;
		}
		return true;
	}

	private synchronized DiscoveryStore store(String storeID) {
		DiscoveryStore store = (DiscoveryStore) stores.get(storeID);
		if (store == null) {
			// the cleaner runs every second, so durations count in seconds
			store = new DiscoveryStore(storeID, 1);
			store.init();
			stores.put(storeID, store);
		}
		return store;
	}

	private static ResourceDescription description(String xml) throws IOException {
		ResourceDescription res = new ResourceDescription();
		if (!DiscoveryUtils.loadFromXML(res, xml)) {
			throw new IOException("the description does not parse");
		}
		return res;
	}

	/**
	 * /proxy: long polls and SendDataSt uploads hold their exchange; any other request goes,
	 * unread, to the message path handler of the relay.
	 */
	private HttpHandler proxy(HttpHandler messages) {
		return exchange -> {
			InputStream body = new BufferedInputStream(exchange.getRequestBody());
			body.mark(PROXY_READ_AHEAD);
			// a binary message is read straight from the stream, since an upload's frames follow it
			NetworkMessage request = new NetworkMessageBin();
			if (!request.decode(body)) {
				body.reset();
				request = new NetworkMessageXml();
				request.decode(body);
			}
			String operation = request.getMsgOperation();
			if (request instanceof NetworkMessageBin && "SendDataSt".equals(operation)) {
				upload(exchange, request, body);
			} else if ("GetServiceMessageMux".equals(operation) || "GetServiceMessageSt".equals(operation)) {
				body.readAllBytes();
				poll(exchange, request);
			} else {
				body.reset();
				exchange.setStreams(body, null);
				messages.handle(exchange);
			}
		};
	}

	/**
	 * The relay's short operations: mode 3 receivers (one receive key per session), mode 5
	 * receivers, sender connections with their destinations, and SendData, which queues a copy of
	 * the sender's message for each destination with destinationId set to it.
	 */
	private boolean relay(NetworkMessage request, NetworkMessage reply, String login) throws Exception {
		String operation = request.getMsgOperation();
		synchronized (relay) {
			if (operation.equals("StartReceiverMux")) {
				String key = "key" + request.getPayload("sessionId");
				receiverKeys.put(required(request, "sourceId"), key);
				queue(xmlQueues, request.getPayload("sourceId"));
				reply.addPayload("code", "0");
				reply.addPayload("proxyRecvKey", key);
			} else if (operation.equals("StopReceiverMux")) {
				String key = (String) receiverKeys.remove(required(request, "sourceId"));
				xmlQueues.remove(request.getPayload("sourceId"));
				if (key != null && !receiverKeys.contains(key)) {
					polls.remove("3 " + key);
				}
				reply.addPayload("code", "0");
			} else if (operation.equals("StartReceiverSt")) {
				queue(binQueues, required(request, "senderId"));
				reply.addPayload("code", "0");
			} else if (operation.equals("StopReceiver")) {
				binQueues.remove(required(request, "sourceId"));
				polls.remove("5 " + request.getPayload("sourceId"));
				reply.addPayload("code", "0");
			} else if (operation.equals("OpenConnection") || operation.equals("StartSenderSt")) {
				Vector destinations = new Vector();
				relayConnections.put("" + ++lastConnectionId, destinations);
				// OpenConnection: sessionId, sourceId, then one unkeyed payload per destination
				addDestinations(destinations, request, 2);
				reply.addPayload("connectionId", "" + lastConnectionId);
			} else if (operation.equals("AddReceiver")) {
				addDestinations(destinations(request.getPayload("connectionId")), request, 2);
				reply.addPayload("code", "0");
			} else if (operation.equals("AddReceiverSt")) {
				Vector destinations = destinations(request.getPayload("proxyConnectionId"));
				if (!destinations.contains(required(request, "destinationId"))) {
					destinations.addElement(request.getPayload("destinationId"));
				}
				reply.addPayload("code", "0");
			} else if (operation.equals("SendData")) {
				Vector destinations = destinations(request.getPayload("proxyConnectionId"));
				NetworkMessage content = new NetworkMessageXml();
				if (!content.decode(required(request, "contentMsgStr").getBytes(StandardCharsets.UTF_8))) {
					throw new IOException("contentMsgStr does not parse");
				}
				for (int i = 0; i < destinations.size(); i++) {
					content.setDestinationId((String) destinations.elementAt(i));
					queue(xmlQueues, content.getDestinationId()).addElement(content.encode());
				}
				reply.addPayload("code", "0");
			} else if (operation.equals("CloseConnection")) {
				if (relayConnections.remove("" + request.getPayload("proxyConnectionId")) == null) {
					throw new IOException("unknown connection");
				}
				reply.addPayload("code", "0");
			} else {
				return false;
			}
			relay.notifyAll();
		}
		return true;
	}

	/**
	 * @return the destinations of a relay connection
	 */
	private Vector destinations(String connectionId) throws IOException {
		Vector destinations = (Vector) relayConnections.get("" + connectionId);
		if (destinations == null) {
			throw new IOException("unknown connection " + connectionId);
		}
		return destinations;
	}

	/**
	 * Adds the unkeyed payloads from index first on as destinations, each once.
	 */
	private static void addDestinations(Vector destinations, NetworkMessage request, int first) {
		for (int i = first; i < request.getParameterCount(); i++) {
			if (!destinations.contains(request.getPayload(i))) {
				destinations.addElement(request.getPayload(i));
			}
		}
	}

	/**
	 * @return the queue of a receiver IBIURL, created on first use
	 */
	private static Vector queue(Hashtable queues, String receiver) {
		Vector queue = (Vector) queues.get(receiver);
		if (queue == null) {
			queue = new Vector();
			queues.put(receiver, queue);
		}
		return queue;
	}

	/**
	 * A long poll, GetServiceMessageMux for a receive key (the queues of every IBIURL under it) or
	 * GetServiceMessageSt for one receiver IBIURL: a chunked reply of one frame per queued message,
	 * ended by an exception frame once it has written nothing for 20 s, a newer poll has taken its
	 * place or its receivers have stopped (code -1), or at once for an unknown session (code -5).
	 */
	private void poll(HttpExchange exchange, NetworkMessage request) throws IOException {
		String id = request instanceof NetworkMessageXml ? "3 " + request.getPayload("proxyRecvKey")
				: "5 " + request.getPayload("receiverID");
		Object poll = new Object();
		NetworkMessage end = reply(request, NetworkMessage.MSG_TYPE_EXCEPTION);
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			if (sessions.get("" + request.getPayload("sessionID")) == null) {
				end.addPayload("error", "unknown session");
				end.addPayload("code", "" + NetworkMessage.MSG_EXCEPTION_FAIL);
			} else {
				synchronized (relay) {
					polls.put(id, poll);
					relay.notifyAll();
				}
				Vector frames;
				while ((frames = take(id, poll)) != null) {
					for (int i = 0; i < frames.size(); i++) {
						Methods.writeMessageWithSize(out, new DataBuffer((byte[]) frames.elementAt(i)));
					}
				}
				end.addPayload("error", "RequestTimeout");
				end.addPayload("code", "" + NetworkMessage.MSG_EXCEPTION_TIMEOUT);
			}
			Methods.writeMessageWithSize(out, new DataBuffer(end.encode()));
		}
	}

	/**
	 * Waits for the messages of a poll and takes them from their queues.
	 * 
	 * @return the frames, or null once the poll has waited 20 s or is no longer the open poll of
	 *         its id
	 */
	private Vector take(String id, Object poll) {
		long idleEnd = System.currentTimeMillis() + POLL_IDLE_MILLIS;
		synchronized (relay) {
			try {
				while (polls.get(id) == poll) {
					Vector frames = new Vector();
					if (id.startsWith("3 ")) {
						Enumeration receivers = receiverKeys.keys();
						while (receivers.hasMoreElements()) {
							Object receiver = receivers.nextElement();
							if (id.equals("3 " + receiverKeys.get(receiver))) {
								frames.addAll(queue(xmlQueues, (String) receiver));
								queue(xmlQueues, (String) receiver).clear();
							}
						}
					} else {
						frames.addAll(queue(binQueues, id.substring(2)));
						queue(binQueues, id.substring(2)).clear();
					}
					long left = idleEnd - System.currentTimeMillis();
					if (!frames.isEmpty() || left <= 0) {
						return frames.isEmpty() ? null : frames;
					}
					relay.wait(left);
				}
			} catch (InterruptedException e) {
			}
			return null;
		}
	}

	/**
	 * SendDataSt: the frames that follow the message in the body go, unchanged, to the mode 5
	 * queue of every destination of the connection as they arrive, and the reply goes once the
	 * body ends. A bad frame length or a cut frame (ProxyStSender.terminate writes its closing
	 * chunk as data) ends the frames, and the rest of the body is dropped.
	 */
	private void upload(HttpExchange exchange, NetworkMessage request, InputStream body) throws IOException {
		NetworkMessage reply = reply(request, NetworkMessage.MSG_TYPE_RESPONSE);
		try {
			if (sessions.get("" + request.getPayload("sessionID")) == null) {
				throw new IOException("unknown session");
			}
			Vector destinations = destinations(request.getPayload("proxyConnectionID"));
			DataBuffer frame;
			while ((frame = Methods.readMessageWithSize(body, new DataBuffer(0))) != null) {
				if (frame.dataLength > 0) {
					synchronized (relay) {
						for (int i = 0; i < destinations.size(); i++) {
							queue(binQueues, (String) destinations.elementAt(i)).addElement(frame.toArray());
						}
						relay.notifyAll();
					}
				}
			}
			reply.addPayload("code", "0");
		} catch (IOException e) {
			reply = reply(request, NetworkMessage.MSG_TYPE_EXCEPTION);
			reply.addPayload("error", e.getMessage());
			reply.addPayload("code", "" + NetworkMessage.MSG_EXCEPTION_FAIL);
		}
		body.readAllBytes();
		send(exchange, 200, reply.encode());
	}

	/**
	 * /security: the operations of SecurityServiceStub on the stand-in's keystore.
	 */
	private boolean security(NetworkMessage request, NetworkMessage reply, String login) throws Exception {
		SecurityManager security = SecurityManager.getInstance();
		CertificateWrapperInterface pem = security.getCertificateWrapper();
		String operation = request.getMsgOperation();
		if (operation.equals("DeleteCertificate")) {
			reply.addPayload("code", "" + security.deleteCertificate(request.getPayload("certID")));
		} else if (operation.equals("DeleteKeyPair")) {
			reply.addPayload("code", "" + security.deleteKeyPair(request.getPayload("keypairID")));
		} else if (operation.equals("GetKeyPair") || operation.equals("GetPrivateKey")) {
			KeyPair kp = security.getKeyPair(request.getPayload("keypairID"));
			if (kp == null) {
				throw new IOException("no key pair");
			}
			reply.addPayload("key", pem.getKeyAsString(kp.privKey.privateKeyObj));
			if (operation.equals("GetKeyPair")) {
				reply.addPayload("cert", pem.getCertificateAsString(kp.cert.certificateObj));
			}
		} else if (operation.equals("GetAllCertificateIDs")) {
			Enumeration aliases = security.getAllAliases();
			while (aliases != null && aliases.hasMoreElements()) {
				reply.addPayload(null, (String) aliases.nextElement());
			}
		} else if (operation.equals("AddCertificate")) {
			Certificate cert = security.importCertificate(request.getPayload("strcert"));
			reply.addPayload("code", "" + security.addCertificate(cert, request.getPayload("certID")));
		} else if (operation.equals("AddKeyPair")) {
			KeyPair kp = security.importKeyPair(request.getPayload("strkey") + "\n" + request.getPayload("strcert"));
			reply.addPayload("code", "" + security.addKeyPair(kp, request.getPayload("kpID")));
		} else if (operation.equals("GetClientCertificate")) {
			Certificate cert = security.getCertificate(request.getPayload("ID"));
			if (cert.certificateObj == null) {
				throw new IOException("no certificate");
			}
			reply.addPayload("cert", pem.getCertificateAsString(cert.certificateObj));
		} else if (operation.equals("AddClientPassword")) {
			reply.addPayload("code", "" + security.addPassword(request.getPayload("userID"), request.getPayload("pwd")));
		} else if (operation.equals("GetClientPassword")) {
			String pwd = security.getPassword(request.getPayload("userID"));
			if (pwd == null) {
				throw new IOException("no password");
			}
			reply.addPayload("pwd", pwd);
		} else {
			return false;
		}
		return true;
	}

	/** /broker: resource uid to its stored description */
	private final Hashtable brokerResources = new Hashtable();
	/** /broker: resource uid to the login that registered it */
	private final Hashtable brokerLogins = new Hashtable();
	/** /broker: topic id to the Vector of its events' XML, oldest first */
	private final Hashtable topicEvents = new Hashtable();
	/** /broker: topic id to the Vector of its subscribers' session ids */
	private final Hashtable topicSubscribers = new Hashtable();
	private int eventCount = 0;

	/**
	 * /broker: resources registered (version -1) and updated (the stored version) by the login
	 * that registered them; each accepted update records a resource event on the topic
	 * "topic_&lt;uid&gt;", which stays after the resource is unregistered.
	 */
	private synchronized boolean broker(NetworkMessage request, NetworkMessage reply, String login) throws Exception {
		String operation = request.getMsgOperation();
		if (operation.equals("UpdateResource")) {
			ResourceDescription res = description(required(request, "resource"));
			if (Integer.parseInt(required(request, "resDuration")) <= 0) {
				throw new IOException("the duration must be above 0");
			}
			String uid = res.getUID();
			String holder = (String) brokerLogins.get(uid);
			if (res.getVersion() == -1 && (holder == null || holder.equals(login))) {
				res.setVersion(0);
			} else if (login.equals(holder) && res.getVersion() == ((ResourceDescription) brokerResources.get(uid)).getVersion()) {
				res.setVersion(res.getVersion() + 1);
			} else {
				throw new IOException("the resource is held by another login or outdated");
			}
			if (res.getOwner().equals("")) {
				res.setOwner(login);
			}
			String topicID = "topic_" + uid;
			res.addParam(new ResourceParam(IbiResource.RESOURCE_TOPIC_ID, topicID), true);
			brokerResources.put(uid, res);
			brokerLogins.put(uid, login);
			String xml = DiscoveryUtils.toXmlString(res);
			IbiTopicEvent event = new IbiTopicEvent(res.getResName(), "", xml.getBytes(StandardCharsets.UTF_8));
			event.setType(res.getResType());
			event.setRegistredID("evt_" + ++eventCount);
			event.setPublisher(login);
			event.setEventCategory(1);
			event.setRelatedTopicID(uid);
			String duration = res.paramValue(IbiResource.RESOURCE_EVENT_DURATION);
			if (duration != null && EventDuration.valueOf(duration) != null) {
				event.setEventDuration(EventDuration.valueOf(duration));
			}
			if (topicEvents.get(topicID) == null) {
				topicEvents.put(topicID, new Vector());
				topicSubscribers.put(topicID, new Vector());
			}
			((Vector) topicEvents.get(topicID)).addElement(BrokerUtils.createIbiEventXMLString(event));
			reply.addPayload("code", "0");
			reply.addPayload("resource", xml);
			return true;
		}
		if (operation.equals("UnregisterResource")) {
			String uid = description(required(request, "resource")).getUID();
			if (!login.equals(brokerLogins.get(uid))) {
				throw new IOException("no resource " + uid + " of " + login);
			}
			brokerLogins.remove(uid);
			brokerResources.remove(uid);
			reply.addPayload("code", "0");
			reply.addPayload("uid", uid);
			return true;
		}
		String topicID = required(request, "topicID");
		Vector events = (Vector) topicEvents.get(topicID);
		if (events == null) {
			throw new IOException("unknown topic " + topicID);
		}
		Vector subscribers = (Vector) topicSubscribers.get(topicID);
		String session = request.getPayload("sessionID");
		if (operation.equals("SubscribeTopic")) {
			if (!subscribers.contains(session)) {
				subscribers.addElement(session);
			}
			reply.addPayload("code", "0");
		} else if (operation.equals("UnsubscribeTopic")) {
			subscribers.removeElement(session);
			reply.addPayload("code", "0");
		} else if (operation.equals("GetTopicEvents") || operation.equals("GetLatestTopicEvents")) {
			int first = operation.equals("GetTopicEvents") ? 0 : Math.max(0, events.size() - 1);
			for (int i = first; i < events.size(); i++) {
				// unkeyed: a message keeps one payload per key
				reply.addPayload(null, (String) events.elementAt(i));
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * /files/&lt;name&gt;: a file of the files folder; 404 for a missing file, a folder or a name
	 * outside the folder.
	 */
	private void file(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		Path file = filesFolder.resolve(name).normalize();
		if (!file.startsWith(filesFolder) || !Files.isRegularFile(file)) {
			send(exchange, 404, new byte[0]);
			return;
		}
		long size = Files.size(file);
		exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
