/*
 * Sends data asynchronously on its own thread, on behalf of another PluginInterface that it wraps.
 * sendData takes a DataBuffer from a fixed pool, fills it from the caller's message, queues it and
 * notifies the thread. run takes queued buffers in order, passes each to the wrapped interface's
 * sendData, and puts it back in the pool. After ten failed sends in a row, the thread ends and
 * sendData returns -5. The receiver-adding calls and isMulticast go straight to the wrapped
 * interface.
 */
package org.sysavex.communication.common;

import java.util.Vector;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;

public class CongestionControl extends Thread implements PluginInterface {
  private static final String ERR_MSG = "CongestionControl: Operation not supported!";

  private PluginInterface connInterface;

  /**
   * Sets both the number of pooled buffers (30, each created with size 100) and the wait timeout
   * used in run, so at most 30 messages can be pending at once.
   */
  private static final int BUFFER_MSG_SIZE = 30;
  public boolean finishRequested;
  Vector buffer;
  Vector bufferPool;
  
  private int errorCtr;
  private static final int MAX_CONSECUTIVE_ERRORS = 10;
  
  public CongestionControl(PluginInterface connInterface) {
    this.connInterface = connInterface;
    buffer = new Vector(BUFFER_MSG_SIZE);
    bufferPool = new Vector(BUFFER_MSG_SIZE);
    for (int i = 0; i < BUFFER_MSG_SIZE; i++) {
      bufferPool.addElement(new DataBuffer(100));
    }
    // The thread starts at the end of the constructor, so the send loop already runs when the
    // first sendData call arrives.
    start();
  }
  
  public void run(){
	  finishRequested = false;
	  
	  DataBuffer msg = null;
	  boolean mustWait = false;
	  
	  errorCtr = 0;
	  
	  while (!finishRequested){
		  synchronized(this){
			  if(buffer.isEmpty())
				  mustWait = true;
			  else {
				  mustWait = false;
				  // fetch first message in buffer
				  msg = (DataBuffer) buffer.elementAt(0);
				  buffer.removeElementAt(0);
			  }
			  
			  // The wait is timed, so an empty queue is checked again at least every
			  // BUFFER_MSG_SIZE milliseconds, even without a notify.
			  if(mustWait){
				  try {
					// wait until end of sleepTime
					wait(BUFFER_MSG_SIZE); 
				} catch (InterruptedException e) {
					// nothing to do
				}
				continue;
			  }
		  }
		  
		  // send the message
		  if(msg != null){
		    // Only a negative status counts as an error, and any other status resets the counter,
		    // so the limit needs ten failures in a row: nine failures and then a success bring it
		    // back to 0.
		    int status = connInterface.sendData(msg);
		    
		    // update the errorCtr
		    if(status < 0)
		      errorCtr++;
		    else
		      errorCtr = 0;
		    
		    // give the buffer back to the pool
		    bufferPool.addElement(msg);
		    
		    // check if we have to exit
		    if(errorCtr >= MAX_CONSECUTIVE_ERRORS)
		      return;
		  }
	  }
  }
  
  public int sendData(DataBuffer msg) {
	    if (msg == null){
	    	// this shouldn't happen...
	    	return -1;
	    }
	    
	    // Once the sending thread has given up, new messages are refused here instead of being
	    // queued with nothing left to send them.
	    if(errorCtr >= MAX_CONSECUTIVE_ERRORS)
	      return -5;
	    
	    // this message will be sent asynchronously by the thread via 'this.run()'
	    // first get a DataBuffer and fill it with the msg
	    DataBuffer db = null;
	    
	    synchronized(this){ // the bufferPool is accessed in 2 threads
	      // When all pooled buffers are queued, the message is refused at once with -5 and the
	      // caller is not blocked.
	      if(bufferPool.size() == 0){
	        return -5;
	      }
	      
	      db = ((DataBuffer) bufferPool.elementAt(0));
	      bufferPool.removeElementAt(0);
	      if(db == null)
	        return -5;
	      
	      db.fill(msg);
	      
	      //there should be room in the buffer
	      buffer.addElement(db);
	      
	      // all done, notify the thread
	      notify();
	    }
	    
		return 0;
	  }
	  
	  /**
	   * Terminates the connection peacefully
	   */
	  public void terminate() {
		// The flag plus interrupt wakes a waiting loop so it can see finishRequested and end;
		// clearing the queue then drops any messages not yet sent.
		finishRequested = true;
		interrupt();
		
		bufferPool.removeAllElements();
		buffer.removeAllElements();
	  }

  public boolean isDuplex() {
    return false;
  }

  public boolean isBlocking() {
    return false;
  }

  public DataBuffer sendSyncRequest(DataBuffer msg) throws ConnectionFailedException {
    throw new RuntimeException(ERR_MSG);
  }

  public int sendSyncResponse(DataBuffer msg, int tag) throws ConnectionFailedException {
    throw new RuntimeException(ERR_MSG);
  }

  public int startSender(IBIURL sender, ResolvInfo receiver, CommunicationOptions options) {
    throw new RuntimeException(ERR_MSG);
  }

  public int startReceiver(MessageCallback listener, Connection connection, CommunicationOptions options) {
    throw new RuntimeException(ERR_MSG);
  }

  public boolean isMulticast() {
    return connInterface.isMulticast();
  }

  public int addMulticastReceiver(ResolvInfo receiver, CommunicationOptions options) {
    return connInterface.addMulticastReceiver(receiver, options);
  }

  public int addMulticastReceivers(ResolvInfo[] receiver, CommunicationOptions options) {
    return connInterface.addMulticastReceivers(receiver, options);
  }

  public int addUnicastReceiver(ResolvInfo receiver, CommunicationOptions options) {
    return connInterface.addUnicastReceiver(receiver, options);
  }

  public int addUnicastReceivers(ResolvInfo[] receiver, CommunicationOptions options) {
    return connInterface.addUnicastReceivers(receiver, options);
  }

@Override
public int startSender(IBIURL sender, Connection conn, ResolvInfo receiver,
		CommunicationOptions options) {
	return 0;
}

@Override
public int startSender(IBIURL sender, Connection conn, ResolvInfo[] receivers,
		CommunicationOptions options) {
	return 0;
}
}
