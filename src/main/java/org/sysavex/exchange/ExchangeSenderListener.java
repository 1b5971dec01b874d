package org.sysavex.exchange;

/**
 * Listener notified by an ExchangeSender of the progress of a file transfer
 */
public interface ExchangeSenderListener {

	/**
	 * Called when the receiver accepted the transfer
	 * 
	 * @param session
	 *            exchange session
	 */
	public void exchangeAccepted(ExchangeSession session);

	/**
	 * Called when the receiver refused the transfer
	 * 
	 * @param session
	 *            exchange session
	 */
	public void exchangeRefused(ExchangeSession session);

	/**
	 * Called after each block sent
	 * 
	 * @param session
	 *            exchange session
	 */
	public void exchangeBlockSent(ExchangeSession session);

	/**
	 * Called when the transfer is completed
	 * 
	 * @param session
	 *            exchange session
	 */
	public void exchangeSndCompleted(ExchangeSession session);

	/**
	 * Called when the transfer is aborted
	 * 
	 * @param session
	 *            exchange session
	 */
	public void exchangeSndAborted(ExchangeSession session);

	/**
	 * Called when the transfer is paused
	 * 
	 * @param session
	 *            exchange session
	 */
	public void exchangeSndPaused(ExchangeSession session);

	/**
	 * Called when the transfer is resumed
	 * 
	 * @param session
	 *            exchange session
	 */
	public void exchangeSndResumed(ExchangeSession session);
}
