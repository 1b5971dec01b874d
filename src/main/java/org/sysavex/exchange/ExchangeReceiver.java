/*
 * Receives file exchanges over an IbiReceiver. The constructor registers this object as the
 * receiver's listener, and receivedMessageRequest decodes each incoming request and sends it by
 * operation to a transfer, data, finish or cancel handler. A TransferRequest asks the application
 * listener to accept, creates or resumes a local file under the home folder, and registers an
 * ExchangeSession under a random session ID. ExchangeData requests then add blocks strictly in
 * order, and TransferFinish or CancelTransfer closes the session and marks it completed in the
 * ExchangeTable. Sessions, file manager, home folder, options and table are static, so every
 * instance shares them and each constructor resets them.
 */
package org.sysavex.exchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationManagerImpl;
import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.IbiReceiver;
import org.sysavex.communication.common.ReceiverListener;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.ExchangeManagerException;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.filemanager.FileManager;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * The implementation of an Exchange Manager receiver. A Receiver receives exchange
 * requests
 *
 */
public class ExchangeReceiver implements ReceiverListener{

	private static final IbiLoggerInterface LOG = Log.getLog(ExchangeReceiver.class.getName());

	/**
	 * Endpoint created by the constructor; terminateReceiver stops it.
	 */
	private IbiReceiver receiver;
	/**
	 * Application callback that is asked to accept transfers and told of blocks, completion and
	 * aborts; request handling calls it without a null check, so it must be set before requests
	 * arrive.
	 */
	private ExchangeReceiverListener listener;
	private static FileManager fm = null;
	private static final String PROFILEID = "sysavex";
	/**
	 * Maps each accepted session ID string to its ExchangeSession; entries are added on acceptance
	 * and removed on finish or cancel.
	 */
	private static Hashtable currentSessions = null;
	/**
	 * Prefix joined to filenames by plain string concatenation to form local paths.
	 */
	private static String homeFolder = null;
	/**
	 * Single options object shared by all instances; each constructor overwrites its settings
	 * before creating a receiver.
	 */
	private static CommunicationOptions cmoptn =  new CommunicationOptions();
	/**
	 * Tracks transfers by file signature, so a repeated request for the same file and sender
	 * resumes into the same local file.
	 */
	private static ExchangeTable exchTable = null;
	private static IBIURL receiverIbi = null;
	/**
	 * Transfer requests carry name, size and modification date; an optional fourth parameter holds
	 * metadata XML.
	 */
	private static final int MIN_TRANSFER_REQUEST_PARAMETERS = 3;
	private static final int TRANSFER_REQUEST_WITH_METADATA_PARAMETERS = 4;

	/**
	 * Initiates a new Receiver of Exchange Requests
	 * @param receiver the address this receiver listens on
	 * @param f the ibifile Manager- an object to file mamagement
	 * @param commPref the mode of communication (DIRECT/Tunnel)
	 * @param hFolder the sub-folder, if any, the exchange manager uses to store its received exchanged files
	 * @param exTable the exchange table to be used for ignoring simultaneous receptions of the same file
	 * @throws RuntimeFailureException if something went bad
	 */
  public ExchangeReceiver(IBIURL receiver,FileManager f, CommunicationMode commPref,String hFolder ,ExchangeTable exTable) throws RuntimeFailureException,IOException
	{

		// Options are set before the credential check, so they change even when construction then
		// fails.
		cmoptn.setAuthenticated(false);
		cmoptn.setKeepMessages(false);
		cmoptn.setForceNewTunnel(true);
		cmoptn.setCommunicationMode(commPref);
		// Rejects a null or empty login or password before any receiver is created.
		if (AuthenticationManager.getInstance().getCurrentUserLogin() == null ||  AuthenticationManager.getInstance().getCurrentUserPassword() ==null || AuthenticationManager.getInstance().getCurrentUserLogin().equals("") || AuthenticationManager.getInstance().getCurrentUserPassword().equals("")) {
			throw new RuntimeFailureException("User credentials not set for exchange receiver");
		}

		if (Log.DEBUG_MODE) LOG.debug("initializing exchtable object");
		exchTable = exTable;
		try{
			if (Log.DEBUG_MODE) LOG.debug("start exchange receiver with credentials "+AuthenticationManager.getInstance().getCurrentUserLogin());
			// Registers this object as listener, so incoming requests reach
			// receivedMessageRequest; a connection failure becomes a RuntimeFailureException
			// without its cause.
			this.receiver = CommunicationManagerImpl.getInstance().createReceiver(receiver,cmoptn,ExchangeManagerImpl.proxyAddress,this);
		}catch (RuntimeFailureException e )
		{
			throw e;
		}catch ( ConnectionFailedException e)
		{
			throw new RuntimeFailureException("Failed to start receiver");
		}

		// A new session table replaces any previous one, dropping sessions held by an earlier
		// instance.
		currentSessions = new Hashtable();
		receiverIbi = receiver;
		fm = f;
		homeFolder = hFolder;
		// Ensures the home folder exists in user content before transfers write into it.
		if(!fm.existsUserContent(homeFolder))
			fm.createDirectoryUserContent(homeFolder);

	}

