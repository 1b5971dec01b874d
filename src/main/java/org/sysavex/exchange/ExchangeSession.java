package org.sysavex.exchange;

import org.sysavex.sdp.naming.IBIURL;

/**
 * State of one file transfer, shared with the exchange listeners
 */
public class ExchangeSession {

	/** IBIURL of the sender */
	private IBIURL senderAddress;

	/** IBIURL of the receiver */
	private IBIURL receiverAddress;

	/** session id */
	private String sessionID;

	/** file name (last path segment on the sender, local name on the receiver) */
	private String filename;

	/** file name sent by the sender */
	private String receivedFilename;

	/** local path of the file */
	private String localPath;

	/** file size in bytes */
	private long filesize;

	/** file modification date in ms */
	private long modificationDate;

	/** total number of blocks */
	private int totalNoOfBlocks;

	/** last block transferred */
	private int lastBlock;

	/** current status (0 negotiating, 1 transferring, 2 paused) */
	private int currentStatus;

	/** true if the previous block was transferred successfully */
	private boolean previousBlockSuccess;

	/** metadata of the file */
	private MetaDataList metaData;

	/**
	 * Create an empty session
	 */
	public ExchangeSession() {
	}

	/**
	 * Returns the IBIURL of the sender
	 * 
	 * @return IBIURL of the sender
	 */
	public IBIURL getSenderAddress() {
		return senderAddress;
	}

	/**
	 * Set the IBIURL of the sender
	 * 
	 * @param senderAddress
	 *            IBIURL of the sender
	 */
	public void setSenderAddress(IBIURL senderAddress) {
		this.senderAddress = senderAddress;
	}

	/**
	 * Returns the IBIURL of the receiver
	 * 
	 * @return IBIURL of the receiver
	 */
	public IBIURL getReceiverAddress() {
		return receiverAddress;
	}

	/**
	 * Set the IBIURL of the receiver
	 * 
	 * @param receiverAddress
	 *            IBIURL of the receiver
	 */
	public void setReceiverAddress(IBIURL receiverAddress) {
		this.receiverAddress = receiverAddress;
	}

	/**
	 * Returns the session id
	 * 
	 * @return session id
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Set the session id
	 * 
	 * @param sessionID
	 *            session id
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * Returns the file name (last path segment on the sender, local name on the receiver)
	 * 
	 * @return file name (last path segment on the sender, local name on the receiver)
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Set the file name (last path segment on the sender, local name on the receiver)
	 * 
	 * @param filename
	 *            file name (last path segment on the sender, local name on the receiver)
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Returns the file name sent by the sender
	 * 
	 * @return file name sent by the sender
	 */
	public String getReceivedFilename() {
		return receivedFilename;
	}

	/**
	 * Set the file name sent by the sender
	 * 
	 * @param receivedFilename
	 *            file name sent by the sender
	 */
	public void setReceivedFilename(String receivedFilename) {
		this.receivedFilename = receivedFilename;
	}

	/**
	 * Returns the local path of the file
	 * 
	 * @return local path of the file
	 */
	public String getLocalPath() {
		return localPath;
	}

	/**
	 * Set the local path of the file
	 * 
	 * @param localPath
	 *            local path of the file
	 */
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * Returns the file size in bytes
	 * 
	 * @return file size in bytes
	 */
	public long getFilesize() {
		return filesize;
	}

	/**
	 * Set the file size in bytes
	 * 
	 * @param filesize
	 *            file size in bytes
	 */
	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	/**
	 * Returns the file modification date in ms
	 * 
	 * @return file modification date in ms
	 */
	public long getModificationDate() {
		return modificationDate;
	}

	/**
	 * Set the file modification date in ms
	 * 
	 * @param modificationDate
	 *            file modification date in ms
	 */
	public void setModificationDate(long modificationDate) {
		this.modificationDate = modificationDate;
	}

	/**
	 * Returns the total number of blocks
	 * 
	 * @return total number of blocks
	 */
	public int getTotalNoOfBlocks() {
		return totalNoOfBlocks;
	}

	/**
	 * Set the total number of blocks
	 * 
	 * @param totalNoOfBlocks
	 *            total number of blocks
	 */
	public void setTotalNoOfBlocks(int totalNoOfBlocks) {
		this.totalNoOfBlocks = totalNoOfBlocks;
	}

	/**
	 * Returns the last block transferred
	 * 
	 * @return last block transferred
	 */
	public int getLastBlock() {
		return lastBlock;
	}

	/**
	 * Set the last block transferred
	 * 
	 * @param lastBlock
	 *            last block transferred
	 */
	public void setLastBlock(int lastBlock) {
		this.lastBlock = lastBlock;
	}

	/**
	 * Returns the current status (0 negotiating, 1 transferring, 2 paused)
	 * 
	 * @return current status (0 negotiating, 1 transferring, 2 paused)
	 */
	public int getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * Set the current status (0 negotiating, 1 transferring, 2 paused)
	 * 
	 * @param currentStatus
	 *            current status (0 negotiating, 1 transferring, 2 paused)
	 */
	public void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
	}

	/**
	 * Returns whether the previous block was transferred successfully
	 * 
	 * @return true if the previous block was transferred successfully
	 */
	public boolean getPreviousBlockSuccess() {
		return previousBlockSuccess;
	}

	/**
	 * Set whether the previous block was transferred successfully
	 * 
	 * @param previousBlockSuccess
	 *            true if the previous block was transferred successfully
	 */
	public void setPreviousBlockSuccess(boolean previousBlockSuccess) {
		this.previousBlockSuccess = previousBlockSuccess;
	}

	/**
	 * Returns the metadata of the file
	 * 
	 * @return metadata of the file
	 */
	public MetaDataList getMetaData() {
		return metaData;
	}

	/**
	 * Set the metadata of the file
	 * 
	 * @param metaData
	 *            metadata of the file
	 */
	public void setMetaData(MetaDataList metaData) {
		this.metaData = metaData;
	}
}
