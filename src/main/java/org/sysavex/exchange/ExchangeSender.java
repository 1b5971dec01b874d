/*
 * Sends a file to one receiver over an IbiSender: a TransferRequest sets up a session,
 * ExchangeData requests carry the file block by block, and TransferFinish closes the session.
 * sendFileWithMetadata is the entry point. It calls negotiateTransfer, then transferFile, which
 * loops over sendBlock and ends in finalizeTransfer. All progress lives in one ExchangeSession
 * (session id, last block sent, status 0 request, 1 transfer, 2 paused), which pause, resume and
 * cancel also read or change. Outcomes reach the application through the ExchangeSenderListener,
 * which must be set before sending, and abort or completion notices go out only after
 * terminateSender reports the sender stopped.
 */
package org.sysavex.exchange;

import java.io.IOException;
import java.util.Vector;

import org.sysavex.communication.common.CommunicationManagerImpl;
import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.IbiSender;
import org.sysavex.communication.common.SenderListener;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.filemanager.FileManager;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public class ExchangeSender implements SenderListener {

	/**
	 * Logging
	 */
	private static final IbiLoggerInterface LOG = Log.getLog(ExchangeSender.class.getName());

	private IbiSender sender;

	/**
	 * Single session record for this sender: negotiation fills in the file details, the accept
	 * reply supplies the session id and starting block, and each acknowledged block advances
	 * lastBlock.
	 */
	private ExchangeSession exchangeSessionObj;

	/**
	 * Static, so all instances share one options object, and each constructor overwrites its
	 * settings before creating its own sender.
	 */
	private static CommunicationOptions cmoptn = new CommunicationOptions();

	/**
	 * Also static: every instance uses the FileManager from the most recent constructor call, and
	 * that manager is the lock taken around file size, date and content reads.
	 */
	private static FileManager fm = null;

	private ExchangeSenderListener listener;
	
	/**
	 * Creates an unauthenticated, unreliable sender that keeps no messages and forces a new
	 * tunnel, with this object as its SenderListener, then records both addresses in a new
	 * session.
	 */
	public ExchangeSender(FileManager fileManager, IBIURL sender, IBIURL receiver, CommunicationMode commPref)
								throws ConnectionFailedException, RuntimeFailureException {
		cmoptn.setAuthenticated(false);
		cmoptn.setKeepMessages(false);
		cmoptn.setForceNewTunnel(true);
		cmoptn.setReliable(false);
	        cmoptn.setCommunicationMode(commPref);
		this.sender = CommunicationManagerImpl.getInstance().createSender(sender, receiver,	cmoptn, this);
		
		this.exchangeSessionObj = new ExchangeSession();
		this.exchangeSessionObj.setSenderAddress(sender);
		this.exchangeSessionObj.setReceiverAddress(receiver);

		fm = fileManager;
	}	

	public ExchangeSession getExchangeSession() {
		return exchangeSessionObj;
	}

	public void setExchangeSenderListener(ExchangeSenderListener lstnr) {
		listener = lstnr;
	}

	public ExchangeSenderListener getExchangeSenderListener() {
		return listener;
	}

	/**
	 * Fills the session with the file's name, path, date, size and metadata, sends a
	 * TransferRequest and returns every payload of an accepted reply in order, payload 0 being the
	 * verdict. It returns null when metadata cannot be serialized, when there is no reply, when
	 * the reply has another type or operation, or when the verdict is anything but accept.
	 */
	private Vector negotiateTransfer(String filename, MetaDataList mdlist)
				throws IOException, InterruptedException, RuntimeFailureException, ConnectionFailedException {
		long filesize;
		long fileMdate;
		// Size and date are read together under the lock; transferFile later compares them with
		// fresh reads to detect edits.
		synchronized (fm) {
                        if (Log.DEBUG_MODE){
			     LOG.error("negotiate transfer for "+filename);
                        }
			filesize = fm.getFileSizeUserContent(filename);
			fileMdate = fm.getLastModifiedUserContent(filename);
		}

		exchangeSessionObj.setFilename(fm.getNameUserContent(filename));
		exchangeSessionObj.setLocalPath(fm.getPathUserContent(filename));
		exchangeSessionObj.setModificationDate(fileMdate);
		exchangeSessionObj.setFilesize(filesize);
		exchangeSessionObj.setMetaData(mdlist);
		// Example with a hypothetical BLOCKSIZE of 1000: a 2500-byte file gives 2500/1000+1 = 3
		// blocks, and any smaller file, empty included, gives 1.
		if (filesize < ExchangeConstants.BLOCKSIZE)
			exchangeSessionObj.setTotalNoOfBlocks(1);
		else
			exchangeSessionObj.setTotalNoOfBlocks((int) ((filesize/ExchangeConstants.BLOCKSIZE)+1));
		// request status
		exchangeSessionObj.setCurrentStatus(0);

		NetworkMessage msg = new NetworkMessageXml();
		msg.setMsgOperation("TransferRequest");
		msg.setMsgType("MsgTypeRequest");
		msg.addPayload("filename", fm.getNameUserContent(filename));
		msg.addPayload("filesize",Long.toString(filesize));
		msg.addPayload("fileMdate",Long.toString(fileMdate));
		if (mdlist != null){
			String mdlistStr = mdlist.toXMLstring();
                        if (Log.DEBUG_MODE){
			   LOG.error("negotiate transfer with metadata : "+mdlistStr);
                        }
			// toXMLstring returns null when a key has no values; sendFileWithMetadata then reports
			// a refusal.
			if (mdlistStr == null) return null;
			msg.addPayload("mdlistStr", mdlistStr);
		}

		byte[] msgToSend = msg.encode();
                if (Log.DEBUG_MODE){
		    LOG.error("sending negotiation request "+new String(msgToSend, "UTF-8"));
                }
		byte[] resp = sender.sendRequestResponse(msgToSend);
		if (resp == null) {
                        if (Log.DEBUG_MODE){
			    LOG.error("failed to get response for negotiation request");
                        }
			return null;
		}
		NetworkMessage recvdMsg = NetworkMessageXml.readMessage(resp);
		if (recvdMsg.getMsgType().equals("MsgTypeResponse") && recvdMsg.getMsgOperation().equals("TransferRequest")) {
			Vector recvdparams = new Vector(); 
				String response = recvdMsg.getPayload(0);
				if (response.equals("accept")) {
					for(int i=0;  i< recvdMsg.getParameterCount(); i++)
						recvdparams.addElement(recvdMsg.getPayload(i));
					return recvdparams;
				} else if (response.equals("refuse")) {
					return null;
				}	else 
					return null;
		} else {
			return null;
		}
	}

	
	/**
	 * Sends the session id and total block count. Completion is reported only when payload 0
	 * echoes this session id and payload 1 is ok. Any other reply, or none, stops the sender and
	 * reports an abort.
	 */
	private void finalizeTransfer() throws IOException, InterruptedException, RuntimeFailureException, ConnectionFailedException{
                if (Log.DEBUG_MODE){
		    LOG.error("finalize transfer for "+exchangeSessionObj.getFilename());
                }
		NetworkMessage newMsg = new NetworkMessageXml();
		newMsg.setMsgType("MsgTypeRequest");
		newMsg.setMsgOperation("TransferFinish");
		newMsg.addPayload("sessionID", exchangeSessionObj.getSessionID());
		newMsg.addPayload("totalNoOfBlocks", Integer.toString(exchangeSessionObj.getTotalNoOfBlocks()));
		byte[] lastresponse = sender.sendRequestResponse(newMsg.encode());
		if (lastresponse == null) {
			if (terminateSender())
				listener.exchangeSndAborted(exchangeSessionObj);
			return;
		}
		NetworkMessage lastrespmsg = NetworkMessageXml.readMessage(lastresponse);
		if (lastrespmsg.getMsgType().equals("MsgTypeResponse")) {
			if (lastrespmsg.getMsgOperation().equals("TransferFinish")) {
				String recvdsID= lastrespmsg.getPayload(0);
				String responseOKError = lastrespmsg.getPayload(1);
				if (exchangeSessionObj.getSessionID().equals(recvdsID) && responseOKError.equals("ok")) {
					if (terminateSender())
						listener.exchangeSndCompleted(exchangeSessionObj);
				} else if (responseOKError.equals("errorunknownsession") ||
									 responseOKError.equals("errorblockoutofsync") ||
									 responseOKError.equals("errorpreviousblock")) {
					// MAY REQUEST A NEW TRANSFER???
					if (terminateSender())
						listener.exchangeSndAborted(exchangeSessionObj);
				} else {
					if (terminateSender())
						listener.exchangeSndAborted(exchangeSessionObj);
				}
			} else {// MSG NOT RECEIVED PROPERLY, ABORT??
				if (terminateSender())
					listener.exchangeSndAborted(exchangeSessionObj);
			}
		} else { // MSG NOT RECEVID PROPERLY, ABORT???
			if (terminateSender())
				listener.exchangeSndAborted(exchangeSessionObj);
		}
	}
	

	/**
	 * Reads block blockNb, numbered from 1, and sends it tagged with the session id and the
	 * previous acknowledged block number. Example: blockNb 3, blockSize 1000, 2500-byte file gives
	 * offset 2000 and 500 bytes. exchangeBlockSent fires only when the reply echoes the session id
	 * and that lastBlock with ok. Error replies stop the sender and return false, and blockNb of
	 * zero or less returns false unsent.
	 */
	private boolean sendBlock(String filename, int blockNb, int blockSize) throws IOException, InterruptedException, RuntimeFailureException, ConnectionFailedException {
		if (blockNb <= 0) {
			return false;
		}
		long filesize;
		synchronized(fm) {
			filesize = fm.getFileSizeUserContent(filename);
		}
		long offset = (long)(blockNb - 1) * blockSize;
		long remaining = filesize - offset;
		// A file smaller than one block is sent whole; otherwise the last block is clipped to what
		// remains.
		if (filesize < blockSize) {
			remaining = filesize;
		} else {
			if (remaining > blockSize)
				remaining = blockSize;
		}
		
		             if (Log.DEBUG_MODE){
		                LOG.error("load data from file "+filename+" - "+offset +" "+remaining);
                             }
			byte[] data = null;
			synchronized (fm) {
					data = fm.readUserContent(filename, (int)offset, (int)remaining);
			}
		NetworkMessage reqMsg = new NetworkMessageXml();
		reqMsg.setMsgType("MsgTypeRequest");
		reqMsg.setMsgOperation("ExchangeData");
		reqMsg.addPayload("sessionID", exchangeSessionObj.getSessionID());
		reqMsg.addPayload("lastBlock", Integer.toString(exchangeSessionObj.getLastBlock()));
		reqMsg.addPayloadRaw("data", data);
		
		byte[] respdata = sender.sendRequestResponse(reqMsg.encode());
		if (respdata == null) {
				if (terminateSender()) {
					listener.exchangeSndAborted(exchangeSessionObj);
					return false;
				}
		} else {
				NetworkMessage recvdMsgResp = NetworkMessageXml.readMessage(respdata);
				if (recvdMsgResp.getMsgType().equals("MsgTypeResponse") && 
						recvdMsgResp.getMsgOperation().equals("ExchangeData")) {
							String recvdsID = recvdMsgResp.getPayload(0);
							// Reply payloads are session id, block number, status; a non-numeric
							// block number throws NumberFormatException, which transferFile turns
							// into an abort.
							int blockNumber = Integer.parseInt(recvdMsgResp.getPayload(1));
							String responseOKError = recvdMsgResp.getPayload(2);
			
							if (exchangeSessionObj.getSessionID().equals(recvdsID) &&
											exchangeSessionObj.getLastBlock() == blockNumber && responseOKError.equals("ok")) {
								listener.exchangeBlockSent(exchangeSessionObj);
							} else if ( responseOKError.equals("errorunknownsession") ||
												 responseOKError.equals("errorblockoutofsync") ||
												 responseOKError.equals("errorpreviousblock")) {
								if (terminateSender()) {
									listener.exchangeSndAborted(exchangeSessionObj);
									return false;
								}
							} else {
								if (terminateSender()) {
									listener.exchangeSndAborted(exchangeSessionObj);
									return false;
								}
							}
				} else {
					if (terminateSender()) {
						listener.exchangeSndAborted(exchangeSessionObj); 
						return false;
					}
				}
		}
		return true;
	
	}


	public void sendFile(String filename) throws IOException {
		sendFileWithMetadata(filename, null);
	}
	
	/**
	 * Checks the file exists and records its size and date, then negotiates. Once accepted, it
	 * stores the session id and starting block, notifies exchangeAccepted and sends all blocks on
	 * the calling thread. A failed negotiation is reported as exchangeRefused. Exceptions raised
	 * inside the try are reported as aborts instead of thrown.
	 */
	public void sendFileWithMetadata(String filename, MetaDataList mdlist) throws IOException {
		if (!fm.existsUserContent(filename)) throw new IOException("File doesn't exist");
		long filesize;
		long fileMdate;
		synchronized(fm) {
			filesize= fm.getFileSizeUserContent(filename);
			fileMdate = fm.getLastModifiedUserContent(filename);
		}
		try {
			Vector recvdparams = negotiateTransfer(filename, mdlist);
			if (recvdparams == null) {
                                if (Log.DEBUG_MODE){
				    LOG.error("failed to negitiate transfer, terminate");
                                }
				if (terminateSender()) {
					listener.exchangeRefused(exchangeSessionObj);
                                        if (Log.DEBUG_MODE){
					   LOG.error("notified app");	
                                        }					
				} return;
			}
			// Payload 2 sets lastBlock; transferFile sends lastBlock+1 next, so 0 starts at block
			// 1 and 4 at block 5.
			String sID = (String)recvdparams.elementAt(1);
			int initialBlock = Integer.parseInt((String)recvdparams.elementAt(2));
			// transfer status
			exchangeSessionObj.setCurrentStatus(1);
			exchangeSessionObj.setSessionID(sID);
			exchangeSessionObj.setLastBlock(initialBlock);
			if (Log.DEBUG_MODE){
			  LOG.error("new transfer session id is "+sID+" and initial block is "+initialBlock);
                        }
			listener.exchangeAccepted(exchangeSessionObj);
                        if (Log.DEBUG_MODE){
			   LOG.error("notified app transfer accepted");
                        }
                                if (Log.DEBUG_MODE){
				   LOG.error("sending file");
                                }
			transferFile(filename, filesize, fileMdate);
		} catch (Exception e)	{
                                if (Log.DEBUG_MODE){
				   LOG.error("exception "+e.getMessage());
                                }
			if (terminateSender())
				listener.exchangeSndAborted(exchangeSessionObj);
		}
	}

        /**
         * Sends blocks from lastBlock+1 up to totalNoOfBlocks, advancing lastBlock after each
         * success, then finalizes. Before each block it returns quietly on status 2, keeping
         * lastBlock for resumeExchange. It aborts if the file's size or date differ from those
         * captured at negotiation. Example: total 3, lastBlock 1 sends blocks 2 and 3.
         */
        private void transferFile(String filename, long filesize, long fileMdate) {
			boolean transfersuccess = true;
			try {
					while (exchangeSessionObj.getLastBlock() < exchangeSessionObj.getTotalNoOfBlocks()) {
						// paused
						if (exchangeSessionObj.getCurrentStatus() == 2) {
							return;
						} else {
							// compare filesize and modificationdate
							long tempsize;
							long tempMdate;
							synchronized(fm) {
								tempsize = fm.getFileSizeUserContent(filename);
								tempMdate = fm.getLastModifiedUserContent(filename);
							}
							if (filesize != tempsize || fileMdate != tempMdate) {
                                                                if (Log.DEBUG_MODE){
									 LOG.error("file has been modified, cancel/abort");
                                                                }
									if (terminateSender()) {
										listener.exchangeSndAborted(exchangeSessionObj);
										transfersuccess = false;
										break;
									}
							}

							int blockToSend = exchangeSessionObj.getLastBlock() + 1;
                                                             if (Log.DEBUG_MODE){
								LOG.error("sending file block "+blockToSend);
                                                             }
							boolean ok = sendBlock(filename, blockToSend, ExchangeConstants.BLOCKSIZE);
							if (ok) {
                                                             if (Log.DEBUG_MODE){
        							LOG.error("block sent, update session");
                                                             }
								exchangeSessionObj.setLastBlock(blockToSend);
							} else {
                                                                if (Log.DEBUG_MODE){
								    LOG.error("sending block failed");
                                                                }
								if (terminateSender()) {
									listener.exchangeSndAborted(exchangeSessionObj);
									transfersuccess = false;
									break;
								}
							}
						}
					}
					// Cleared only on aborts that break out, so finalizeTransfer runs only when
					// the loop condition ends the loop.
					if (transfersuccess) {
                                                if (Log.DEBUG_MODE){
						    LOG.error("data block all sent, finalize transfer");
                                                }
						finalizeTransfer();
					}

			} catch (Exception e) {
				if (terminateSender())
					listener.exchangeSndAborted(exchangeSessionObj);
			}
	}

		
	/**
	 * Asks the receiver to drop the session. Only a reply with three payloads whose third is ok
	 * stops the sender and reports exchangeSndAborted. Otherwise nothing is stopped or reported.
	 */
	public void cancelExchange() throws RuntimeFailureException, InterruptedException, IOException, ConnectionFailedException {
		NetworkMessage newMsg = new NetworkMessageXml();
		newMsg.setMsgType("MsgTypeRequest");
		newMsg.setMsgOperation("CancelTransfer");
		newMsg.addPayload("sessionID", exchangeSessionObj.getSessionID());
		byte[] data = sender.sendRequestResponse(newMsg.encode());
		if (data != null) {
			NetworkMessage recvdMsg = NetworkMessageXml.readMessage(data);
			if (recvdMsg.getParameterCount() == 3) {
				String resp = recvdMsg.getPayload(2);
				if (resp.equals("ok"))
					if (terminateSender())
						listener.exchangeSndAborted(exchangeSessionObj);	
			}
		}
	}

	/**
	 * Only marks the status; a running transferFile loop sees it before sending its next block.
	 */
	public void pauseExchange() throws IOException {
		// paused status
		exchangeSessionObj.setCurrentStatus(2);
		listener.exchangeSndPaused(exchangeSessionObj);
	}

	/**
	 * Continues a paused transfer on the calling thread, rebuilding the path from the stored local
	 * path and name and reusing the negotiated size and date, so edits made during the pause still
	 * abort it. When not paused, it stops the sender and reports an abort.
	 */
	public void resumeExchange() throws IOException {
		if (exchangeSessionObj.getCurrentStatus() == 2) {
			exchangeSessionObj.setCurrentStatus(1);
			listener.exchangeSndResumed(exchangeSessionObj);
			transferFile(exchangeSessionObj.getLocalPath() + "/" + exchangeSessionObj.getFilename(), exchangeSessionObj.getFilesize(), exchangeSessionObj.getModificationDate());
		} else 
			if (terminateSender())
				listener.exchangeSndAborted(exchangeSessionObj);
	}
			
	/**
	 * A negative result from stop means failure; callers notify the listener only when this
	 * returns true.
	 */
	public boolean terminateSender() {
		if (sender.stop() < 0)
			return false;
		else 
			return true;
	}

  @Override
  public void connectionStatus(IbiSender sender, int statusCode, String message) {
	// empty implementation, ExchangeSender only initiates and handles a sender
        // connection status is currently not getting used
  }

  @Override
  public void receivedMessageResponse(IbiSender sender, String senderId,
      int requestId, byte[] data){
	// empty implementation, ExchangeSender only initiates and handles a sender
        // received message response is currently not getting used
  }

}
