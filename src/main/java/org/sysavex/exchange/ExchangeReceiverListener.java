package org.sysavex.exchange;

/**
 * Listener notified by an ExchangeReceiver of incoming file transfers
 */
public interface ExchangeReceiverListener {

	/**
	 * Called when a sender asks for a transfer
	 * 
	 * @param session
	 *            exchange session
	 * @return true to accept the transfer
	 */
	public boolean exchangeDoAccept(ExchangeSession session);

	/**
	 * Called after each block received
	 * 
	 * @param session
	 *            exchange session
	 */
	public void exchangeBlockReceived(ExchangeSession session);

	/**
	 * Called when the transfer is completed
	 * 
	 * @param session
	 *            exchange session
	 */
	public void exchangeRcvCompleted(ExchangeSession session);

	/**
	 * Called when the transfer is aborted
	 * 
	 * @param session
	 *            exchange session, may be null
	 */
	public void exchangeRcvAborted(ExchangeSession session);
}
