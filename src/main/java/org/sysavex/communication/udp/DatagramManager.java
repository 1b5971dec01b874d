package org.sysavex.communication.udp;

import java.util.Vector;

import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.Connection;
import org.sysavex.communication.common.MessageCallback;
import org.sysavex.communication.common.PluginInterface;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * This implements a UDP receiver using a common UdpSocket interface that is written
 * in pure Java.
 */
public class DatagramManager implements PluginInterface {

	private static IbiLoggerInterface LOG = Log.getLog(DatagramManager.class.getName());
	private Vector socketInterfaces;
	private CommonUdpSocketInterface receiverSocket;
	private boolean isSenderStarted;
	private boolean isReceiverStarted = false;
	private MessageCallback messageCallback;
	private Connection connection;

	public DatagramManager() {
		isSenderStarted = false;
		socketInterfaces = new Vector();
	}

	/**
	 * Delegates to addUnicastReceiver, which opens one socket for this receiver.
	 */
	public int startSender(IBIURL sender, Connection conn, ResolvInfo receiver, CommunicationOptions options) {
		return addUnicastReceiver(receiver, options);
	}

	/**
	 * Returns 0 if at least one socket sent the message; failures on the other sockets are not
	 * reported. After terminate(), isSenderStarted is false, so this returns -5.
	 */
	public int sendData(DataBuffer message) {

		// check if this manager is a receiver
		if (isReceiverStarted || !isSenderStarted || socketInterfaces == null) {
			return -5;
		}

		// send datagram
		int result = -5;
		for (int i = 0; i < socketInterfaces.size(); i++) {
			boolean res = ((CommonUdpSocketInterface) socketInterfaces.elementAt(i)).sendDatagram(message);
			if (res)
				result = 0;

		}

		return result;
	}

	/**
	 * Returns -1 for a null callback, a null connection or an invalid source id. Returns -5 if the
	 * socket cannot be created or opened, or if a role was already started.
	 */
	public int startReceiver(MessageCallback callback, Connection connection, CommunicationOptions options) {
		CommonUdpSocketInterface socketInterface = null;
		try {
			socketInterface = initCorrectInterface();
		} catch (Exception e1) {
			return -5;
		}
		// check the leagality of parameters
		if (connection == null) {
			return -1;
		}

		if (callback == null) {
			return -1;
		}

		// check if already opened
		if (isReceiverStarted || isSenderStarted) {
			return -5;
		}

		// check the correctness of the sourceId
		IBIURL sourceId = connection.getSourceId();
		if (sourceId == null || !sourceId.isValidIbiurl()) {
			return -1;
		}

		// create the UdpSocket end point for the receiver
		if (!socketInterface.openReceiverSocket(callback)) {
			return -5;
		}

		// Set the port number to the resolver
		connection.getResolvInfo().setUdpPort(socketInterface.getListeningPort());
		if (connection.getResolvInfo().getIpaddresses() == null)
			connection.getResolvInfo().setIpaddresses(socketInterface.getIpaddresses());

		if (Log.DEBUG_MODE) {LOG.debug("start receiver thread on port " + socketInterface.getListeningPort());};

		// set this main vars of the manager and store the vars into this object
		receiverSocket = socketInterface;
		messageCallback = callback;
		this.connection = connection;
		isReceiverStarted = true;

		return 0;
	}

	/**
	 * Releases every socket and clears both flags; sendData returns -5 from then on.
	 */
	public void terminate() {

		// call terminate for all senders
		if (socketInterfaces != null) {
			for (int i = 0; i < socketInterfaces.size(); i++) {
				((CommonUdpSocketInterface) socketInterfaces.elementAt(i)).terminate();
			}
		}

		// terminate receiver
		if (receiverSocket != null)
			receiverSocket.terminate();

		// free variables
		receiverSocket = null;
		socketInterfaces = new Vector();

		isReceiverStarted = false;
		isSenderStarted = false;

	}

	public boolean isDuplex() {
		return false;
	}

	/**
	 * Synchronous exchanges are refused because this transport is simplex (isDuplex is false).
	 */
	public DataBuffer sendSyncRequest(DataBuffer msg) throws ConnectionFailedException {
		throw (new ConnectionFailedException("Sync message over simplex connection!"));
	}

	public int sendSyncResponse(DataBuffer msg, int tag) throws ConnectionFailedException {
		throw (new ConnectionFailedException("Sync message over simplex connection!"));
	}

	public boolean isBlocking() {
		return false;
	}

	public boolean isMulticast() {
		return false;
	}

	@Override
	public int startSender(IBIURL sender, Connection conn, ResolvInfo[] receivers, CommunicationOptions options) {
		if (receivers == null || receivers.length == 0) {
			return -1;
		}
		int result = startSender(sender, conn, receivers[0], options);
		if (result < 0) {
			return -5;
		}
		for (int i = 1; i < receivers.length; i++) {
			addUnicastReceiver(receivers[i], options);
		}
		return 0;
	}

	@Override
	public int addMulticastReceiver(ResolvInfo receiver, CommunicationOptions options) {
		return -5;
	}

	@Override
	public int addMulticastReceivers(ResolvInfo[] receiver, CommunicationOptions options) {
		return -5;
	}

	@Override
	public int addUnicastReceiver(ResolvInfo receiver, CommunicationOptions options) {
		CommonUdpSocketInterface socketInterface;
		try {
			socketInterface = initCorrectInterface();
		} catch (InstantiationException e) {
			return -5;
		} catch (IllegalAccessException e) {
			return -5;
		} catch (ClassNotFoundException e) {
			return -5;
		}

		// a started receiver cannot be used as sender
		if (this.isReceiverStarted) {
			return -5;
		}

		// checks the correctness of the parameters
		if ((receiver == null)) {
			return -1;
		}

		int responseCode = -5;
		int port = receiver.getUdpPort();

		if (Log.DEBUG_MODE) {LOG.debug("  - open UDP connection to destination port " + port);};
		// check the validity of the port number
		if (port <= 0) {
			return -5;
		}

		// create socket using the destination ip address/port

		String host;
		int size = receiver.getIpaddresses().size();
		for (int i = 0; i < size && responseCode != 0; i++) {
			host = (String) receiver.getIpaddresses().elementAt(i);
			if ((host == null)||(host.equals(""))) {
				continue;
			}
			if (Log.DEBUG_MODE) {LOG.debug("  - connecting to host " + host);};
			// open a socket connection to the destination

			if (socketInterface.openSenderSocket(host, port)) {
				responseCode = 0;
				socketInterfaces.addElement(socketInterface);
				this.isSenderStarted = true;
				return responseCode;
			}
		}

		return responseCode;
	}

	@Override
	public int addUnicastReceivers(ResolvInfo[] receivers, CommunicationOptions options) {
		if (receivers == null || receivers.length == 0) {
			return -1;
		}
		int result = 0, localResult;

		// add receivers to the sender
		for (int i = 0; i < receivers.length; i++) {
			ResolvInfo receiver = receivers[i];
			localResult = addUnicastReceiver(receiver, options);
			// The lowest code is kept, so -5 outranks -1, which outranks 0. For example, results
			// 0, -1 and -5 give -5.
			result = (localResult < result) ? localResult : result;
		}

		return result;
	}

	/**
	 * Instantiate the correct sockets for the running java environment
	 * 
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	private CommonUdpSocketInterface initCorrectInterface() throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		// The class is loaded by name. Callers map any loading or instantiation failure to -5.
		return (CommonUdpSocketInterface) Class.forName("org.sysavex.communication.udp.CommonUdpSocket").newInstance();
	}

}