  /**
   * Sets the listner to interact with the application
   * @param lstnr the listner to set
   */
  public void setExchangeReceiverListener(ExchangeReceiverListener lstnr){
	  this.listener = lstnr;
  }

  /**
   * Gets this listner
   * @return ExchangeReceiverListener interface of this lsnr
   */
  public ExchangeReceiverListener getExchangeReceiverListener(){
	  return this.listener;
  }

  /**
	 * Terminates an active receiver
	 * @return true if no errors occured, false otherwise
	 */
	public boolean terminateReceiver()
	{
		if ( this.receiver != null )
		{
			// The underlying stop call reports success as 0; with no receiver the result is false.
			return (this.receiver.stop() == 0);
		}else
			return false;

	}

	/**
	 * Every sender connection is accepted; requests are screened per message instead.
	 */
	public boolean acceptSenderConnection(IbiReceiver receiver,String sourceId) {
		return true;
	}

	public void connectionStatus(IbiReceiver receiver,int statusCode) {

	}
	public void receivedMessageData(IbiReceiver receiver,String sourceId,int connectionId, DataBuffer data) {
	}

  //methods for transmission protocol

	private boolean checkIfAccept(long filesize){
	    try
		    {
			    // Accepts when free user-content space is at least the announced size; if the free
			    // space cannot be read, the transfer is still accepted.
			    if(fm.getAvailableSizeUserContent() >= filesize){
				      return true;
			    }else{
				      return false;
			    }
	     }catch (IOException e){
				  return true;
	    }

	}//checkIfAccept

	//called after message reception
	public synchronized byte[] receivedMessageRequest(IbiReceiver receiver,String sourceId,int requestId, int connectionId, byte[] data) {
		// A null payload yields a null reply with no listener notification.
		if (data == null) return null;

		NetworkMessage recvdMsg = NetworkMessageXml.readMessage(data);

		// Any exception from parsing or a handler, such as a non-numeric size or block number,
		// falls through to the abort and refuse reply at the end.
		try{
			if (Log.DEBUG_MODE) LOG.debug("received msg");
			if (recvdMsg.getMsgType().equals("MsgTypeRequest"))
			{
				if (recvdMsg.getMsgOperation().equals("TransferRequest"))
				{
					// Fewer than three parameters cannot supply name, size and date, so the
					// request is refused before processTransferRequest reads them.
					if (recvdMsg.getParameterCount() < MIN_TRANSFER_REQUEST_PARAMETERS){
						listener.exchangeRcvAborted(null);
						return getBackRefuseResponse().encode();
					}
					return this.processTransferRequest(recvdMsg,sourceId,requestId).encode();
				}
				else if (recvdMsg.getMsgOperation().equals("ExchangeData"))
				{
					return this.processDataRequest(recvdMsg,sourceId,requestId).encode();
				}
				else if (recvdMsg.getMsgOperation().equals("TransferFinish"))
				{
					return this.processFinishedOperation(recvdMsg,sourceId,requestId).encode();
				}
				else if (recvdMsg.getMsgOperation().equals("CancelTransfer"))
				{
					return this.processCancelRequest(recvdMsg,sourceId,requestId).encode();
				}
			    else
			    {
					if (Log.DEBUG_MODE) LOG.debug("unsupported request, abort reception");
					listener.exchangeRcvAborted(null);
					return getBackRefuseResponse().encode();
				}
			}
		}catch (Exception e)
		{  if (Log.DEBUG_MODE) LOG.debug(e.getMessage());
		}
		// Reached for caught exceptions and for messages whose type is not a request.
		listener.exchangeRcvAborted(null);
		return getBackRefuseResponse().encode();
	}//receivedRequest

