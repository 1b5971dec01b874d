package org.sysavex.communication.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import org.sysavex.communication.common.MessageCallback;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Represent a UDP socket end point. It automatically starts a receiver thread
 * which loops receiving datagrams until {terminate()} is called. Allows also to
 * open a UDP socket towards a specific receiver.
 */
public class CommonUdpSocket extends Thread implements CommonUdpSocketInterface {

	private static IbiLoggerInterface LOG = Log.getLog(CommonUdpSocket.class.getName());
	private DatagramSocket receiverSocket;
	private DatagramSocket senderSocket;
	private InetAddress destinationHost;
	private int destinationPort;
	private DatagramPacket sendPacket, receivePacket;
	private MessageCallback receiverCallback;
	private boolean finished;

	/**
	 * Open a local socket viable to receive datagrams, and starts a thread
	 * listening for incoming datagrams. Create a socket on the available port
	 * and return true.
	 */
	public boolean openReceiverSocket(MessageCallback callback) {
		try {
			receiverCallback = callback;
			// The no-argument constructor binds an ephemeral port, which getListeningPort reports.
			// A Thread can be started only once, so this method succeeds at most once per
			// instance.
			receiverSocket = new DatagramSocket();
			this.start();
			return true;
		} catch (SocketException e) {
			if (Log.DEBUG_MODE) {LOG.warn(e.getMessage());};
		}

		return false;
	}

	/**
	 * Loops receiving datagrams until call of {terminate()}
	 * 
	 */
	public void run() {
		Thread.currentThread().setName("CommonUdpSocket_Receiver");
		// 65507 bytes is the largest UDP payload over IPv4: 65535 minus the 8-byte UDP header and
		// the 20-byte IP header.
		DataBuffer buffer = new DataBuffer(new byte[65507], 100);
		finished = false;
		while (!finished && receiverSocket != null && !receiverSocket.isClosed()) {
			synchronized (receiverSocket) {
				// A fresh packet is built on each pass because receive() shrinks a packet's length
				// to the last datagram's size. Reusing the packet would truncate later, larger
				// datagrams.
				receivePacket = new DatagramPacket(buffer.internalData, 0, buffer.internalData.length);
				try {
					if (receiverSocket != null && receiverCallback != null) {
						if (receiveDatagram(buffer, receiverSocket, receivePacket)) {
							// check if this is the pre-sender test packet
							if (buffer.dataLength == 1 && buffer.internalData[0] == 13) {
								// prepare and send back the test response
								try {
									receiverSocket.send(receivePacket);

								} catch (IOException e) {
									if (Log.DEBUG_MODE) {LOG.warn("Could not send UDP receiver ack!");}
								}
								;
							} else {
								// The same buffer is overwritten by the next datagram, so the
								// callback must copy any data it keeps.
								receiverCallback.receivedMessage(0, 0, buffer);
							}
						}
					} else {
						if (Log.DEBUG_MODE) {LOG.warn("Udp Receiver closed!");}
						terminate();
						return;
					}
				} catch (Exception e) {
					if (Log.DEBUG_MODE) {LOG.warn("Udp Receiver closed!");}
					terminate();
					return;
				}
			}
		}
	}

	/**
	 * Open a UDP socket towards a receiver identified by its ip address host
	 * and a port.
	 * 
	 * @param host
	 * @param port
	 */
	public boolean openSenderSocket(String host, int port) {
		try {
			senderSocket = new DatagramSocket();
			destinationHost = InetAddress.getByName(host);
			destinationPort = port;
			// a packet built for an earlier destination is not reused
			sendPacket = null;

			// Success requires the receiver to echo the probe; a reachable host alone is not
			// enough.
			return testSender(senderSocket);
		} catch (SocketException e) {
			if (Log.DEBUG_MODE) {LOG.warn(e.getMessage());};
		} catch (UnknownHostException e) {
			if (Log.DEBUG_MODE) {LOG.warn(e.getMessage());};
		}

		return false;
	}

	/**
	 * Test sending connection to the receiver, due to the fact that the UDP
	 * connection is actually not real connection oriented. It is implemented
	 * sending a byte long test packet (with value=13) to the receiver. The
	 * packet is sent three times to increase the probability that
	 * everything is fine. The functionality to respond with an ack on this is
	 * implemented in the receiver method {run()}
	 */
	private boolean testSender(DatagramSocket sock) {
		DataBuffer b = new DataBuffer(1);

		b.internalData[0] = 13;
		sendDatagram(b);
		sendDatagram(b);
		sendDatagram(b);

		// The reply is read into the probe's own one-byte array, so only its first byte is
		// compared with 13.
		DatagramPacket ack = new DatagramPacket(b.internalData, 0, b.dataLength);
		try {
			// With no reply within 1000 ms, receive() throws and the test fails. The timeout stays
			// set on the sender socket afterwards.
			sock.setSoTimeout(1000);
			sock.receive(ack);
			if (b.dataLength != 1 || b.internalData[0] != 13) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * Send a datagram. The UDP connections which call this method is opened by
	 * {openSenderSocket()}
	 * 
	 * @param buf
	 */
	public boolean sendDatagram(DataBuffer buf) {
		try {
			if (senderSocket == null) {
				if (Log.DEBUG_MODE) {LOG.warn("The UDP sender is not initialized");}
				return false;
			}

			// The packet and its destination are fixed by the first send after openSenderSocket;
			// later calls only swap in new data.
			if (sendPacket == null)
				sendPacket = new DatagramPacket(buf.internalData, 0, buf.dataLength, destinationHost, destinationPort);
			else
				sendPacket.setData(buf.internalData, 0, buf.dataLength);

			senderSocket.send(sendPacket);
			return true;
		} catch (IOException e) {
			if (Log.DEBUG_MODE) {LOG.warn(e.getMessage());};
		}

		return false;
	}

	/**
	 * Receives a datagram. The UDP connection passed as a parameter must be
	 * already connected with the destination
	 * 
	 * @param buf
	 */
	public static boolean receiveDatagram(DataBuffer buf, DatagramSocket receiverSocket, DatagramPacket receivePacket) {
		try {
			if (receiverSocket == null) {
				if (Log.DEBUG_MODE) {LOG.warn("The UDP receiver is not initialized");}
				return false;
			}
			receiverSocket.receive(receivePacket);
			// Only the first dataLength bytes are from this datagram; anything after them is left
			// over from earlier ones.
			buf.dataLength = receivePacket.getLength();
			return true;
		} catch (IOException e) {
			if (Log.DEBUG_MODE) {LOG.warn(e.getMessage());};
		}

		return false;
	}

	/**
	 * Closes any opened sockets used for sending/receiving datagrams
	 * 
	 */
	public boolean terminate() {
		// Closing the receiver socket makes a blocked receive() throw, which ends run().
		finished = true;
		interrupt();
		if (receiverSocket != null)
			receiverSocket.close();

		if (senderSocket != null)
			senderSocket.close();

		destinationPort = -1;

		return true;
	}

	public int getListeningPort() {
		// lookup for the real port
		if (receiverSocket == null)
			return -1;

		return receiverSocket.getLocalPort();
	}

	@Override
	public Vector getIpaddresses() {
		Vector addrs = new Vector();
		if (receiverSocket == null)
			return addrs;
		// For a socket bound by the no-argument constructor this is the wildcard address, not a
		// particular interface address.
		addrs.add(receiverSocket.getLocalAddress().getHostAddress());
		return addrs;
	}

}
