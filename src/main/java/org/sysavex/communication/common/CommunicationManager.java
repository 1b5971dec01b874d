package org.sysavex.communication.common;

import org.sysavex.communication.netinfo.NetInfoCallback;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.naming.IBIURL;

/**
 * Creates the senders and receivers between services.
 */
public interface CommunicationManager extends NetInfoCallback {

	/**
	 * Create a sender to one remote service.
	 * @param localService the local service
	 * @param remoteService the remote service
	 * @param options the communication options
	 * @param listener receives the sender events
	 * @return the sender
	 * @throws ConnectionFailedException if the sender could not be created
	 */
	public IbiSender createSender(IBIURL localService, IBIURL remoteService, CommunicationOptions options, SenderListener listener) throws ConnectionFailedException;

	/**
	 * Create a sender to several remote services.
	 * @param localService the local service
	 * @param remoteServices the remote services
	 * @param options the communication options
	 * @param listener receives the sender events
	 * @return the sender
	 * @throws ConnectionFailedException if the sender could not be created
	 */
	public IbiSender createSender(IBIURL localService, IBIURL[] remoteServices, CommunicationOptions options, SenderListener listener) throws ConnectionFailedException;

	/**
	 * Create a receiver.
	 * @param localService the local service
	 * @param options the communication options
	 * @param proxyAddress the proxy address
	 * @param listener receives the receiver events
	 * @return the receiver
	 * @throws ConnectionFailedException if the receiver could not be created
	 */
	public IbiReceiver createReceiver(IBIURL localService, CommunicationOptions options, String proxyAddress, ReceiverListener listener) throws ConnectionFailedException;

	/**
	 * Create a non-blocking sender.
	 * @param source the local service
	 * @param options the communication options
	 * @param proxyAddress the proxy address
	 * @param listener receives the sender events
	 * @return the sender
	 * @throws ConnectionFailedException if the sender could not be created
	 */
	public IbiStSender createStSender(IBIURL source, CommunicationOptions options, String proxyAddress, SenderListener listener) throws ConnectionFailedException;

	/**
	 * Create a non-blocking receiver.
	 * @param localService the local service
	 * @param options the communication options
	 * @param proxyAddress the proxy address
	 * @param listener receives the receiver events
	 * @return the receiver
	 * @throws ConnectionFailedException if the receiver could not be created
	 */
	public IbiStReceiver createStReceiver(IBIURL localService, CommunicationOptions options, String proxyAddress, ReceiverListener listener) throws ConnectionFailedException;

}