	private synchronized NetworkMessage processDataRequest(NetworkMessage recvdMsg,String sourceId,int requestId) throws IOException, ExchangeManagerException  {
		// Expects exactly session ID, block number and raw block bytes.
		if (recvdMsg.getParameterCount() != 3)
		{
			throw new ExchangeManagerException("Malformed request.");
		}
		String sessionID = recvdMsg.getPayload(0);
		int blockNumber = Integer.parseInt(recvdMsg.getPayload(1));

		// Unknown sessions, for example after a finish or cancel removed them, get an error reply
		// rather than a refuse.
		if(!currentSessions.containsKey(sessionID)){
			listener.exchangeRcvAborted(null);
			return this.getBackExchangeResponse(sessionID,blockNumber,"errorunknownsession",requestId,sourceId);
		}else{
		    ExchangeSession recvdSession = (ExchangeSession) currentSessions.get(sessionID);
		    // Status 1 marks the session as receiving data; callAppAndProceedWithTransfer starts
		    // it at 0.
		    recvdSession.setCurrentStatus(1);
		    // Once a write has failed, every later block is answered with errorpreviousblock while
		    // the session remains; no abort is signaled here.
		    if(recvdSession.getPreviousBlockSuccess() == false){
			      return this.getBackExchangeResponse(sessionID,blockNumber,"errorpreviousblock",requestId,sourceId);
		    }
		    // Blocks must arrive in order: with lastBlock 4 only block 5 is written, while block 6
		    // or a repeated 4 aborts with errorblockoutofsync.
		    if(recvdSession.getLastBlock()+1 == blockNumber){
			      String filepath = recvdSession.getLocalPath();
			      byte[] recvddata = recvdMsg.getPayloadRaw(2);
			      // A block without raw data is answered ok without advancing lastBlock, so the
			      // same block number is expected next.
			      if(recvddata != null){
			    	  if (fm.existsUserContent(filepath)) {
			    		  // lastBlock advances even when the write fails; the failure is carried
			    		  // in previousBlockSuccess and blocks later data and the finish.
			    		  boolean ok = fm.writeUserContent(filepath, recvddata);
					      if(ok){
						        recvdSession.setLastBlock(blockNumber);
						        recvdSession.setPreviousBlockSuccess(true);

						        listener.exchangeBlockReceived(recvdSession);
					      }else{
						        recvdSession.setLastBlock(blockNumber);
						        recvdSession.setPreviousBlockSuccess(false);
					      }
			    	  } else {
			    		  // If the local file has disappeared the listener is told of the abort,
			    		  // yet the reply below is still ok and lastBlock stays unchanged.
			    		  listener.exchangeRcvAborted(recvdSession);
			    	  }
			      }
			      return this.getBackExchangeResponse(sessionID,blockNumber,"ok",requestId,sourceId);
		    }else{
		      listener.exchangeRcvAborted(recvdSession);
		      return this.getBackExchangeResponse(sessionID,blockNumber,"errorblockoutofsync",requestId,sourceId);
		    }
		}
	}//processDataRequest

