package org.sysavex.exchange;

import java.io.IOException;

import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.naming.IBIURL;

/**
 * File exchange manager: creates the senders and receivers of file
 * transfers
 */
public interface ExchangeManager {

	/**
	 * Initialize the manager; must be called by the application before use
	 * 
	 * @param proxyaddr
	 *            proxy address
	 * @param commMode
	 *            default communication mode
	 * @param deviceId
	 *            device id used in the response receiver IBIURLs
	 * @param userId
	 *            user id used in the response receiver IBIURLs
	 * @throws RuntimeFailureException
	 * @throws IOException
	 * @throws MalformedIbiurlException
	 */
	public void init(String proxyaddr, CommunicationMode commMode, String deviceId, String userId) throws RuntimeFailureException, IOException, MalformedIbiurlException;

	/**
	 * Create a sender of files to the given destination
	 * 
	 * @param destination
	 *            IBIURL of the receiver
	 * @param commPref
	 *            communication mode
	 * @param listener
	 *            listener of the transfers
	 * @return the sender, null if a parameter is null
	 * @throws RuntimeFailureException
	 */
	public ExchangeSender createExchangeSender(IBIURL destination, CommunicationMode commPref, ExchangeSenderListener listener) throws RuntimeFailureException;

	/**
	 * Create a sender of files to the given destination, with the default
	 * communication mode
	 * 
	 * @param destination
	 *            IBIURL of the receiver
	 * @param listener
	 *            listener of the transfers
	 * @return the sender, null if a parameter is null
	 * @throws RuntimeFailureException
	 */
	public ExchangeSender createExchangeSender(IBIURL destination, ExchangeSenderListener listener) throws RuntimeFailureException;

	/**
	 * Create a receiver of files
	 * 
	 * @param receiver
	 *            IBIURL of the receiver
	 * @param commPref
	 *            communication mode
	 * @param homeFolder
	 *            folder where the received files are stored
	 * @param listener
	 *            listener of the transfers
	 * @return the receiver, null if a parameter is null or empty
	 * @throws RuntimeFailureException
	 * @throws IOException
	 */
	public ExchangeReceiver createExchangeReceiver(IBIURL receiver, CommunicationMode commPref, String homeFolder, ExchangeReceiverListener listener) throws RuntimeFailureException, IOException;

	/**
	 * Create a receiver of files, with the default communication mode
	 * 
	 * @param receiver
	 *            IBIURL of the receiver
	 * @param homeFolder
	 *            folder where the received files are stored
	 * @param listener
	 *            listener of the transfers
	 * @return the receiver, null if a parameter is null or empty
	 * @throws RuntimeFailureException
	 * @throws IOException
	 */
	public ExchangeReceiver createExchangeReceiver(IBIURL receiver, String homeFolder, ExchangeReceiverListener listener) throws RuntimeFailureException, IOException;
}
