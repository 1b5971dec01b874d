package org.sysavex.exchange;

import java.io.IOException;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.filemanager.FileManager;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/** 
 * 
 * @see ExchangeManager
 * 
 */
public final class ExchangeManagerImpl implements ExchangeManager {

	private static final IbiLoggerInterface LOG = Log.getLog(ExchangeManagerImpl.class.getName());
	private static ExchangeManagerImpl instance = null;

	private static ExchangeTable exchTable = null;

	/**
	 * Static and set by every constructor run, so all instances share the same options.
	 */
	private static CommunicationOptions cmoptn = new CommunicationOptions();

	/**
	 * The proxy address.
	 */
	public static String proxyAddress = null;

	private static final String PROFILE_ID = "sysavex";

	private static FileManager fm = null;

	/**
	 * The IBIURL string of the last created response receiver.
	 */
	private static String recIbi = null;

	/**
	 * Default communication mode.
	 */
	private CommunicationMode commPref;

	/**
	 * The response receiver IBIURL
	 */
	private IBIURL recIbiurl = null;

	private String deviceId;
	private String userId;

	/**
	 * Initializes the instance of the class: sets the communication options
	 * and creates the exchange table.
	 * 
	 * @param f
	 *            The file manager.
	 */
	private ExchangeManagerImpl(FileManager f) {

		cmoptn.setAuthenticated(false);
		cmoptn.setKeepMessages(false);
		cmoptn.setForceNewTunnel(true);
		cmoptn.setReliable(false);

		fm = f;

		if (Log.DEBUG_MODE) LOG.error("creating new instance of exchtable");
		try {
			// On IOException exchTable keeps its previous value, which is null on the first
			// creation. Receivers made later get that value.
			exchTable = new ExchangeTable(fm);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (Log.DEBUG_MODE) LOG.error("exchtable = " + exchTable);

	}

	/**
	 * Obtains the only instance of the class, creating it with the given
	 * file manager if needed.
	 */
	public static ExchangeManagerImpl getInstance(FileManager f) {
		// f is used only when an instance is built; later calls ignore it.
		if (instance == null)
			instance = new ExchangeManagerImpl(f);
		return instance;
	}

	/**
	 * Initialize the current ExchangeManagerImpl instance with the proxy
	 * address, the default communication mode and the device and user ids
	 * used to build response receiver IBIURLs.
	 * 
	 * @param proxyaddr
	 *            The proxy address.
	 * @param commMode
	 *            The default communication mode.
	 * @throws RuntimeFailureException
	 * @throws IOException
	 * @throws MalformedIbiurlException
	 */
	public void init(String proxyaddr, CommunicationMode commMode, String deviceId, String userId)
			throws RuntimeFailureException, IOException, MalformedIbiurlException {
		proxyAddress = proxyaddr;
		commPref = commMode;
		this.deviceId = deviceId;
		this.userId = userId;
	}

	/**
	 * Terminates the current instance of ExchangeManagerImpl.
	 */
	public static synchronized void terminateInstance() {

		if (instance == null)
			return;

		// Only the reference is dropped. Static fm, exchTable, proxyAddress and recIbi remain
		// until the next getInstance builds an instance, which replaces fm and exchTable.
		instance = null;

	}

	/**
	 * 
	 * 
	 * @see ExchangeManager#createExchangeSender( IBIURL,
	 *      CommunicationMode, ExchangeSenderListener)
	 */
	public ExchangeSender createExchangeSender(IBIURL destination, CommunicationMode commPref,
			ExchangeSenderListener listener) throws RuntimeFailureException {

		// Missing arguments give null rather than an exception.
		if (destination == null || listener == null)
			return null;

		recIbi = new String("ibiurl://" + deviceId + ":" + userId + "/sysavex/exchange/responseReceiver_" + System.currentTimeMillis());

		if (Log.DEBUG_MODE) LOG.trace("created exchg sender with IBURL : " + destination);
		if (Log.DEBUG_MODE) LOG.trace("created exchg response receiver with IBURL : " + recIbi);

		try {
			recIbiurl = new IBIURL(recIbi);
			// Credentials are checked after recIbi and recIbiurl are overwritten, so a call that
			// fails here still replaces them.
			if (AuthenticationManager.getInstance().getCurrentUserLogin() == null
					|| AuthenticationManager.getInstance().getCurrentUserPassword() == null
					|| AuthenticationManager.getInstance().getCurrentUserLogin().equals("")
					|| AuthenticationManager.getInstance().getCurrentUserPassword().equals("")) {
				throw new RuntimeFailureException("User credentials not set for exchange sender");
			}
			ExchangeSender es = new ExchangeSender(fm, recIbiurl, destination, commPref);
			es.setExchangeSenderListener(listener);
			return es;
		} catch (RuntimeFailureException e) {
			throw e;
		} catch (MalformedIbiurlException e) {
			if (Log.DEBUG_MODE) LOG.error("IBIURL error " + e);
			throw new RuntimeFailureException("Could not create exchange sender.");
		} catch (ConnectionFailedException e) {
			throw new RuntimeFailureException(e.getMessage());
		}
	}

	/**
	 * 
	 * 
	 * @see ExchangeManager#createExchangeSender(IBIURL , ExchangeSenderListener)
	 * @throws RuntimeFailureException
	 */
	public ExchangeSender createExchangeSender(IBIURL destination, ExchangeSenderListener listener)
			throws RuntimeFailureException {
		// Uses the mode stored by init, which is null if init has not run.
		return createExchangeSender(destination, commPref, listener);
	}

	/**
	 * 
	 * 
	 * @see ExchangeManager#createExchangeReceiver(IBIURL, CommunicationMode,
	 *      String, ExchangeReceiverListener)
	 */
	public ExchangeReceiver createExchangeReceiver(IBIURL receiver, CommunicationMode commPref, String homeFolder,
			ExchangeReceiverListener listener) throws RuntimeFailureException, IOException {
		// An empty home folder is refused like a null one.
		if (receiver == null || homeFolder == null || homeFolder.equals("") || listener == null)
			return null;

		ExchangeReceiver er = null;

		// Every receiver shares the single static exchange table.
		er = new ExchangeReceiver(receiver, fm, commPref, homeFolder, exchTable);

		er.setExchangeReceiverListener(listener);

		return er;

	}

	/**
	 * 
	 * 
	 * @see ExchangeManager#createExchangeReceiver(IBIURL ,String,
	 *      ExchangeReceiverListener)
	 */
	public ExchangeReceiver createExchangeReceiver(IBIURL receiver, String homeFolder,
			ExchangeReceiverListener listener) throws RuntimeFailureException, IOException {
		return createExchangeReceiver(receiver, commPref, homeFolder, listener);
	}

}