	private synchronized NetworkMessage processFinishedOperation(NetworkMessage recvdMsg, String sourceId, int requestId) throws IOException, InvalidParameterException, ExchangeManagerException {
		if (Log.DEBUG_MODE) LOG.debug("received transfer finalization");
		// Expects exactly session ID and the sender's total block count.
		if (recvdMsg.getParameterCount() != 2) {throw new ExchangeManagerException("Malformed request.");}
	    	String recvdSID = recvdMsg.getPayload(0);
	    	int totalBlocks = Integer.parseInt(recvdMsg.getPayload(1));
	    	if(!currentSessions.containsKey(recvdSID)){
	    		listener.exchangeRcvAborted(null);
	    		return this.getBackLastExchangeResponse(recvdSID,"errorunknownsession",requestId,sourceId);
	      	}else{
	      		ExchangeSession recvdSession = (ExchangeSession) currentSessions.get(recvdSID);
		        if(recvdSession.getPreviousBlockSuccess() == false){
		        	listener.exchangeRcvAborted(recvdSession);
			        return this.getBackLastExchangeResponse(recvdSID,"errorpreviousblock",requestId,sourceId);
		        }else if(recvdSession.getTotalNoOfBlocks() == totalBlocks){
		        	// The signature is rebuilt from the original received name, not the possibly
		        	// renamed local one, so it matches the entry created at acceptance.
		        	String filesignature = ExchangeTable.createFileSignature(recvdSession.getReceivedFilename(),recvdSession.getFilesize(),recvdSession.getModificationDate(),sourceId);
					exchTable.transferCompleted(filesignature);
					// Removing the session makes further data or finish requests for this ID
					// answer errorunknownsession.
					currentSessions.remove(recvdSID);
					listener.exchangeRcvCompleted(recvdSession);
					return this.getBackLastExchangeResponse(recvdSID, "ok",requestId,sourceId);
		        }else{
		          listener.exchangeRcvAborted(recvdSession);
		          // A block-count mismatch reuses the errorpreviousblock code and keeps the
		          // session registered.
		          return this.getBackLastExchangeResponse(recvdSID,"errorpreviousblock",requestId,sourceId);
		        }
	      	}
	}


	private NetworkMessage processTransferRequest(NetworkMessage recvdMsg, String sourceId, int requestId) throws InvalidParameterException, IOException, MalformedIbiurlException, ExchangeManagerException{
	    	// Payloads 0 to 2 are the sender's filename, size in bytes and modification time; the
	    	// caller has already checked that at least three exist.
	    	String filename = recvdMsg.getPayload(0);
	    	long filesize = Long.parseLong(recvdMsg.getPayload(1));
	    	long fileMDate = Long.parseLong(recvdMsg.getPayload(2));
	    	MetaDataList mdlist = null;
	    	// Any fourth parameter is parsed as metadata XML into a MetaDataList that travels with
	    	// the session.
	    	if (recvdMsg.getParameterCount() > MIN_TRANSFER_REQUEST_PARAMETERS)
	    	{
	    		mdlist = new MetaDataList();
	    		String mdStr = recvdMsg.getPayload(3);
	    		if (Log.DEBUG_MODE) LOG.error("load MD transfer from "+mdStr);
	    		mdlist.fromXMLString(mdStr);
	    	}

	    	if (Log.DEBUG_MODE) LOG.debug("received transfer request for file "+filename);

	    	// Names containing a parent-directory segment are refused before any file lookup.
	    	if (!isRelativeToHomeFolder(filename)) {
	    		listener.exchangeRcvAborted(null);
	    		return this.getBackRefuseResponse();
	    	}

		    String filesignature = ExchangeTable.createFileSignature(filename,filesize,fileMDate,sourceId);

		    // A non-null result is the local file already recorded for this same name, size, date
		    // and sender, so the transfer resumes into that file with no space check or renaming.
		    String localfilename = exchTable.fileForExistingTransfer(filesignature);

		    if(localfilename!=null){
		    	if (Log.DEBUG_MODE) LOG.debug("no ongoing transfer, request app listnner");
			    return this.callAppAndProceedWithTransfer(filename,localfilename,filesize,fileMDate,requestId,sourceId,mdlist);
		    }else{
			    	if (Log.DEBUG_MODE) LOG.debug("ongoing transfer");
				    // New transfers must fit into free space before a local name is chosen.
				    if(this.checkIfAccept(filesize)){
				    		if (Log.DEBUG_MODE) LOG.debug("file exist and transfer accepted");
					      //find a different local filename
					      int count = 1;
					      String onlyfilename;
					      String recvdFileName = filename;
					      // When the name is taken, suffixes are tried in order: with report.txt
					      // existing, report-copy1.txt, then report-copy2.txt and so on; a name
					      // without a dot, such as notes, becomes notes-copy1.
					      if (fm.existsUserContent(this.homeFolder+filename))
					      {
						    	  boolean found = false;
						    	  int dot = filename.lastIndexOf('.');
						    	  onlyfilename = (dot < 0) ? filename : filename.substring(0,dot);
						    	  String extension = (dot < 0) ? "" : filename.substring(dot);

						    	  // The count bound ends the search before the int counter could
						    	  // overflow; reaching it refuses the request.
						    	  while((!found) && (count<Integer.MAX_VALUE)){
							    	  	String tempfilename = onlyfilename+"-copy"+count+extension;
								    	if(fm.existsUserContent(homeFolder+tempfilename)){
								    		count++;
								    	}else{
									    	  filename = tempfilename;
									    	  found = true;
								    	}
						    	  }//while
						    	  if(!found){
						    		  listener.exchangeRcvAborted(null);
						    		  return this.getBackRefuseResponse();
						    	  }
						    	  else {
						    		  // The session keeps the sender's name for signatures and the
						    		  // new local name for storage.
						    		  return this.callAppAndProceedWithTransfer(recvdFileName,filename,filesize,fileMDate,requestId,sourceId,mdlist);
						    	  }
					      }else
					    	   return this.callAppAndProceedWithTransfer(recvdFileName,filename,filesize,fileMDate,requestId,sourceId,mdlist);

				    }else{
				    		listener.exchangeRcvAborted(null);
				    		return this.getBackRefuseResponse();
				    }
		    }

	}//processTransferRequest

	/**
	 * Splits the name on both slash and backslash and rejects it if any segment is exactly two
	 * dots: a.txt, dir/b and ..x pass, while ../a, a\..\b and .. fail. Looping up to len closes
	 * the last segment. Null is rejected and an empty name is accepted.
	 */
	private static boolean isRelativeToHomeFolder(String name) {
		if (name == null) return false;
		int start = 0;
		int len = name.length();
		for (int i = 0; i <= len; i++) {
			if (i == len || name.charAt(i) == '/' || name.charAt(i) == '\\') {
				if (i - start == 2 && name.startsWith("..", start)) return false;
				start = i + 1;
			}
		}
		return true;
	}

	private NetworkMessage processCancelRequest(NetworkMessage recvdMsg, String sourceId, int requestId) throws IOException, InvalidParameterException, ExchangeManagerException {
		if (Log.DEBUG_MODE) LOG.debug("received transfer cancel request");

		// Expects only the session ID; unknown IDs throw, and receivedMessageRequest turns that
		// into an abort and refuse reply.
		if (recvdMsg.getParameterCount() != 1)
		{
			throw new ExchangeManagerException("Malformed request.");
		}
		String rcvdsID = recvdMsg.getPayload(0);
		if (!currentSessions.containsKey(rcvdsID))
		{
			throw new ExchangeManagerException("Cancel Request failed");
		}
		ExchangeSession exsession = (ExchangeSession) currentSessions.get(rcvdsID);
		// The session is removed and its table entry marked completed, then the partial local file
		// is deleted.
		currentSessions.remove(rcvdsID);
		String fileSignature = ExchangeTable.createFileSignature(exsession.getReceivedFilename(),exsession.getFilesize(),exsession.getModificationDate(),sourceId);
		exchTable.transferCompleted(fileSignature);
		if (fm.existsUserContent(exsession.getLocalPath()))
			fm.deleteUserContent(exsession.getLocalPath());

		listener.exchangeRcvAborted(exsession);
		// The reply carries the session's last recorded block number.
		return getBackExchangeResponse(rcvdsID, exsession.getLastBlock(), "ok", requestId, sourceId);
	}

	/**
	 * Generic refusal used by the error paths of transfer requests and by the dispatcher
	 * fallbacks, always tagged as a TransferRequest response.
	 */
	private NetworkMessage getBackRefuseResponse()
	{
		NetworkMessage newMsg = new NetworkMessageXml();
		newMsg.setMsgType("MsgTypeResponse");
		newMsg.setMsgOperation("TransferRequest");
		newMsg.addPayload("refuse","refuse");
		return newMsg;
	}

	/**
	 * Answer to a data or cancel request, carrying the session, the block number and a status code
	 * such as ok or errorblockoutofsync.
	 */
	private NetworkMessage getBackExchangeResponse(String sessionID, int blockNumber, String response, int requestID, String fromIbi) {

		NetworkMessage newMsg = new NetworkMessageXml();
		newMsg.setMsgType("MsgTypeResponse");
		newMsg.setMsgOperation("ExchangeData");
		newMsg.addPayload("sessionID",sessionID);
		newMsg.addPayload("blockNumber",Integer.toString(blockNumber));
		newMsg.addPayload("response",response);
		return newMsg;

	}

	/**
	 * Answer to a finish request; unlike the data response it has no block number.
	 */
	private NetworkMessage getBackLastExchangeResponse(String sessionID, String response, int requestID, String fromIbi) {

		NetworkMessage newMsg = new NetworkMessageXml();
		newMsg.setMsgType("MsgTypeResponse");
		newMsg.setMsgOperation("TransferFinish");
		newMsg.addPayload("sessionID",sessionID);
		newMsg.addPayload("response",response);
		return newMsg;
	}

	private NetworkMessage callAppAndProceedWithTransfer(String recvdfilename, String localfilename,long filesize, long fileMDate, int requestId,String fromIbi,MetaDataList mdlist) throws MalformedIbiurlException, ExchangeManagerException {

    	ExchangeSession exchangeSessionObj = new ExchangeSession();

	    // Status 0 marks a session that has not yet received data.
	    exchangeSessionObj.setCurrentStatus(0);
	    exchangeSessionObj.setFilename(localfilename);
	    exchangeSessionObj.setFilesize(filesize);
	    exchangeSessionObj.setModificationDate(fileMDate);
	    // The local path is the home folder prefix plus the chosen local name; the received name
	    // is kept separately for file signatures.
	    exchangeSessionObj.setLocalPath(homeFolder+localfilename);
	    exchangeSessionObj.setPreviousBlockSuccess(true);
	    exchangeSessionObj.setReceivedFilename(recvdfilename);
	    exchangeSessionObj.setMetaData(mdlist);
	    try {
	    	exchangeSessionObj.setSenderAddress(new IBIURL(fromIbi));
	    	exchangeSessionObj.setReceiverAddress(receiverIbi);
	    }catch (MalformedIbiurlException e){
	    	 throw e;
	    }

	    // Sizes below BLOCKSIZE give 1 block, otherwise size / BLOCKSIZE + 1; if BLOCKSIZE were
	    // 1000, 2500 bytes give 3 blocks, exactly 2000 bytes also give 3, and 0 bytes give 1.
	    if(filesize < ExchangeConstants.BLOCKSIZE){
	      exchangeSessionObj.setTotalNoOfBlocks(1);
	    }else{
	      exchangeSessionObj.setTotalNoOfBlocks((int)((filesize / ExchangeConstants.BLOCKSIZE)+1));
	    }
	    // Session IDs are a SecureRandom long written as decimal text and may be negative.
	    Random rndm = new SecureRandom();
	    String sessionID = "" + rndm.nextLong();
	    exchangeSessionObj.setSessionID(sessionID);
	    if (Log.DEBUG_MODE) LOG.debug("ask to application if transfer accepted...");

	    // The application decides acceptance; only then is the session registered and the file
	    // prepared.
	    if(listener.exchangeDoAccept(exchangeSessionObj)){
		      if (Log.DEBUG_MODE) LOG.debug("...transfer accepted");
		      currentSessions.put(sessionID,exchangeSessionObj);
		      if (Log.DEBUG_MODE) LOG.debug("...1 - added session");
		      try{
		    	  // A table is created here if none was supplied to the constructor.
		    	  if(exchTable == null){
				        exchTable = new ExchangeTable(fm);
		    	  }
		    	  if (Log.DEBUG_MODE) LOG.debug("...2 - create file sig");
		    	  String fileSignature = ExchangeTable.createFileSignature(recvdfilename,filesize,fileMDate,fromIbi);
		    	  // A new table entry is made only for a new signature, so resuming keeps the
		    	  // original mapping to the local file.
		    	  if(exchTable.fileForExistingTransfer(fileSignature) == null){
		    		  if (Log.DEBUG_MODE) LOG.debug("...3 - new transfer");
		    		  exchTable.newTransfer(fileSignature, localfilename);
		    	  }
		      }catch(Exception e){
		        	throw new ExchangeManagerException();
		      }
		      if (Log.DEBUG_MODE) LOG.debug("...4");
		      try{
			      if(!fm.existsUserContent(homeFolder+localfilename)){
			    	  if (Log.DEBUG_MODE) LOG.debug("...5 create file"+homeFolder+localfilename);

				      boolean ok = fm.createFileUserContent(homeFolder+localfilename);
				      if(!ok){
				    	  if (Log.DEBUG_MODE) LOG.debug("...6 could not create file ");
				    	  throw new ExchangeManagerException();
				      }
				      // A new file starts with lastBlock -1, so the reply asks for block 0.
				      exchangeSessionObj.setLastBlock(-1);
			      }else{
			    	  if (Log.DEBUG_MODE) LOG.debug("...7 existing file ");
				      long existingfilesize = fm.getFileSizeUserContent(homeFolder+localfilename);
				      // Resuming counts only complete blocks in the existing file: if BLOCKSIZE
				      // were 1000, a 2500-byte file gives 2 blocks, lastBlock 1, and the reply
				      // asks for block 2.
				      int recvdblocks = (int)(existingfilesize / ExchangeConstants.BLOCKSIZE);
				      exchangeSessionObj.setLastBlock(recvdblocks-1);
				      if (Log.DEBUG_MODE) LOG.debug("...8 existing file ");
			      }
		      }catch(IOException e){
		    	  listener.exchangeRcvAborted(exchangeSessionObj);
		    	  return this.getBackRefuseResponse();
		      }

		      	if (Log.DEBUG_MODE) LOG.debug("...9 send back response");

			    NetworkMessage newMsg = new NetworkMessageXml();
				newMsg.setMsgType("MsgTypeResponse");
				newMsg.setMsgOperation("TransferRequest");
				// Acceptance reply: accept flag, the new session ID and the first block number the
				// sender should send.
				newMsg.addPayload("exchangeAccept","accept");
				newMsg.addPayload("sessionID",sessionID);
				newMsg.addPayload("blockNumber",Integer.toString(exchangeSessionObj.getLastBlock()+1));
				if (Log.DEBUG_MODE) LOG.debug("...10 send back response");
				try {
					if (Log.DEBUG_MODE) LOG.debug("transfer accepted, sending back ok response, last ok block is "+ exchangeSessionObj.getLastBlock());
					if (Log.DEBUG_MODE) LOG.debug("...11 send back response");
					return newMsg;
				}catch (Exception e) {
					listener.exchangeRcvAborted(exchangeSessionObj);
					return this.getBackRefuseResponse();
				}
	    }else{
	    	if (Log.DEBUG_MODE) LOG.debug("transfer refused, sending back not ok response");
	    	listener.exchangeRcvAborted(exchangeSessionObj);
	    	return this.getBackRefuseResponse();
	    }

	}

}
